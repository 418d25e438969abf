package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Instances of this class are used as a container for data coming from the client.
 *
 */
@XmlRootElement
public class Request<T extends PelvemexObject> extends PelvemexObject {

    private List<String> propertiesToBeUpdated;
    private List<T> objectsWithNewValues;

    /**
     * No-arg constructor.
     */
    public Request() {
        this.propertiesToBeUpdated = new ArrayList<String>();
        this.objectsWithNewValues = new ArrayList<T>();
    }

    /**
     * Constructs an instance of this class from the given list of objects, and attributes to be changed.
     *
     * @param entities The given list of objects to be modified in one API call.
     * @param attribToChange The list of properties/attributes corresponding to a type.
     */
    public Request(final List<T> entities, final List<String> attribToChange) {
        // Stores the given lists themselves, not copies. A null or empty list leaves its field
        // null, unlike the no-arg constructor. That is why the add methods and getEntityCount
        // check for null.
        if (entities != null && !entities.isEmpty()) {
            this.objectsWithNewValues = entities;
        }
        if (attribToChange != null && !attribToChange.isEmpty()) {
            this.propertiesToBeUpdated = attribToChange;
        }
    }

    /**
     * Constructs an instance of this class from the given do and attributes to be changed.
     *
     * @param t The entity with updates.
     * @param attribsToChange The attributes to be modified in the entity.
     */
    public Request(final T t, final String...attribsToChange) {
        // Collections.singletonList and Arrays.asList return fixed-size lists. addEntity, or
        // addProperty when attribute names were given, then throws UnsupportedOperationException
        // on a request built here. A null t becomes a one-element list holding null, and that list
        // is kept.
        this(Collections.singletonList(t), Arrays.asList(attribsToChange));
    }

    /**
     * Getter method: Returns the list of attributes to be modified.
     *
     * @return The list of attributes to be modified.
     */
    @XmlElement(name = "propertiesToBeUpdated")
    public List<String> getPropertiesToBeUpdated() {
        return propertiesToBeUpdated;
    }

    @XmlTransient
    @Undocumented
    public Set<String> getPropertiesSet() {
        // Builds a new set on each call, merging duplicate names. propertiesToBeUpdated must not
        // be null, because the HashSet constructor rejects a null collection.
        return new HashSet<>(getPropertiesToBeUpdated());
    }

    /**
     * Setter method: Set the list of attributes to be modified.
     *
     * @param propertiesToBeUpdated The list of attributes to be modified.
     */
    public void setPropertiesToBeUpdated(final List<String> propertiesToBeUpdated) {
        this.propertiesToBeUpdated = propertiesToBeUpdated;
    }

    /**
     * Getter method: Returns the list of objects being modified.
     *
     * @return The list of objects being modified.
     */
    @XmlElement(name = "objectsWithNewValues")
    public List<T> getObjectsWithNewValues() {
        return objectsWithNewValues;
    }

    /**
     * Setter method: Set the list of objects being modified.
     *
     * @param objectsWithNewValues The list of objects being modified.
     */
    public void setObjectsWithNewValues(final List<T> objectsWithNewValues) {
        this.objectsWithNewValues = objectsWithNewValues;
    }

    /**
     * Adds an TnitriObject to the internal list of PelvemexObjects.
     * 
     * @param t The device being added.
     */
    public void addEntity(T t)
    {
        if (t != null) {
            if (this.objectsWithNewValues == null) {
                objectsWithNewValues = new ArrayList<T>();
            }
            this.objectsWithNewValues.add(t);
        }
    }

    /**
     * Adds a property name to the internal list of property names.
     * 
     * @param property The name of the property being added.
     */
    public void addProperty(String property)
    {
        if (property != null) {
            if (propertiesToBeUpdated == null) {
                propertiesToBeUpdated = new ArrayList<String>();
            }
            this.propertiesToBeUpdated.add(property);
        }
    }

    Object getFieldValue(Object object, String fieldName)
    {
		return null;
    }

    /** @return The entity at the given index or null. */
    public T getEntity(final int entityIndex) {
        T result = null;
        // An index at or past the size, or a null list, gives null. A negative index passes the
        // size check, and get then throws IndexOutOfBoundsException.
        if (this.objectsWithNewValues != null && this.objectsWithNewValues.size() > entityIndex) {
            result = this.objectsWithNewValues.get(entityIndex);
        }
        return result;
    }

    /** @return The first entity object. */
    @XmlTransient
    @Undocumented
    public T getEntity() {
        return this.getEntity(0);
    }

    /** @return The entity objects count. */
    @XmlTransient
    @Undocumented
    public int getEntityCount() {
        int result = 0;
        if (this.objectsWithNewValues != null && !this.objectsWithNewValues.isEmpty()) {
            result = this.objectsWithNewValues.size();
        }
        return result;
    }

    /** @return The entity objects list. */
    @XmlTransient
    @Undocumented
    public List<T> getEntities() {
        return this.objectsWithNewValues;
    }

    /**
     * True when the entity list is null or empty; the property list is not considered.
     */
    @XmlTransient
    @Undocumented
    public boolean isEmpty() {
        boolean result = false;
        if (this.getEntityCount() == 0) {
            result = true;
        }
        return result;
    }

    /**
     * Performs some minimal validations on the given request to ensure that no stupid errors are committed.
     * 
     * @param tbr The request to validate.
     * @return null if there are no errors, otherwise the reason why the request is invalid.
     */
    public static String validate(final Request<?> tbr) {
        // Properties are checked before objects, so only the first problem found is reported.
        String reason = null;
        if (tbr != null) {
            if (tbr.propertiesToBeUpdated == null || tbr.propertiesToBeUpdated.isEmpty()) {
                reason = "Properties to be modified are not specified in the request.";
            } else if (tbr.objectsWithNewValues == null || tbr.objectsWithNewValues.isEmpty()) {
                reason = "New property values are not specified in the request.";
            }
        } else {
            reason = "Argument TypedBeanRequest is null.";
        }
        return reason;
    }

}
