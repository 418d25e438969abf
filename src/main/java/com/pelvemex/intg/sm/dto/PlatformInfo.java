/*
 * Carries serial number, model name and an all-flash flag, all fixed at construction.
 */
package com.pelvemex.intg.sm.dto;

public class PlatformInfo {

    private final String serialNumber;
    private final String modelName;
    private final boolean allFlash;
    /**
     * This is the only mutable field. The constructor leaves it null until setFileSystemId is
     * called.
     */
    private String fileSystemId;

    public PlatformInfo(String serialNumber, String modelName, boolean allFlash) {
        this.serialNumber = serialNumber;
        this.modelName = modelName;
        this.allFlash = allFlash;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public boolean isAllFlash() {
        return allFlash;
    }

    public String getFileSystemId() {
        return fileSystemId;
    }

    public void setFileSystemId(String fileSystemId) {
        this.fileSystemId = fileSystemId;
    }
}
