/*
 * Builds a handler for an object, taking its DataStore from the given factory.
 */
package net.elletix.persistence;

public interface PersistenceHandlerFactory {

    public <T> PersistenceHandler<T> create(T storable, DataStoreFactory storeFactory);
}
