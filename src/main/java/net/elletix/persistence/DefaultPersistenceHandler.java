/*
 * Persists the object as UTF-8 XML produced by XStream and reads it back the same way. A write
 * first serialises into a temporary file and only then copies that file into the store's writable
 * stream, so the store receives the XML only after serialisation has finished without error.
 * Serialisation holds objectAccessMonitor, so proxied calls cannot change the object mid-write.
 * I/O failures become RuntimeException, and XML that XStream rejects on reading becomes
 * DataIncompatibilityException.
 */
package net.elletix.persistence;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.BaseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class DefaultPersistenceHandler<T> extends AbstractPersistenceHandler<T> {

    /**
     * Suffix for File.createTempFile, with the store name as prefix; createTempFile rejects
     * prefixes shorter than three characters with IllegalArgumentException.
     */
    private static final String PART_EXTENSION = "tempcopy";

    private final DataStore dataStore;

    /**
     * Package-private; DefaultPersistenceHandlerFactory is the creator.
     */
    DefaultPersistenceHandler(T storable, DataStore storeDestination) {
        super(storable);
        this.dataStore = storeDestination;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T restorePersistedData() {
        try {
            // Closed in the finally block below, even when parsing fails.
            InputStream inputStream = dataStore.getReadableStream();
            XStream xstream = new XStream();
            try {
                return (T) xstream.fromXML(new InputStreamReader(
                        inputStream, Charset.forName("UTF-8")));
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(
                    "Konnte Datei nicht lesen: " + dataStore.getName(),
                    e);
        } catch (BaseException e) {
            throw new DataIncompatibilityException(e);
        }
    }

    @Override
    protected void makeDataPersistent() {
        try {
            // Created in the default temporary directory.
            File tempFile = File.createTempFile(dataStore.getName(), PART_EXTENSION);
            OutputStream outputStream = new FileOutputStream(tempFile);
            try {
                XStream xstream = new XStream();
                synchronized (objectAccessMonitor) {
                    xstream.toXML(storableObject, new OutputStreamWriter(
                            outputStream, Charset.forName("UTF-8")));
                }
                outputStream.flush();
                outputStream.close();
                // Copies the finished XML into the store; closing writableStream finalises it,
                // which for a zip store completes the archive.
                FileInputStream tempInputStream = new FileInputStream(tempFile);
                try {
                    OutputStream writableStream = dataStore.getWritableStream();
                    try {
                        IOUtils.copy(tempInputStream, writableStream);
                    } finally {
                        writableStream.close();
                    }
                } finally {
                    tempInputStream.close();
                }
            } finally {
                // Closes again for the case where serialisation threw before the close above, and
                // deletes the temporary file on every path.
                outputStream.close();
                tempFile.delete();
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isPersisted() {
        return dataStore.isPersisted();
    }

    @Override
    public DataStore getDataStore() {
        return dataStore;
    }
}
