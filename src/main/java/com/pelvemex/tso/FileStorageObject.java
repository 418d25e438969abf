/*
 * Describes one file or directory as a storage object of type "file". It adds a path, the
 * container and relative parts of a path, a flag for whether the object exists in the file system,
 * a size and a provisioning type to the base object. The with* methods return this same instance,
 * so a caller can finish building an object in one chained expression after the constructor.
 * Identity, equality, state and children all come from StorageObject.
 */
package com.pelvemex.tso;

import com.pelvemex.oms.ProvisioningTypeEnum;

/**
 * A file or directory in the file system, at path (container path plus relative path).
 */
public class FileStorageObject extends StorageObject {
    private static final long serialVersionUID = 1L;

    public static final String TYPE = "file";

    private boolean directory;
    private String path;
    private String containerPath;
    private String relativePath;
    private boolean existsInFs;
    private long sizeInBytes;
    /**
     * Starts as THIN and changes only through setProvisioningType.
     */
    private ProvisioningTypeEnum provisioningType = ProvisioningTypeEnum.THIN;

    /**
     * A null name keeps the name StorageObject already set from the random id, so an unnamed file
     * is named by its UUID.
     */
    public FileStorageObject(String name, boolean directory, String path) {
        super(TYPE);
        if (name != null) {
            this.name = name;
        }
        this.directory = directory;
        this.path = path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getContainerPath() {
        return containerPath;
    }

    /**
     * path, containerPath and relativePath are stored separately, so setting one leaves the other
     * two as they were.
     */
    public FileStorageObject withContainerPath(String containerPath) {
        this.containerPath = containerPath;
        return this;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public FileStorageObject withRelativePath(String relativePath) {
        this.relativePath = relativePath;
        return this;
    }

    public boolean isExistsInFs() {
        return existsInFs;
    }

    public void setExistsInFs(boolean existsInFs) {
        this.existsInFs = existsInFs;
    }

    public FileStorageObject withExistsInFs(boolean existsInFs) {
        setExistsInFs(existsInFs);
        return this;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public FileStorageObject withSize(long sizeInBytes) {
        setSizeInBytes(sizeInBytes);
        return this;
    }

    public ProvisioningTypeEnum getProvisioningType() {
        return provisioningType;
    }

    public void setProvisioningType(ProvisioningTypeEnum provisioningType) {
        this.provisioningType = provisioningType;
    }

    @Override
    public boolean isPhysicalStorageObject() {
        return true;
    }

    @Override
    public FileStorageObject getPhysicalObject() {
        return this;
    }

    @Override
    public String toString() {
        return super.toString() + "[path=" + path + ",directory=" + directory + ",existsInFs=" + existsInFs
                + ",size=" + sizeInBytes + "]";
    }
}
