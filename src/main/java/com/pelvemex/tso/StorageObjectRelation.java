/*
 * Records one directed link from a source object id to a destination object id. It carries its own
 * generated id, a life state, creation and modification times, a version and a map of relationship
 * properties. It is the value stored for a child in StorageObject's children map. It holds ids
 * rather than object references.
 */
package com.pelvemex.tso;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A parent (source) to child (destination) link between two storage objects. Relations are equal
 * when their ids are.
 */
public class StorageObjectRelation implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * id, sourceObjId and destinationObjId have no setters and are fixed at construction. Only
     * state, times, version and properties change afterwards.
     */
    private String id;
    private String sourceObjId;
    private String destinationObjId;
    private State state = State.ACTIVE;
    private long creationTimeInMs;
    private long lastModifiedTimeInMs;
    private long version;
    private Map<String, String> relationshipProperties = new LinkedHashMap<>();

    public StorageObjectRelation(String sourceObjId, String destinationObjId, Map<String, String> relationshipProperties) {
        this.id = UUID.randomUUID().toString();
        this.sourceObjId = sourceObjId;
        this.destinationObjId = destinationObjId;
        this.creationTimeInMs = System.currentTimeMillis();
        this.lastModifiedTimeInMs = creationTimeInMs;
        // putAll copies the entries into this relation's own map, so later changes to the argument
        // do not reach it. A null argument leaves the map empty.
        addRelationshipProperties(relationshipProperties);
    }

    public String getId() {
        return id;
    }

    public String getSourceObjId() {
        return sourceObjId;
    }

    public String getDestinationObjId() {
        return destinationObjId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public long getLastModifiedTimeInMs() {
        return lastModifiedTimeInMs;
    }

    public void setLastModifiedTimeInMs(long lastModifiedTimeInMs) {
        this.lastModifiedTimeInMs = lastModifiedTimeInMs;
    }

    public StorageObjectRelation withLastModifiedTimeInMs(long lastModifiedTimeInMs) {
        setLastModifiedTimeInMs(lastModifiedTimeInMs);
        return this;
    }

    public long getCreationTimeInMs() {
        return creationTimeInMs;
    }

    public void setCreationTimeInMs(long creationTimeInMs) {
        this.creationTimeInMs = creationTimeInMs;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public StorageObjectRelation withVersion(long version) {
        setVersion(version);
        return this;
    }

    public void incrementVersion() {
        version++;
    }

    public Map<String, String> getRelationshipProperties() {
        // Returns the live map, so changes made by the caller alter this relation.
        return relationshipProperties;
    }

    public void addRelationshipProperties(Map<String, String> properties) {
        if (properties != null) {
            relationshipProperties.putAll(properties);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the UUID given at construction. That id cannot change, so hashCode stays
        // stable while the relation sits in a set or map.
        return o instanceof StorageObjectRelation && id.equals(((StorageObjectRelation) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "StorageObjectRelation(id=" + id + "," + sourceObjId + "->" + destinationObjId + ",state=" + state + ")";
    }
}
