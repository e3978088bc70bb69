/*
 * Supplies a fresh DataStore; DefaultPersistenceHandlerFactory calls it once for each handler it
 * creates.
 */
package net.elletix.persistence;

public interface DataStoreFactory {

    DataStore create();
}
