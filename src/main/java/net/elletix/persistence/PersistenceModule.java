/*
 * Binds PersistenceLayer to one DefaultPersistenceLayer created at configure time, and has Guice
 * inject the static ModificationForwarder so that it reaches that same layer.
 */
package net.elletix.persistence;

import com.google.inject.AbstractModule;

public class PersistenceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(PersistenceLayer.class).toInstance(new DefaultPersistenceLayer());
        requestInjection(ModificationForwarder.instance());
    }

}
