/*
 * Creates the real target through createOutputStream on the first write call and forwards every
 * later write to it. flush and close do nothing while no byte has been written, so empty output
 * never opens the target.
 */
package net.elletix.persistence;

import java.io.IOException;
import java.io.OutputStream;

public abstract class DeferredOpenOutputStream extends OutputStream {

    /**
     * der eigentliche Zielstrom, wird erst beim ersten Schreiben geöffnet
     */
    private OutputStream outputstream;

    @Override
    public void write(byte[] b, int off, int len) throws IOException {

        if (outputstream == null) {
            // Created at most once; later writes reuse the same target.
            outputstream = createOutputStream();
        }
        outputstream.write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {

        if (outputstream == null) {
            outputstream = createOutputStream();
        }
        outputstream.write(b);
    }

    @Override
    public void flush() throws IOException {

        if (outputstream != null) {
            outputstream.flush();
        }
    }

    @Override
    public void close() throws IOException {

        if (outputstream != null) {
            outputstream.close();
        }
    }

    /**
     * Called from the first write and must return a stream ready to take bytes.
     */
    protected abstract OutputStream createOutputStream();
}
