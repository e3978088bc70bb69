/*
 * DataStore backed by a single file named getShortName() inside getBaseDir(), where the file's
 * existence counts as persisted. Writes go through a deferred stream, so the file is replaced only
 * once bytes arrive.
 */
package net.elletix.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileStore extends DataStore {

    protected FileStore() {
    
        super();
    }


    @Override
    public boolean isPersisted() {
        return getFile().exists();
    }

    public File getFile() {

        // The path is rebuilt on every call, so it follows changes to the base directory or name
        // at once.
        return new File(getBaseDir().getAbsolutePath() + File.separator + getShortName());
    }

    protected abstract File getBaseDir();

    @Override
    public OutputStream getWritableStream() {
        return new DeferredOpenFileOutputStream(getFile());
    }

    @Override
    public long getLastWriteTime() {
        // File.lastModified gives 0 when the file is missing.
        return getFile().lastModified();
    }

    @Override
    public InputStream getReadableStream() {
        try {
            // A missing file becomes RuntimeException; DefaultPersistenceHandler reads only after
            // isPersisted is true.
            return new FileInputStream(getFile());
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
