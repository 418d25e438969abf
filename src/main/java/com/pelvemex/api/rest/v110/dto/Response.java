package com.pelvemex.api.rest.v110.dto;

import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Envelope for a REST reply: the returned objects, the HTTP status code as an attribute and an
 * optional error. The no-arg, collection, single-object and exception constructors start at status
 * 200 (OK).
 */
@XmlRootElement
public class Response extends PelvemexObject {
    private List<PelvemexObject> pelvemexObjects;

    private int status;
    private PelvemexError error;

    public Response(javax.ws.rs.core.Response.Status statusType) {
        status = statusType.getStatusCode();
        pelvemexObjects = new ArrayList<>();
    }

    public Response() {
        this(javax.ws.rs.core.Response.Status.OK);
    }

    public Response(Collection<?> collection) {
        this();
        setEntityCollectionRaw(collection);
    }

    public Response(PelvemexObject pelvemexObject) {
        this();
        pelvemexObjects.add(pelvemexObject);
    }

    // initializes the status and error fields from the exception
    public Response(WebApplicationException exception) {
        // Chaining to this() first creates the list and the OK status, which consumeException then
        // overwrites; a null exception keeps status 200.
        this();
        consumeException(exception);
    }

    protected void consumeException(WebApplicationException exception) {
        if (exception != null) {
            javax.ws.rs.core.Response response = exception.getResponse();
            // take over the status of the exception's response and its entity if it is a PelvemexError
            status = response.getStatus();
            try {
                // A null entity casts without error and sets error to null; other non-PelvemexError
                // entities leave the earlier value.
                error = (PelvemexError) response.getEntity();
            } catch (ClassCastException cce) {
                // entity is not a PelvemexError, the error stays unset
            }
        }
    }

    @XmlElement(name = "pelvemexObjects")
    public List<PelvemexObject> getPelvemexObjects() {
        return pelvemexObjects;
    }

    @XmlTransient
    public PelvemexObject getEntity() {
        // Only the first object is returned; this is null when the list is empty.
        PelvemexObject result = null;
        if (pelvemexObjects.isEmpty() == false) {
            result = pelvemexObjects.get(0);
        }
        return result;
    }

    public void setPelvemexObjects(List<PelvemexObject> pelvemexObjects) {
        this.pelvemexObjects = pelvemexObjects;
    }

    /**
     * Set a list of entities for this response.
     *
     * @param list List for which to set this list in the response
     *
     * @deprecated {@link com.pelvemex.api.rest.v110.dto.Response#setEntityCollectionRaw(java.util.Collection) use
     * setEntityCollectionRaw} instead
     */
    @Deprecated
    public void setEntityListRaw(List<?> list) {
        setEntityCollectionRaw(list);
    }

    /**
     * Set a list of entities for this response.
     *
     * @param list Collection for which to set this collection in the response
     *
     *             Objects stored in the collection are cast to PelvemexObject. Objects which cannot be cast to
     *             PelvemexObjects are ignored. A null or empty collection leaves the response unchanged.
     */
    public void setEntityCollectionRaw(Collection<?> list) {
        if (list != null && list.isEmpty() == false) {
            // the existing list is reused instead of being replaced
            if (pelvemexObjects != null) {
                // The list is cleared before any element is cast, so a non-empty collection
                // holding no PelvemexObject still empties the response. Any list passed to
                // setPelvemexObjects or taken from getPelvemexObjects is the one cleared.
                pelvemexObjects.clear();
            } else {
                pelvemexObjects = new ArrayList<PelvemexObject>();
            }
            for (Object o : list) {
                try {
                    // Null elements cast without error and are added as null entries.
                    pelvemexObjects.add((PelvemexObject) o);
                } catch (ClassCastException cce) {
                    // no elements are added if they cannot be cast to PelvemexObject
                }
            }
        }
    }

    @XmlElement
    public PelvemexError getError() {
        return error;
    }

    public void setError(PelvemexError error) {
        this.error = error;
    }

    @XmlAttribute
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
