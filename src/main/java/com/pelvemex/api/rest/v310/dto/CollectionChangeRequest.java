package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * @pelvemex.api.description Request for updating a collection
 */
@XmlRootElement
public class CollectionChangeRequest extends PelvemexObject {

    /**
     * Both sets stay null until set; a request may carry additions, removals or both. Being sets,
     * they hold each id at most once per side.
     */
    private Set<String> objectIdsAdded;
    private Set<String> objectIdsRemoved;

    /**
     * No-argument constructor for XML binding.
     */
    public CollectionChangeRequest() {
    }

    /**
     * @pelvemex.api.description ObjectIds of the collection to be added
     */
    @XmlElement(name = "objectIdsAdded")
    public Set<String> getObjectIdsAdded() {
        return objectIdsAdded;
    }

    public void setObjectIdsAdded(Set<String> objectIdsAdded) {
        this.objectIdsAdded = objectIdsAdded;
    }

    /**
     * @pelvemex.api.description ObjectIds of the collection to be removed
     */
    @XmlElement(name = "objectIdsRemoved")
    public Set<String> getObjectIdsRemoved() {
        return objectIdsRemoved;
    }

    public void setObjectIdsRemoved(Set<String> objectIdsRemoved) {
        this.objectIdsRemoved = objectIdsRemoved;
    }
}
