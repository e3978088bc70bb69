/*
 * Decorates another DataStore so that data is stored as a single-entry zip. Name, persisted state
 * and write time all come from the delegate. Writing opens the zip lazily through
 * DeferredOpenZipOutputStream, and reading positions the stream at the first entry so callers get
 * the uncompressed bytes directly.
 */
package net.elletix.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

public class ZipStore extends DataStore {

    private final DataStore delegate;

    public ZipStore(DataStore delegate) {

        this.delegate = delegate;
    }

    @Override
    public void setName(String name) {

        // Forwarded so that the wrapper and the delegate always report the same name.
        delegate.setName(name);
    }

    @Override
    public String getName() {

        return delegate.getName();
    }

    @Override
    public OutputStream getWritableStream() {
        return new DeferredOpenZipOutputStream(delegate.getWritableStream());
    }

    @Override
    public InputStream getReadableStream() {
        try {
            ZipInputStream zipInputStream = new ZipInputStream(
                    delegate.getReadableStream());
            // The returned entry is ignored; for an archive without entries the stream reports end
            // of data at once.
            zipInputStream.getNextEntry();
            return zipInputStream;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getLastWriteTime() {
        return delegate.getLastWriteTime();
    }

    @Override
    public boolean isPersisted() {
        return delegate.isPersisted();
    }

}
