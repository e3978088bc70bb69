/*
 * Opens, and so creates or truncates, the file only on the first write, so a store that writes
 * nothing leaves an existing file as it was.
 */
package net.elletix.persistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

class DeferredOpenFileOutputStream extends DeferredOpenOutputStream {

    private final File file;

    public DeferredOpenFileOutputStream(File file) {

        this.file = file;
    }

    @Override
    protected FileOutputStream createOutputStream() {
        try {
            // createOutputStream declares no checked exception, so a file that cannot be opened
            // surfaces as RuntimeException from the first write.
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
