/*
 * Sets up Guice and Jersey for the REST API. It loads a response provider by class name, binds it
 * and the resource classes of each supported version, and records the scanned unpublished methods.
 * It then attaches interceptors by annotation and routes requests through the Guice Jersey
 * container with any API filters. The provider lives in a static field that
 * PelvemexRestApiApplication reads, so it stays null until configureServlets has run. The provider
 * class names are static too, so they must be set before configureServlets runs.
 */
package com.pelvemex.api.rest;

import com.google.inject.matcher.Matchers;
import com.google.inject.servlet.ServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;
import com.pelvemex.api.rest.annotations.ApiServerInterceptor;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.AuditLogInterceptor;
import com.pelvemex.api.rest.annotations.FieldFilter;
import com.pelvemex.api.rest.annotations.ObjectFieldFilterInterceptor;
import com.pelvemex.api.rest.annotations.RequiresRole;
import com.pelvemex.api.rest.annotations.RequiresRoleInterceptor;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.filter.FilterManager;
import com.pelvemex.api.rest.util.ResourceScan;
import com.pelvemex.api.rest.v.dto.domain.RestApi;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.log4j.Logger;

public class RestApiModule extends ServletModule {

    private static Logger logger = Logger.getLogger("api");

    public static final String DEFAULT_RESPONSE_PROVIDER_INTERFACE_CLASS_NAME = "com.pelvemex.api.rest.ResponseProvider";
    private static final String DEFAULT_RESPONSE_PROVIDER_IMPL_CLASS_NAME = "com.pelvemex.api.rest.ResponseProviderImpl";

    /**
     * Static, so values set through the setters are shared by every module instance and are read
     * only when configureServlets runs.
     */
    private static String responseProviderInterfaceClassName;
    private static String responseProviderImplClassName;
    /**
     * Null until configureServlets creates the provider; PelvemexRestApiApplication returns an
     * empty class set while it is null.
     */
    private static RestApiResponseProvider restApiResourceProviderImpl;

    public RestApiModule() {
        // If only the impl name is unset, both names revert to the defaults, so a custom interface
        // name takes effect only together with a custom impl name.
        if (responseProviderInterfaceClassName == null) {
            responseProviderInterfaceClassName = DEFAULT_RESPONSE_PROVIDER_INTERFACE_CLASS_NAME;
            responseProviderImplClassName = DEFAULT_RESPONSE_PROVIDER_IMPL_CLASS_NAME;
        } else if (responseProviderImplClassName == null) {
            responseProviderInterfaceClassName = DEFAULT_RESPONSE_PROVIDER_INTERFACE_CLASS_NAME;
            responseProviderImplClassName = DEFAULT_RESPONSE_PROVIDER_IMPL_CLASS_NAME;
        }
    }

    public static void setResponseProviderInterfaceClassName(String responseProviderInterfaceClassName) {
        RestApiModule.responseProviderInterfaceClassName = responseProviderInterfaceClassName;
    }

    public static void setResponseProviderImplClassName(String responseProviderImplClassName) {
        RestApiModule.responseProviderImplClassName = responseProviderImplClassName;
    }

