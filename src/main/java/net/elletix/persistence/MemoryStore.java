package net.elletix.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ein Store, welcher die Daten im Hauptspeicher behält. Aufgrund des
 * offensichtlichen Nachteils von fehlender Haltbarkeit sollte dieser Store nur
 * für untergeordnete Datenstrukturen verwendet werden und keine, die bei
 * besonders komplexen Änderungen oder Kalkulationen entstehen.
 */
public class MemoryStore extends DataStore {

    private final AtomicLong lastWrite = new AtomicLong(0);

    private final AtomicBoolean wasWrittenAtLeastOnce = new AtomicBoolean(
            false);

    private final ByteArrayOutputStream data = new ByteArrayOutputStream(
            1000000) {
        @Override
        public void close() throws IOException {

            super.close();
            wasWrittenAtLeastOnce.set(true);
            lastWrite.set(System.currentTimeMillis());
        }
    };

    public MemoryStore() {
        setName(MemoryStore.class.getSimpleName() + (Math.random() * Long.MAX_VALUE));
    }

    public InputStream getReadableStream() {

        return new ByteArrayInputStream(data.toByteArray());
    }

    public OutputStream getWritableStream() {

        data.reset();
        return data;
    }

    public boolean isPersisted() {

        return wasWrittenAtLeastOnce.get();
    }

    public long getLastWriteTime() {
        return lastWrite.get();
    }
}
