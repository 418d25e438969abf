package com.pelvemex.api.rest;

import com.pelvemex.api.rest.v.dto.domain.RestApi;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.apache.log4j.Logger;

public class PelvemexRestApiApplication extends Application {

    protected static final Logger logger = Logger.getLogger("restapi");

    public PelvemexRestApiApplication() {
        logger.info("Instantiated PelvemexRestApiApplication");
    }

    /**
     * Gets the resource classes of all versions supported by the registered response provider.
     * 
     * @return the resource classes; empty if no response provider is registered.
     */
    @Override
    public Set<Class<?>> getClasses() {
        Set<Class<?>> result = new HashSet<Class<?>>();

        RestApiResponseProvider provider = RestApiModule.getResponseProviderImpl();
        if (provider != null) {
            List<RestApi.Version> supportedVersions = provider.getSupportedVersions();
            for (RestApi.Version v : supportedVersions) {
                result.addAll(provider.getResourceClasses(v));
            }
        }

        return result;
    }

}
