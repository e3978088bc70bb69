package net.elletix.persistence;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.inject.Guice;

public class PersistenceLayerTest {

    public interface Counter {
        void increment();

        int get();
    }

    public static class SimpleCounter implements Counter, Persistent {
        private int count;

        public void increment() {
            count++;
        }

        public int get() {
            return count;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static PersistenceLayer newLayer() {
        return Guice.createInjector(new PersistenceModule()).getInstance(PersistenceLayer.class);
    }

    public static <T> void register(PersistenceLayer layer, Class<T> key, T object, DataStoreFactory stores) {
        layer.registerPersistenceHandler(key, new DefaultPersistenceHandlerFactory().create(object, stores));
    }

    public static void announce(Class<?> key) {
        ModificationForwarder.instance().modificationOccurred(key.getPackage());
    }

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

    private int loadCounterAgain() {
        PersistenceLayer layer = newLayer();
        register(layer, Counter.class, new SimpleCounter(), zipFiles());
        return layer.load(Counter.class).get();
    }

    @Test
    public void changeIsStoredAndLoadedByANewLayer() {
        PersistenceLayer layer = newLayer();
        register(layer, Counter.class, new SimpleCounter(), zipFiles());
        Counter counter = layer.load(Counter.class);
        counter.increment();
        announce(Counter.class);
        layer.waitForCommit(true);

        assertEquals(1, loadCounterAgain());
    }
}
