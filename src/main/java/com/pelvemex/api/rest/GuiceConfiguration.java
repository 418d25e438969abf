/*
 * Gives the servlet context listener its Guice injector, built from RestApiModule; each
 * getInjector call builds a new injector.
 */
package com.pelvemex.api.rest;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceServletContextListener;

public class GuiceConfiguration extends GuiceServletContextListener {
    @Override
    protected Injector getInjector() {
        Injector injector = Guice.createInjector(new RestApiModule());
        return injector;
    }
}
