package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Class to use as a type for multiple selection request.
 * Contains a list of vm ids and given information on how to
 * process this selection : some sort of action or a bean
 * modification have to be performed according to this
 * selection and the optional property set.
 *
 * @param <T> The type of the auxiliary objects holding the property(ies) values to be modified
 */
@XmlRootElement
public class MultipleSelectionRequest<T extends PelvemexObject> extends PelvemexObject {
    /**
     * List of ids representing the vms, snapshots, etc. upon which the
     * multiple selection operation are to be performed.
     */
    private List<String> ids;

    /**
     * Property names concerned by bean modification. Not used for simple actions.
     */
    private Set<String> propertyNames;

    /**
     * Auxiliary object holding all the property(ies) values declared for
     * modification. Not used for simple actions.
     */
    private T newValue;

    public MultipleSelectionRequest() {
        super();
        // Both collections start empty so addId and setPropertyNames can add to them without null
        // checks.
        ids = new ArrayList<String>();
        propertyNames = new HashSet<String>();
    }

    @XmlElement
    public T getNewValue() {
        return this.newValue;
    }

    public void setNewValue(T newValue) {
        this.newValue = newValue;
    }

    @XmlElement(name = "ids")
    public List<String> getIds() {
        return this.ids;
    }

    /**
     * This replaces the list by reference. Passing null makes a later addId or isEmpty throw
     * NullPointerException.
     */
    public void setIds(List<String> vmUuids) {
        this.ids = vmUuids;
    }

    public void addId(String vmUuid) {
        ids.add(vmUuid);
    }

    @XmlTransient
    public boolean isEmpty() {
        return this.ids.isEmpty();
    }

    @XmlElement(name = "propertyNames")
    public Set<String> getPropertyNames() {
        return this.propertyNames;
    }

    /**
     * Names are merged into the existing set rather than replacing it. Null or empty input leaves
     * the set unchanged, and duplicates collapse.
     */
    public void setPropertyNames(Collection<String> pNames) {
        if (pNames != null && pNames.size() > 0)
            this.propertyNames.addAll(pNames);
    }

    /**
     * A null array throws from Arrays.asList before setPropertyNames can check for null.
     */
    public void setPropertyNamesFromArray(String[] pNames) {
        setPropertyNames(Arrays.asList(pNames));
    }

    /**
     * Returns null when the request is valid, otherwise the first failing reason. The checks run
     * in order: request, new value, ids, then property names only when forModification is true.
     */
    public static String validate(MultipleSelectionRequest<?> req, boolean forModification) {
        String reasonOfInvalidity = null;

        if (req != null) {
            if (req.newValue != null) {
                if (req.ids == null || req.ids.isEmpty()) {
                    reasonOfInvalidity = "List of VM uuids is empty or null.";
                } else if (forModification && (req.propertyNames == null || req.propertyNames.isEmpty())) {
                    reasonOfInvalidity = "Property name set should not be empty for modification requests.";
                }
            } else {
                reasonOfInvalidity = "New value not provided for the selected property name set.";
            }
        } else {
            reasonOfInvalidity = "Bean modification request is null.";
        }

        return reasonOfInvalidity;
    }

    /**
     * This is for simple actions, which need no property names.
     */
    public static String validate(MultipleSelectionRequest<?> req) {
        return validate(req, false);
    }
}
