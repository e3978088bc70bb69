/*
 * Static singleton through which code without injection reports a changed package to the
 * PersistenceLayer. Guice fills the field via PersistenceModule's requestInjection, and until then
 * the field is null.
 */
package net.elletix.persistence;

import com.google.inject.Inject;

public class ModificationForwarder {

    private static final ModificationForwarder instance = new ModificationForwarder();
    
    @Inject
    private PersistenceLayer persistenceLayer;
    
    private ModificationForwarder(){
        
    }

    public static ModificationForwarder instance(){
        return instance;
    }

    public void modificationOccurred(Package aPackage){
        persistenceLayer.modificationOccurred(aPackage);
    }

}
