/*
 * Creates a DefaultPersistenceHandler, asking the store factory for a new DataStore on each call.
 */
package net.elletix.persistence;

public class DefaultPersistenceHandlerFactory implements PersistenceHandlerFactory {

    @Override
    public <T> PersistenceHandler<T> create(T storable, DataStoreFactory storeFactory) {
        return new DefaultPersistenceHandler<T>(storable, storeFactory.create());
    }
}
