/*
 * Request body that applies one new value of type T to a list of ids, optionally limited to a set
 * of property names. A static validate returns the first problem it finds, or null when the
 * request can be used.
 */
package com.pelvemex.api.rest.v110.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Request object for actions applied or needs to be applied to a set of uuids with a common new value.
 *
 */
@XmlRootElement
public class MultipleSelectionRequest<T extends PelvemexObject> extends PelvemexObject {
    private T newValue;
    private List<String> ids = new ArrayList<String>();
    /**
     * A set, so repeated property names collapse into one.
     */
    private Set<String> propertyNames = new HashSet<String>();

    @XmlElement
    public T getNewValue() {
        return newValue;
    }

    public void setNewValue(T nv) {
        this.newValue = nv;
    }

    @XmlElementWrapper(name = "ids")
    @XmlElement(name = "id")
    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> vmUuids) {
        this.ids = vmUuids;
    }

    public void addId(String vmUuid) {
        ids.add(vmUuid);
    }

    @XmlTransient
    public boolean isEmpty() {
        return ids.isEmpty();
    }

    @XmlElementWrapper(name = "propertyNames")
    @XmlElement(name = "prop")
    public Set<String> getPropertyNames() {
        return propertyNames;
    }

    public void setPropertyNames(Collection<String> pNames) {
        // Names are merged into the current set instead of replacing it. Null or empty input
        // leaves the set unchanged, so this cannot clear it.
        if (pNames != null && pNames.size() > 0) {
            this.propertyNames.addAll(pNames);
        }
    }

    public void setPropertyNamesFromArray(String[] pNames) {
        this.setPropertyNames(Arrays.asList(pNames));
    }

    /**
     * Does basic validation of the request
     *
     * @return reason if invalid
     */
    public static String validate(MultipleSelectionRequest<?> req, boolean forModification) {
        String reasonOfInvaliditity = null;
        // Checks run in order and only the first failure is reported: null request, missing new
        // value, empty ids, and then, for modifications only, empty property names. A request with
        // a value and ids but no names passes validate(req) yet fails validate(req, true).
        if (req != null) {
            if (req.newValue != null) {
                if (req.ids == null || req.ids.isEmpty()) {
                    reasonOfInvaliditity = "List of VM uuids is empty or null.";
                } else {
                    if (forModification && (req.propertyNames == null || req.propertyNames.isEmpty())) {
                        reasonOfInvaliditity = "Property name set needs to be non-empty for modification requests.";
                    }
                }
            } else {
                reasonOfInvaliditity = "New value not provided.";
            }
        } else {
            reasonOfInvaliditity = "Bean modification request is null.";
        }
        return reasonOfInvaliditity;
    }

    public static String validate(MultipleSelectionRequest<?> req) {
        // Not a modification check, so property names are not required.
        return validate(req, false);
    }
}
