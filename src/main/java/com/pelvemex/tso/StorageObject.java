/*
 * Models a node in a tree of storage objects. Each node carries a generated id, a name, a type, a
 * life state, a time to live, timestamps, a version counter, metadata properties, snapshot ids and
 * a map from each child object to the relation linking it. Equality and hashing use only the id,
 * so children are keyed by id. FileStorageObject overrides the two physical-object methods to mark
 * files and directories; this base returns false and null.
 */
package com.pelvemex.tso;

import com.pelvemex.oms.job.snapshot.StorageObjectSnapshotId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A storage object: a logical object, or a file or directory (FileStorageObject), with its
 * children and the relations that link them. Objects are equal when their ids are.
 */
public class StorageObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // a time to live below zero never expires
    public static final long NO_EXPIRY = -1L;

    protected String id;
    protected String name;
    protected String type;
    protected State state = State.ACTIVE;
    /**
     * Starts at NO_EXPIRY, so a new object does not expire until a time to live is set.
     */
    protected long timeToLiveInMs = NO_EXPIRY;
    protected long creationTimeInMs;
    protected long lastModifiedTimeInMs;
    protected long version;
    protected Map<String, String> metadataProperties = new LinkedHashMap<>();
    protected List<StorageObjectSnapshotId> snapshotIds = new ArrayList<>();
    /**
     * LinkedHashMap keeps children in the order they were first added.
     */
    protected Map<StorageObject, StorageObjectRelation> children = new LinkedHashMap<>();

    public StorageObject() {
        // Passes a null type.
        this(null);
    }

    public StorageObject(String type) {
        // One clock read sets both creation and last-modified time, so they start equal. The name
        // starts as the random id.
        this.id = UUID.randomUUID().toString();
        this.name = id;
        this.type = type;
        this.creationTimeInMs = System.currentTimeMillis();
        this.lastModifiedTimeInMs = creationTimeInMs;
    }

    public String getId() {
        return id;
    }

    /**
     * equals and hashCode depend on the id, so changing it on an object already used as a key in a
     * children map leaves that map unable to find it.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public long getTimeToLiveInMs() {
        return timeToLiveInMs;
    }

    public void setTimeToLiveInMs(long timeToLiveInMs) {
        this.timeToLiveInMs = timeToLiveInMs;
    }

    public StorageObject withTimeToLiveInMs(long timeToLiveInMs) {
        setTimeToLiveInMs(timeToLiveInMs);
        return this;
    }

    public long getCreationTimeInMs() {
        return creationTimeInMs;
    }

    public void setCreationTimeInMs(long creationTimeInMs) {
        this.creationTimeInMs = creationTimeInMs;
    }

    public long getLastModifiedTimeInMs() {
        return lastModifiedTimeInMs;
    }

    public void setLastModifiedTimeInMs(long lastModifiedTimeInMs) {
        this.lastModifiedTimeInMs = lastModifiedTimeInMs;
    }

    public StorageObject withLastModifiedTimeInMs(long lastModifiedTimeInMs) {
        setLastModifiedTimeInMs(lastModifiedTimeInMs);
        return this;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public StorageObject withVersion(long version) {
        setVersion(version);
        return this;
    }

    public void incrementVersion() {
        version++;
    }

    public Map<String, String> getMetadataProperties() {
        // Returns the live map, so a caller's changes alter this object directly.
        return metadataProperties;
    }

    public void addMetadataProperties(Map<String, String> properties) {
        // A null map is ignored. Keys already present are overwritten by the incoming values.
        if (properties != null) {
            metadataProperties.putAll(properties);
        }
    }

    public List<StorageObjectSnapshotId> getSnapshotIds() {
        return snapshotIds;
    }

    public Map<StorageObject, StorageObjectRelation> getChildren() {
        return children;
    }

    public void setChildren(Map<StorageObject, StorageObjectRelation> children) {
        // Keeps the given map itself rather than a copy, so later addChild calls write into the
        // caller's map. A null map makes addChild and toString throw NullPointerException.
        this.children = children;
    }

    public void addChild(StorageObject child, StorageObjectRelation relation) {
        // A child equal by id to an existing key replaces that key's relation. The first key
        // instance stays in the map.
        children.put(child, relation);
    }

    public boolean isPhysicalStorageObject() {
        return false;
    }

    /**
     * This object as a file or directory, or null for a logical object.
     */
    public FileStorageObject getPhysicalObject() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // The class is not compared, so a FileStorageObject and a logical object with the same id
        // are equal. A null id matches nothing.
        return o instanceof StorageObject && id != null && id.equals(((StorageObject) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the number of children, so it does not walk the tree.
        return getClass().getSimpleName() + "(id=" + id + ",name=" + name + ",type=" + type + ",state=" + state
                + ",ttl=" + timeToLiveInMs + ",children=" + children.size() + ")";
    }
}
