package net.elletix.persistence;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ziel, in das ein PersistenceHandler die Daten eines Objektes schreibt und
 * aus dem er sie wieder liest
 */
public abstract class DataStore {

    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * der Name in seiner einfachsten Form, z.B. als Dateiname
     */
    public String getShortName() {
        return getName();
    }

    public abstract OutputStream getWritableStream();

    public abstract InputStream getReadableStream();

    public abstract long getLastWriteTime();

    public abstract boolean isPersisted();
}