    public static RestApiResponseProvider getResponseProviderImpl() {
        return restApiResourceProviderImpl;
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void configureServlets() {
        try {
            Class interfaceClass = Class.forName(responseProviderInterfaceClassName);
            Class implClass = Class.forName(responseProviderImplClassName);
            // Runs before the provider is instantiated, so the provider's constructor can already
            // read the copied system properties.
            readParameters();
            // Kept in a static field so PelvemexRestApiApplication can read it; the impl class needs
            // an accessible no-argument constructor.
            restApiResourceProviderImpl = (RestApiResponseProvider) implClass.newInstance();
            // Raw types: injecting the interface type yields this same instance, which is the
            // object PelvemexRestApiApplication also uses.
            bind(interfaceClass).toInstance(restApiResourceProviderImpl);
            List<RestApi.Version> supportedVersions = restApiResourceProviderImpl.getSupportedVersions();
            // A set, so a resource class returned for several versions is bound and scanned only
            // once.
            Set<Class<? extends ResourceContext>> resourcesAvailable = new HashSet<Class<? extends ResourceContext>>();
            for (RestApi.Version v : supportedVersions) {
                resourcesAvailable.addAll(restApiResourceProviderImpl.getResourceClasses(v));
            }

            List<ResourceScan.ResourceMethod> resMethods = new ArrayList<ResourceScan.ResourceMethod>();
            if (!resourcesAvailable.isEmpty()) {
                for (Class resClass : resourcesAvailable) {
                    // Bind all Api resources with Guice
                    bind(resClass);
                    logger.info("Bound class: " + resClass.getName());

                    try {
                        // A scan failure is logged and skipped for this class alone; the class
                        // stays bound and the other classes are still scanned.
                        resMethods.addAll(ResourceScan.scanUnpublishedMethods(resClass));
                    } catch (Exception e) {
                        // Just log an error during this process
                        logger.error("Error: " + e.toString());
                    }
                }
            } else {
                logger.error("Could not find any resources to bind.");
            }
            // Always called, even with an empty list, and UnpublishedApi needs it before it can
            // answer any request.
            UnpublishedApi.setMethodList(resMethods);

            // Bind API support infrastructure
            bind(JsonProvider.class);
            bind(JAXBContextResolver.class);

            // Both server-type annotations share one interceptor instance. Guice runs matching
            // interceptors in the order they are bound, so a method with several annotations gets
            // this check first, then field filtering, audit logging and the role check.
            bindInterceptor(Matchers.any(), Matchers.annotatedWith(TgcOnly.class)
                    .or(Matchers.annotatedWith(VMstoreOnly.class)), new MethodInterceptor[]{new ApiServerInterceptor()});

            bindInterceptor(Matchers.any(), Matchers.annotatedWith(FieldFilter.class),
                    new MethodInterceptor[]{new ObjectFieldFilterInterceptor()});
            bindInterceptor(Matchers.any(), Matchers.annotatedWith(AuditLog.class),
                    new MethodInterceptor[]{new AuditLogInterceptor()});
            bindInterceptor(Matchers.any(), Matchers.annotatedWith(RequiresRole.class),
                    new MethodInterceptor[]{new RequiresRoleInterceptor()});

        } catch (ClassNotFoundException e) {
            logger.error("Error: " + e.toString());
            // Rethrowing makes module configuration fail rather than go on without a provider.
            throw new IllegalStateException("Could not load response provider class", e);
        } catch (InstantiationException e) {
            logger.error("Error: " + e.toString());
            throw new IllegalStateException("Could not instantiate response provider", e);
        } catch (IllegalAccessException e) {
            logger.error("Error: " + e.toString());
            throw new IllegalStateException("Could not instantiate response provider", e);
        }

        // For each supported version, retrieve any API specific
        // request/response filters and register.
        for (RestApi.Version v : getResponseProviderImpl().getSupportedVersions()) {
            // This loop is reached only after the provider was created, because each failure above
            // throws, so the static provider is set here.
            FilterManager.registerApiFiltersForVersion(v);
        }

        // Jersey gets a filter key only when FilterManager holds filters of that kind; both keys
        // name FilterManager, so one class acts as request and response filter.
        Map<String, String> params = new HashMap<String, String>();
        if (FilterManager.getRequestFilters().size() > 0) {
            params.put("com.sun.jersey.spi.container.ContainerRequestFilters", FilterManager.class.getName());
        }
        if (FilterManager.getResponseFilters().size() > 0) {
            params.put("com.sun.jersey.spi.container.ContainerResponseFilters", FilterManager.class.getName());
        }

        // The pattern "*" sends every request path through the Guice-aware Jersey container, with
        // the filter parameters built above.
        serve("*", new String[0]).with(GuiceContainer.class, params);
    }

    public static Logger getApiLogger() {
        return logger;
    }

    /**
     * Copies the servlet context init parameters into system properties.
     */
    protected void readParameters() {
        // The context can be null when the module is created outside a servlet listener; then no
        // parameters are copied and configuration still continues.
        ServletContext servletcontext = getServletContext();
        if (servletcontext == null) {
            logger.debug("No servlet context found from RestApiModule. Unable to initialize servlet context parameters yet.");
            return;
        }
        Enumeration webXmlParams = servletcontext.getInitParameterNames();
        while (webXmlParams.hasMoreElements()) {
            String currentParam = (String) webXmlParams.nextElement();
            String currentValue = servletcontext.getInitParameter(currentParam);
            // Overwrites any system property with the same name, and the values apply to the whole
            // JVM, not only to this module.
            System.setProperty(currentParam, currentValue);
        }
    }
}
