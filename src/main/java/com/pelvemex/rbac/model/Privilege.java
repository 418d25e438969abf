package com.pelvemex.rbac.model;

import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAccess;

import java.util.List;

/**
 * Interface helping to manage access privileges for resources.
 * 
 */
public interface Privilege {

    String getName();

    /**
     * Raw Class type, hence the suppressed warning.
     */
    @SuppressWarnings("rawtypes")
    Class getManagedResourceClass();

    List<RestApiAccess> getAllowedAccess();

    boolean isAllowed(Access access);

}
