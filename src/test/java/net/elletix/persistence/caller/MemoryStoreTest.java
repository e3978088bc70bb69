/*
 * Checks, from another package and through the public helpers only, that a MemoryStore shared
 * through always keeps a committed change. The store is not persisted after the change alone, is
 * persisted after the announce and waitForCommit(true), and a second layer with a new
 * SimpleCounter loads 1 from it.
 */
package net.elletix.persistence.caller;

import static net.elletix.persistence.PersistenceLayerTest.always;
import static net.elletix.persistence.PersistenceLayerTest.announce;
import static net.elletix.persistence.PersistenceLayerTest.newLayer;
import static net.elletix.persistence.PersistenceLayerTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.elletix.persistence.DataStoreFactory;
import net.elletix.persistence.MemoryStore;
import net.elletix.persistence.PersistenceLayer;
import net.elletix.persistence.PersistenceLayerTest.Counter;
import net.elletix.persistence.PersistenceLayerTest.SimpleCounter;

import org.junit.Test;

public class MemoryStoreTest {

    @Test
    public void changeIsKeptInMemoryForANewLayer() {
        MemoryStore store = new MemoryStore();
        DataStoreFactory stores = always(store);
        PersistenceLayer layer = newLayer();
        register(layer, Counter.class, new SimpleCounter(), stores);
        layer.load(Counter.class).increment();
        // Changing the object writes nothing; only the announce starts storing.
        assertFalse(store.isPersisted());
        announce(Counter.class);
        layer.waitForCommit(true);
        assertTrue(store.isPersisted());

        PersistenceLayer second = newLayer();
        register(second, Counter.class, new SimpleCounter(), stores);
        assertEquals(1, second.load(Counter.class).get());
    }
}
