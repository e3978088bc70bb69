/*
 * Wraps the delegate in a ZipOutputStream holding a single entry, started on the first write;
 * close finishes the archive and closes the delegate. With no bytes written no archive is started
 * and the delegate is left untouched.
 */
package net.elletix.persistence;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class DeferredOpenZipOutputStream extends DeferredOpenOutputStream {

    private final OutputStream delegate;

    DeferredOpenZipOutputStream(OutputStream delegate) {

        this.delegate = delegate;
    }

    @Override
    protected OutputStream createOutputStream() {
        ZipOutputStream zipOutStream = new ZipOutputStream(delegate);
        try {
            // ZipStore reads back the first entry whatever its name, so only this one entry is
            // written.
            zipOutStream.putNextEntry(new ZipEntry("data"));
            return zipOutStream;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }
}
