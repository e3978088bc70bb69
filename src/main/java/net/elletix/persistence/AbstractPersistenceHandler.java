/*
 * Keeps one object of type T in memory and writes it to a data store on a single background thread
 * whenever it is marked changed. Subclasses supply the actual reading (restorePersistedData) and
 * writing (makeDataPersistent). scheduleStoring sets the dirty flag and queues the shared store
 * task, and that task writes only if the flag is still set, so a burst of changes collapses into
 * few writes. invoke forwards proxied calls to the held object under objectAccessMonitor, while
 * load and store are kept apart by persistenceMonitor. waitFor with shutdown drains the queue and
 * stops the executor, after which scheduleStoring only logs a warning.
 */
package net.elletix.persistence;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractPersistenceHandler<T> implements
        PersistenceHandler<T> {

    /**
     * Resolves to the "texts" bundle inside this package's resource path, for example
     * net/elletix/persistence/texts; it supplies the warning logged when a change arrives after
     * shutdown.
     */
    private static final ResourceBundle bundle = ResourceBundle
            .getBundle(AbstractPersistenceHandler.class.getPackage().getName()
                    .replace('.', '/')
                    + '/' + "texts");

    private static final Log log = LogFactory
            .getLog(AbstractPersistenceHandler.class);

    protected T storableObject;
    /**
     * Futures of submitted store tasks. The copy-on-write list lets waitFor and
     * cleanupFinishedTasks iterate while the worker thread adds a retry.
     */
    private Collection<Future<?>> runningTasks = new CopyOnWriteArrayList<Future<?>>();
    /**
     * One worker thread, so stores run strictly one after another in the order they were
     * submitted.
     */
    private final ExecutorService executorService = Executors
            .newSingleThreadExecutor(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "PersistenceHandlerStoringService");
                }
            });
    /**
     * True while the in-memory object has changes not yet written.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);
    /**
     * While set, store returns before touching the dirty flag, so pending changes are kept for a
     * later write.
     */
    private final AtomicBoolean readonly = new AtomicBoolean(false);
    /**
     * Shared by every submission, so a queued task carries no state and only checks the dirty flag
     * when it runs.
     */
    private final Runnable storeRunnable = new Runnable() {
        public void run() {
            maybeStore();
        }
    };

    public static interface Restorer<T> {

        /**
         * muss den Inhalt von target mit dem von source ersetzen
         * 
         * @param target
         * @param source
         */
        public void restoreContent(T target, T source);
    }

    /**
     * Writes the object and retries on failure by resubmitting itself to the executor.
     */
    private void store() {

        if (readonly.get()) {
            return;
        }
        try {
            synchronized (persistenceMonitor) {
                long start = System.currentTimeMillis();
                log.debug("makeDataPersistent");
                // The flag is cleared before writing, so a change that arrives during
                // makeDataPersistent sets it again and a queued task writes once more.
                dirty.set(false);
                makeDataPersistent();
                log.debug("storing " + storableObject + " took "
                        + (System.currentTimeMillis() - start) + " ms");
            }
        } catch (Exception e) {
            // Restored so the retry below, which runs maybeStore, actually writes.
            dirty.set(true);
            log.warn(MessageFormat.format(
                    "exception occurred while storing \"{0}\", "
                            + "rescheduling storing", getDataStore().getName()), e);
            // The retry is added directly to the queue, without the pending-task check that
            // scheduleStoring applies.
            runningTasks.add(executorService.submit(storeRunnable));
        }
    }

    /**
     * With no initial object the handler starts dirty, and the flag stays set until load clears
     * it.
     */
    protected AbstractPersistenceHandler(T storable) {
        if (storable != null) {
            this.storableObject = storable;
        } else {
            dirty.set(true);
        }
    }

    /**
     * Lets duplicate queued tasks finish at once when an earlier task already wrote the latest
     * state.
     */
    private void maybeStore() {
        if (dirty.get()) {
            store();
        }
    }

    /**
     * Blocks on each pending future in turn. An interrupt restores the thread's flag and stops
     * waiting, and a task failure is rethrown unchecked. The list is cleared on every path.
     */
    public void waitFor(boolean shutdown) {
        try {
            log.debug("wait for storing, shutdown: " + shutdown);
            for (Future<?> f : runningTasks) {

                f.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } finally {
            runningTasks.clear();
            if (shutdown) {
                try {
                    // shutdownNow interrupts a running store and returns tasks that never started;
                    // these are run here on the calling thread so no queued change is lost before
                    // termination is awaited.
                    for (Runnable task : executorService.shutdownNow()) {
                        task.run();
                    }
                    executorService.awaitTermination(10, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Guards storableObject for proxied calls, getStorableObject, the swap in load and subclass
     * serialisation; persistenceMonitor separately keeps store and load from overlapping.
     */
    protected final Object objectAccessMonitor = new Object();
    private final Object persistenceMonitor = new Object();

    /**
     * Runs the proxied method reflectively on the current object under the access monitor. The
     * target's own exception is unwrapped so callers see it instead of InvocationTargetException.
     * The call does not mark the object dirty.
     */
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        synchronized (objectAccessMonitor) {
            try {
                return method.invoke(storableObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /**
     * With 0 or 1 pending tasks a new one is queued. Example: the first change queues task 1; a
     * second change while task 1 runs queues task 2; a third change finds two pending and is
     * skipped, because task 2 will see the dirty flag and write it.
     */
    public void scheduleStoring() {

        if (!isShutdown()) {
            dirty.set(true);
            cleanupFinishedTasks();
            if (runningTasks.size() > 1) {
                return;
            }
            runningTasks.add(executorService.submit(storeRunnable));
        } else {
            log.warn(MessageFormat.format(bundle
                    .getString("TEXT_last_changes_to_object_could_not_be_stored"),
                    storableObject));
        }
    }

    /**
     * taskliste durch-checken und beendete tasks löschen
     */
    private void cleanupFinishedTasks() {
        // Iteration over the copy-on-write list works on a snapshot, so removing done futures
        // inside the loop is allowed.
        Collection<Future<?>> copy = Collections
                .unmodifiableCollection(runningTasks);
        for (Future<?> f : copy) {
            if (f.isDone()) {
                runningTasks.remove(f);
            }
        }
    }

    /**
     * schreibt storableObject in den Datenspeicher
     */
    protected abstract void makeDataPersistent();

    protected abstract T restorePersistedData();

    /**
     * Reads only when the store has data. The read happens under persistenceMonitor so it cannot
     * interleave with a write, and then the object is swapped under the access monitor. dirty is
     * cleared even when nothing was read.
     */
    public void load() {
        long start = System.currentTimeMillis();
        if (isPersisted()) {
            T persistedObject;
            synchronized (persistenceMonitor) {
                persistedObject = restorePersistedData();
            }
            synchronized (objectAccessMonitor) {
                storableObject = persistedObject;
            }
        }
        dirty.set(false);
        log.debug("loading " + storableObject + " took "
                + (System.currentTimeMillis() - start) + " ms");
    }

    public T getStorableObject() {
        synchronized (objectAccessMonitor) {
            return this.storableObject;
        }
    }

    /**
     * While true, stores are skipped but dirty stays set, so the first store after the flag is
     * turned off writes the skipped changes.
     */
    public void setReadOnly(boolean readonly) {
        this.readonly.set(readonly);
    }

    /**
     * Becomes true after waitFor(true) has shut the executor down.
     */
    public boolean isShutdown() {
        return executorService.isShutdown();
    }
}
