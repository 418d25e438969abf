/*
 * Signals that a resource could not be found. The two-string constructor builds its message as the
 * resource, a space, the id, then "not found", and keeps both parts for the getters. The other
 * constructors leave resource and resourceId null.
 */
package com.pelvemex.api.rest.v310.broker.exception;

import com.pelvemex.api.rest.v310.dto.PelvemexException;

/**
 * Thrown when the resource of the given type and id does not exist.
 */
public class ResourceNotFoundException extends PelvemexException {

    private static final long serialVersionUID = -2710938316493125874L;

    private String resource;
    private String resourceId;

    public ResourceNotFoundException() {
        super();
    }

    public ResourceNotFoundException(String message) {
        super(message);
    }

    /**
     * For ("VM", "abc") the message is "VM abc not found". Null arguments appear in it as the text
     * "null".
     */
    public ResourceNotFoundException(String resource, String resourceId) {
        super(resource + " " + resourceId + " not found");
        this.resource = resource;
        this.resourceId = resourceId;
    }

    public String getResource() {
        return resource;
    }

    public String getResourceId() {
        return resourceId;
    }
}
