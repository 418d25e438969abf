package com.pelvemex.api.rest;

import com.pelvemex.api.rest.v.dto.domain.RestApi;

import java.util.List;
import java.util.Set;

/**
 * Response provider interface that supplies the API resource classes and the supported API versions.<BR>
 * By default, the interface com.pelvemex.api.rest.ResponseProvider is used when RestApiModule initializes the API resources.<BR>
 */
public interface RestApiResponseProvider {
    
    /**
     * Gets the resource classes for the specified version.
     * 
     * @param version 
     * 			API Version
     * @return Set&lt;Class&lt;? extends ResourceContext&gt;&gt; the resource classes
     */
    Set<Class<? extends ResourceContext>> getResourceClasses(RestApi.Version version);

    /**
     * Gets the supported api versions.
     * 
     * @return List&lt;Version&gt; the supported api versions
     */
    public List<RestApi.Version> getSupportedVersions();

}
