/*
 * Exercises PersistenceLayer end to end. Each test builds a fresh layer, registers a handler for
 * an interface key with a real object and a store factory, loads the proxy, changes it, announces
 * the change and waits for the commit. Whether data lasts is checked by building a second layer
 * over the same stores and loading again. Zip files live in a JUnit temporary folder. Latches hold
 * a write or a call half done.
 */
package net.elletix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.inject.Guice;

public class PersistenceLayerTest {

    public interface Counter {
        void increment();

        int get();
    }

    /**
     * A plain object that never announces its own changes, so the tests call announce after each
     * change.
     */
    public static class SimpleCounter implements Counter, Persistent {
        private int count;

        public void increment() {
            count++;
        }

        public int get() {
            return count;
        }
    }

    /** hält increment in der Mitte an, bis der Test es weiterlaufen lässt */
    public static class TwoStepCounter extends SimpleCounter {
        transient CountDownLatch halfway = new CountDownLatch(1);
        transient CountDownLatch resume = new CountDownLatch(1);

        @Override
        public void increment() {
            // The latches split the call into two steps. A write made between them would store 1;
            // a finished call gives 2.
            super.increment();
            pause(halfway, resume);
            super.increment();
        }
    }

    /**
     * Signals that a thread has reached this point, then blocks it until the test counts resume
     * down. An interrupt is rethrown unchecked because increment declares no checked exception.
     */
    static void pause(CountDownLatch reached, CountDownLatch resume) {
        reached.countDown();
        try {
            resume.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new injector per call, so singletons bound in PersistenceModule are not shared between
     * layers.
     */
    public static PersistenceLayer newLayer() {
        return Guice.createInjector(new PersistenceModule()).getInstance(PersistenceLayer.class);
    }

    public static <T> void register(PersistenceLayer layer, Class<T> key, T object, DataStoreFactory stores) {
        layer.registerPersistenceHandler(key, new DefaultPersistenceHandlerFactory().create(object, stores));
    }

    /**
     * Reports the key's whole package, not the class. Counter is in this package and List is in
     * java.util, so the two keys are announced separately.
     */
    public static void announce(Class<?> key) {
        ModificationForwarder.instance().modificationOccurred(key.getPackage());
    }

    /**
     * Every store made here is named counter.data, so the zip stores of one test share a file;
     * that is how a second layer sees the first layer's data.
     */
    private static FileStore fileStore(final File dir) {
        FileStore store = new FileStore() {
            @Override
            protected File getBaseDir() {
                return dir;
            }
        };
        store.setName("counter.data");
        return store;
    }

    private DataStoreFactory zipFiles() {
        return new DataStoreFactory() {
            public DataStore create() {
                return new ZipStore(fileStore(folder.getRoot()));
            }
        };
    }

    /**
     * The same instance on each create, so a memory store outlives its layer.
     */
    public static DataStoreFactory always(final DataStore store) {
        return new DataStoreFactory() {
            public DataStore create() {
                return store;
            }
        };
    }

    private static DataStoreFactory memory() {
        return new DataStoreFactory() {
            public DataStore create() {
                return new MemoryStore();
            }
        };
    }

    /**
     * A new SimpleCounter starts at 0, so any other value must come from the zip file.
     */
    private int loadCounterAgain() {
        PersistenceLayer layer = newLayer();
        register(layer, Counter.class, new SimpleCounter(), zipFiles());
        return layer.load(Counter.class).get();
    }

    private Counter incrementAndShutDown() {
        PersistenceLayer layer = newLayer();
        register(layer, Counter.class, new SimpleCounter(), zipFiles());
        Counter counter = layer.load(Counter.class);
        counter.increment();
        announce(Counter.class);
        layer.waitForCommit(true);
        return counter;
    }

    @Test
    public void changeIsStoredAndLoadedByANewLayer() {
        incrementAndShutDown();
        assertEquals(1, loadCounterAgain());
    }

    @Test
    public void changeAfterShutdownIsNotStored() {
        Counter counter = incrementAndShutDown();
        // The object still changes, but the test expects nothing to be written after
        // waitForCommit(true), so the file keeps 1.
        counter.increment();
        announce(Counter.class);

        assertEquals(1, loadCounterAgain());
    }

    @Test
    public void readOnlyLayerWritesNothing() {
        PersistenceLayer layer = newLayer();
        register(layer, Counter.class, new SimpleCounter(), zipFiles());
        layer.load(Counter.class).increment();
        // Set after the change and before the announce. No file may appear, yet the pending
        // increment is stored once the layer is writable again.
        layer.setReadOnly(true);
        announce(Counter.class);
        layer.waitForCommit(false);
        assertFalse(layer.getStorage(Counter.class).isPersisted());

        layer.setReadOnly(false);
        announce(Counter.class);
        layer.waitForCommit(true);
        assertEquals(1, loadCounterAgain());
    }

    @Test
    public void handlersLoadInRegistrationOrderAndPersistTogether() {
        PersistenceLayer layer = newLayer();
        register(layer, Counter.class, new SimpleCounter(), memory());
        register(layer, List.class, new ArrayList<String>(), memory());
        // Loading out of registration order is expected to throw IllegalStateException.
        try {
            layer.load(List.class);
            fail("second handler loaded before the first");
        } catch (IllegalStateException expected) {
        }
        layer.load(Counter.class);
        layer.load(List.class);

        announce(Counter.class);
        layer.waitForCommit(false);
        // Only Counter's package has been announced, so nothing counts as persisted until List is
        // announced too.
        assertFalse(layer.hasBeenPersisted());
        announce(List.class);
        layer.waitForCommit(true);
        assertTrue(layer.hasBeenPersisted());
    }

    @Test
    public void proxyForwardsOnceRegisteredAndIsRenewedAfterReset() {
        PersistenceLayer layer = newLayer();
        Counter early = layer.getStorable(Counter.class);
        try {
            // The proxy exists before any handler is registered; once one is, the same proxy
            // forwards even without load.
            early.get();
            fail("proxy without handler answered");
        } catch (IllegalStateException expected) {
        }
        register(layer, Counter.class, new SimpleCounter(), memory());
        early.increment();
        assertEquals(1, early.get());

        layer.reset();
        assertNotSame(early, layer.getStorable(Counter.class));
    }

    @Test(expected = DataIncompatibilityException.class)
    public void foreignDataCannotBeLoaded() throws Exception {
        FileStore store = fileStore(folder.getRoot());
        // The file holds plain text that is not XML, so loading it must throw
        // DataIncompatibilityException.
        FileOutputStream out = new FileOutputStream(store.getFile());
        out.write("no XML at all".getBytes("UTF-8"));
        out.close();
        PersistenceLayer layer = newLayer();
        register(layer, Counter.class, new SimpleCounter(), always(store));
        layer.load(Counter.class);
    }

    @Test
    public void changeAnnouncedWhileStoringIsStoredToo() throws Exception {
        final CountDownLatch writing = new CountDownLatch(1);
        final CountDownLatch resume = new CountDownLatch(1);
        MemoryStore store = new MemoryStore() {
            @Override
            public OutputStream getWritableStream() {
                // Holds the writer inside getWritableStream until the test lets it go.
                pause(writing, resume);
                return super.getWritableStream();
            }
        };
        PersistenceLayer layer = newLayer();
        register(layer, Counter.class, new SimpleCounter(), always(store));
        Counter counter = layer.load(Counter.class);
        counter.increment();
        announce(Counter.class);
        writing.await();
        // Runs while the first write waits. Getting 2 shows that a change announced during a write
        // is stored too.
        counter.increment();
        announce(Counter.class);
        resume.countDown();
        layer.waitForCommit(true);

        PersistenceLayer second = newLayer();
        register(second, Counter.class, new SimpleCounter(), always(store));
        assertEquals(2, second.load(Counter.class).get());
    }

    @Test
    public void storingWaitsForACallInProgress() throws Exception {
        PersistenceLayer layer = newLayer();
        TwoStepCounter object = new TwoStepCounter();
        register(layer, Counter.class, object, zipFiles());
        final Counter counter = layer.load(Counter.class);
        Thread caller = new Thread() {
            public void run() {
                counter.increment();
            }
        };
        caller.start();
        object.halfway.await();
        announce(Counter.class);
        // Gives the layer time to store. If it did not wait for the running call, it would write
        // 1, not 2.
        Thread.sleep(300);
        object.resume.countDown();
        caller.join();
        layer.waitForCommit(true);
        assertEquals(2, loadCounterAgain());
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void exceptionOfTheObjectReachesTheCaller() {
        PersistenceLayer layer = newLayer();
        register(layer, List.class, new ArrayList<String>(), memory());
        // get(0) on an empty list must reach the caller as IndexOutOfBoundsException, not wrapped
        // in another exception.
        layer.load(List.class).get(0);
    }
}
