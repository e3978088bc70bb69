package net.elletix.persistence;

/**
 * Designziel: Eine Methode, welche verwendeten Java-Objekte persistent zu machen. Die Hauptklasse des Paketes.
 */
public interface PersistenceLayer {

    public abstract <T> T load(Class<T> key);

    public abstract <T> T getStorable(Class<T> key);
    
    public abstract <T> DataStore getStorage(Class<T> key);

    public <T> void registerPersistenceHandler(Class<T> key, PersistenceHandler<T> handler);

    public void waitForCommit(boolean shutdown);

    public boolean hasBeenPersisted();

    public void setReadOnly(boolean readonly);
    
    public void modificationOccurred(Package aPackage);
    
    /**
     * löscht alle Informationen und einregistrierte PersistenceHandlers aus dem Layer
     */
    public void reset();
}
