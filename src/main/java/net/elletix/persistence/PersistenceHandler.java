/*
 * Contract for one stored object. It is also the InvocationHandler behind proxies, so proxied
 * calls reach the object, and it covers loading, scheduling writes, waiting and shutting down.
 */
package net.elletix.persistence;

import java.lang.reflect.InvocationHandler;

public interface PersistenceHandler<T> extends InvocationHandler {

    void load();

    void waitFor(boolean shutdown);

    T getStorableObject();

    void setReadOnly(boolean readonlyFlag);

    boolean isPersisted();

    void scheduleStoring();

    boolean isShutdown();

    DataStore getDataStore();
}
