package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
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
 * Class encapsulating the PelvemexObjects to be included in a server response. The Response class will also contain error
 * information if one of the objects being modified does not exist or if the intended operation fails.
 */
@XmlRootElement
public class Response extends PelvemexObject {

    /**
     * PelvemexObjects whose information might be included as a part of the server's response.
     */
    private List<PelvemexObject> pelvemexObjects;

    /**
     * The HTTP status code of the response.
     */
    private int status;

    /**
     * This is set if there is an error.
     */
    private PelvemexError error;


    /**
     * No-args constructor.
     */
    public Response() {
        // By default the status is 200 and the object list is empty and can be added to.
        this(javax.ws.rs.core.Response.Status.OK);
    }

    /**
     * The status is 200 as in the no-args constructor. A null or empty collection leaves
     * pelvemexObjects empty, and getEntity then returns null.
     */
    public Response(final Collection<?> argList) {
        this();
        setEntityCollectionRaw(argList);
    }

    public Response(final javax.ws.rs.core.Response.Status st) {
        this.status = st.getStatusCode();
        this.pelvemexObjects = new ArrayList<PelvemexObject>();
    }

    public Response(final PelvemexObject tb) {
        // this() runs first so the list exists before the add. A null argument is stored as a null
        // element.
        this();
        pelvemexObjects.add(tb);
    }

    public Response(final WebApplicationException wae) {
        this();
        // The response starts as 200 with an empty list, then takes its status and error from the
        // exception's response.
        consumeException(wae);
    }

    protected void consumeException(final WebApplicationException wae) {
        if (wae != null) {
            final javax.ws.rs.core.Response r = wae.getResponse();
            this.status = r.getStatus();
            try {
                // A null entity casts to null. An entity of another type leaves error unchanged.
                error = (PelvemexError) r.getEntity();
            } catch (ClassCastException cce) {
                // In case a REST client that is not the Pelvemex API CLient/Server
                // library is used, we still want to trap this exception and handle
                // it. Just don't consume its entity as a PelvemexError instance.
            }
        }
    }

    /* Accessor methods Start */

    /**
     * Getter method.
     * 
     * @return The list of PelvemexObject arguments acquired in some API call.
     */
    @XmlElement(name = "pelvemexObjects")
    public List<PelvemexObject> getPelvemexObjects() {
        return pelvemexObjects;
    }

    @XmlTransient
    public PelvemexObject getEntity() {
        PelvemexObject result = null;
        // Requires pelvemexObjects to be non-null; setPelvemexObjects can leave it null.
        if (!pelvemexObjects.isEmpty()) {
            result = pelvemexObjects.get(0);
        }
        return result;
    }

    /**
     * Setter method.
     * 
     * @param pelvemexObjects The list of objects being targeted by the API call.
     */
    public void setPelvemexObjects(final List<PelvemexObject> pelvemexObjects) {
        this.pelvemexObjects = pelvemexObjects;
    }

    /**
     * @deprecated Use {@link #setEntityCollectionRaw(Collection)} instead.
     *
     * @param arbList Arbitrary list.
     */
    @Deprecated
    public void setEntityListRaw(final List<?> arbList) {
        setEntityCollectionRaw(arbList);
    }

    /** Replaces the held objects with the PelvemexObject elements of the given collection; other elements are skipped. */
    public void setEntityCollectionRaw(final Collection<?> arbList) {
        // A null or empty collection leaves the held list as it is. Otherwise the list is cleared
        // in place, so a list passed in through setPelvemexObjects is emptied as well. Null elements
        // pass the cast and are kept: [a, "x", null] becomes [a, null].
        if (arbList != null && !arbList.isEmpty()) {
            if (pelvemexObjects != null) {
                pelvemexObjects.clear();
            } else {
                pelvemexObjects = new ArrayList<PelvemexObject>();
            }
            for (Object o : arbList) {
                try {
                    pelvemexObjects.add((PelvemexObject) o);
                } catch (ClassCastException cce) {
                }
            }
        }
    }

    /**
     * Getter method.
     *
     * @return The error object.
     */
    @XmlElement
    public PelvemexError getError() {
        return error;
    }

    /**
     * Setter method.
     *
     * @param error The error object.
     */
    public void setError(final PelvemexError error) {
        this.error = error;
    }

    /**
     * @return The HTTP status code - 200 OK, 201 Created, etc, or equivalent - 404 Object not found, etc.
     *         Set error object to encapsulate reason if this method returns non-200.
     */
    @XmlAttribute
    public int getStatus() {
        return status;
    }

    /**
     * Setter method.
     *
     * @param status The HTTP status code - 200 OK, 201 Created, etc, or equivalent - 404 Object not found, etc. Set
     *            error object to encapsulate reason if this method returns non-200.
     */
    public void setStatus(final int status) {
        this.status = status;
    }

    /* Accessor methods End */
}
