package net.elletix.persistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

class DeferredOpenFileOutputStream extends DeferredOpenOutputStream {

    private final File delegate;

    public DeferredOpenFileOutputStream(File file) {

        this.delegate = file;
    }

    @Override
    protected FileOutputStream createOutputStream() {
        try {
            return new FileOutputStream(delegate);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
