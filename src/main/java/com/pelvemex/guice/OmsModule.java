/*
 * Guice module that binds the storage object manager and SM management interfaces, each to one
 * instance created during configure, so every injection of either type receives that same object.
 */
package com.pelvemex.guice;

import com.google.inject.AbstractModule;
import com.pelvemex.intg.sm.SmManagement;
import com.pelvemex.oms.StorageObjectManager;
import com.pelvemex.oms.StorageObjectManagerImpl;
import com.pelvemex.vasa.SmManagementImpl;

/**
 * Location for bindings to support storage object manager
 */
public class OmsModule extends AbstractModule {
    protected void configure() {
        bind(StorageObjectManager.class).toInstance(new StorageObjectManagerImpl());
        bind(SmManagement.class).toInstance(new SmManagementImpl());
    }
}
