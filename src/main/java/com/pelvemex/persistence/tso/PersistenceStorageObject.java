/*
 * Flattens a StorageObject into plain fields and rebuilds it. The constructor copies the object's
 * scalar fields and rebuilds each snapshot id as a StorageObjectSnapshotData. It copies the file
 * fields only when getPhysicalObject() returns non-null, and in that case it also sets physical to
 * true. toStorageObject() uses that flag to choose between a FileStorageObject and a plain
 * StorageObject, then restores the common fields on either one.
 */
package com.pelvemex.persistence.tso;

import com.pelvemex.oms.ProvisioningTypeEnum;
import com.pelvemex.oms.job.snapshot.StorageObjectSnapshotData;
import com.pelvemex.oms.job.snapshot.StorageObjectSnapshotId;
import com.pelvemex.tso.FileStorageObject;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The stored (json) form of a storage object, without its children: a row of the storage_object
 * table and a value of the key-value store. The file fields are set for file storage objects only.
 */
public class PersistenceStorageObject {

    private String id;
    private String name;
    private String type;
    private State state;
    private long timeToLiveInMs;
    private long creationTimeInMs;
    private long lastModifiedTimeInMs;
    private long version;
    private Map<String, String> metadataProperties;
    private List<StorageObjectSnapshotData> snapshotIds;
    private boolean physical;
    private boolean directory;
    private String path;
    private String containerPath;
    private String relativePath;
    private boolean existsInFs;
    private long sizeInBytes;
    private ProvisioningTypeEnum provisioningType;

    public PersistenceStorageObject(StorageObject obj) {
        id = obj.getId();
        name = obj.getName();
        type = obj.getType();
        state = obj.getState();
        timeToLiveInMs = obj.getTimeToLiveInMs();
        creationTimeInMs = obj.getCreationTimeInMs();
        lastModifiedTimeInMs = obj.getLastModifiedTimeInMs();
        version = obj.getVersion();
        metadataProperties = obj.getMetadataProperties();
        snapshotIds = new ArrayList<>();
        // Each id keeps its UUID and number whatever its implementation; equality is unaffected,
        // since StorageObjectSnapshotData.equals compares by value with any
        // StorageObjectSnapshotId.
        for (StorageObjectSnapshotId snapshotId : obj.getSnapshotIds()) {
            snapshotIds.add(new StorageObjectSnapshotData(snapshotId.getCreatorFilesystemUUID(),
                    snapshotId.getCreatorSnapshotId()));
        }
        FileStorageObject file = obj.getPhysicalObject();
        // Without a physical object, physical stays false and the file fields keep their Java
        // defaults of false, null and 0.
        if (file != null) {
            physical = true;
            directory = file.isDirectory();
            path = file.getPath();
            containerPath = file.getContainerPath();
            relativePath = file.getRelativePath();
            existsInFs = file.isExistsInFs();
            sizeInBytes = file.getSizeInBytes();
            provisioningType = file.getProvisioningType();
        }
    }

    public String getId() {
        return id;
    }

    public long getLastModifiedTimeInMs() {
        return lastModifiedTimeInMs;
    }

    /**
     * The storage object this record holds, with no children.
     */
    public StorageObject toStorageObject() {
        StorageObject obj;
        // The file branch builds from name, directory flag and path and does not apply type; the
        // other branch builds from type and then sets the name.
        if (physical) {
            FileStorageObject file = new FileStorageObject(name, directory, path).withContainerPath(containerPath)
                    .withRelativePath(relativePath).withExistsInFs(existsInFs).withSize(sizeInBytes);
            file.setProvisioningType(provisioningType);
            obj = file;
        } else {
            obj = new StorageObject(type);
            obj.setName(name);
        }
        obj.setId(id);
        obj.setState(state);
        obj.setTimeToLiveInMs(timeToLiveInMs);
        obj.setCreationTimeInMs(creationTimeInMs);
        obj.setLastModifiedTimeInMs(lastModifiedTimeInMs);
        obj.setVersion(version);
        obj.addMetadataProperties(metadataProperties);
        // The constructor always sets a list; this check covers a record whose snapshotIds field
        // is null for any other reason.
        if (snapshotIds != null) {
            obj.getSnapshotIds().addAll(snapshotIds);
        }
        return obj;
    }
}
