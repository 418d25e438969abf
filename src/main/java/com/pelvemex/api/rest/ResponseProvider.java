/*
 * Joins both provider roles and adds broker factory lookup by API version.
 */
package com.pelvemex.api.rest;

import com.pelvemex.api.rest.v.dto.domain.RestApi;

public interface ResponseProvider
    extends
    RestApiResponseProvider,
    BrokerFactory {
        BrokerFactory getBrokerFactory (RestApi.Version version);
    }
