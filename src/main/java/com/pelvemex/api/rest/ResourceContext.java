/*
 * Base for versioned REST resource classes: the container injects request URI details, headers and
 * the ResponseProvider, and each subclass names its API version and sets up its session context,
 * which ResponseProviderImpl.getBroker triggers before fetching a broker. A static scan finds
 * every such class under a package, and ResponseProviderImpl uses it to collect resource classes
 * for each supported version.
 */
package com.pelvemex.api.rest;

import com.google.common.base.Predicate;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.pelvemex.api.rest.v.dto.domain.RestApi;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeElementsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

public abstract class ResourceContext {

    protected static Logger restApiLogger = RestApiModule.getApiLogger();
    protected static String DEFAULT_IDENTIFIER = "default";

	@Context
	protected UriInfo uriInfo;

	@Context
	public HttpHeaders httpHeaders;

	@Inject
	protected ResponseProvider responseProvider;

	public ResourceContext() {
    }

	public abstract void setApiSessionContext();
	public abstract RestApi.Version getVersion();

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Set<Class<? extends ResourceContext>> scanAllResources(final String packageName) {
        Set<Class<? extends ResourceContext>> classes = new HashSet<Class<? extends ResourceContext>>();

        Reflections ref =
                new Reflections(
                        new ConfigurationBuilder()
                        .setScanners(
                                new SubTypesScanner(false), new ResourcesScanner(),
                                new TypeElementsScanner())
                        .setUrls(ClasspathHelper.forPackage(packageName))
                        .filterInputsBy(
                                (Predicate) new FilterBuilder().include(FilterBuilder.prefix(packageName))));
        Set<String> typeSet =
                ((Multimap) ref.getStore().getStoreMap().get("TypeElementsScanner")).keySet();

        Iterator<String> itr = typeSet.iterator();
        while (itr.hasNext()) {
            String classname = itr.next();
            try {
                Class resourceClass = Class.forName(classname);
                if (ResourceContext.class.isAssignableFrom(resourceClass)) {
                    classes.add(resourceClass);
                }
            }
            catch (ClassNotFoundException e) {
                restApiLogger.warn("ClassNotFoundException =>" + classname);
            }
        }
        return classes;
    }

    /**
     * Returns the first value of a repeated query parameter (for ?a=1&a=2 that is "1"), or null
     * when the parameter is absent or uriInfo was not injected.
     */
    public String getFirstQueryParamByName(String name) {
        String result = null;
        if (uriInfo != null) {
            MultivaluedMap <String, String> multiMap = uriInfo.getQueryParameters();
            result = multiMap.getFirst(name);
        }
        return result;
    }
}
