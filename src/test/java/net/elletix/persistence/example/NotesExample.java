/*
 * Keeps notes in a zip file across runs. It builds a layer and registers a NoteList under Notes,
 * with a factory that wraps a FileStore in the given folder in a ZipStore. It then loads the
 * earlier notes, adds each further argument, waits for the commit and prints every note. NoteList
 * announces its own changes in add, so main needs no separate announce step.
 */
package net.elletix.persistence.example;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.elletix.persistence.DataStore;
import net.elletix.persistence.DataStoreFactory;
import net.elletix.persistence.DefaultPersistenceHandlerFactory;
import net.elletix.persistence.FileStore;
import net.elletix.persistence.ModificationForwarder;
import net.elletix.persistence.PersistenceLayer;
import net.elletix.persistence.PersistenceModule;
import net.elletix.persistence.Persistent;
import net.elletix.persistence.ZipStore;

import com.google.inject.Guice;

/**
 * Beispiel: speichert Notizen in FOLDER/notes.zip und gibt alle bisherigen aus
 */
public class NotesExample {

    public interface Notes {
        void add(String note);

        List<String> getAll();
    }

    public static class NoteList implements Notes, Persistent {
        private final List<String> notes = new ArrayList<String>();

        public void add(String note) {
            notes.add(note);
            // Announces the package of Notes, which holds this class, right after the note is
            // added, so the layer learns of each change.
            ModificationForwarder.instance().modificationOccurred(Notes.class.getPackage());
        }

        public List<String> getAll() {
            return notes;
        }
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("usage: NotesExample FOLDER [NOTE...]");
            return;
        }
        final File folder = new File(args[0]);
        folder.mkdirs();
        PersistenceLayer layer = Guice.createInjector(new PersistenceModule()).getInstance(PersistenceLayer.class);
        DataStoreFactory stores = new DataStoreFactory() {
            public DataStore create() {
                FileStore file = new FileStore() {
                    @Override
                    protected File getBaseDir() {
                        return folder;
                    }
                };
                file.setName("notes.zip");
                return new ZipStore(file);
            }
        };
        layer.registerPersistenceHandler(Notes.class,
                new DefaultPersistenceHandlerFactory().create((Notes) new NoteList(), stores));
        // The loaded proxy holds the notes of earlier runs. New notes go through it, so they are
        // announced and then stored by waitForCommit.
        Notes notes = layer.load(Notes.class);
        for (int i = 1; i < args.length; i++) {
            notes.add(args[i]);
        }
        layer.waitForCommit(true);
        for (String note : notes.getAll()) {
            System.out.println(note);
        }
    }
}
