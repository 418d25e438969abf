/*
 * Servlet context listener that builds the injector from the OMS and VASA modules and injects
 * members into the existing GuiceEnabler instance before returning the injector.
 */
package com.pelvemex.guice;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceServletContextListener;
import com.pelvemex.intg.sm.GuiceEnabler;
import com.pelvemex.intg.sm.VasaModule;

/**
 * VM Store guice configuration
 */
public class VmstoreGuiceConfiguration extends GuiceServletContextListener {
    @Override
    protected Injector getInjector() {
        Injector injector = Guice.createInjector( new OmsModule(), new VasaModule() );
        injector.injectMembers(GuiceEnabler.INSTANCE);
        return injector;
    }

}
