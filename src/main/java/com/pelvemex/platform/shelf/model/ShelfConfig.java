/*
 * Holds one shelf's identity (logical ID, enclosure ID, serial number, model name and drive type)
 * plus an activated flag, all set at construction. The flag is the only field that can change
 * afterwards, through setActivated.
 */
package com.pelvemex.platform.shelf.model;

public class ShelfConfig {

    private String logicalId;

    private String enclosureId;

    private String serialNumber;

    private String modelName;

    private ShelfConfigType type;

    /**
     * Models built from persisted records by the adapter always carry true here, and the flag is
     * not copied back into a persisted record.
     */
    private boolean activated;

    public ShelfConfig(String logicalId, String enclosureId, String serialNumber, String modelName,
            ShelfConfigType type, boolean activated) {
        super();
        this.logicalId = logicalId;
        this.enclosureId = enclosureId;
        this.serialNumber = serialNumber;
        this.modelName = modelName;
        this.type = type;
        this.activated = activated;
    }

    public String getLogicalId() {
        return logicalId;
    }

    public String getEnclosureId() {
        return enclosureId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public ShelfConfigType getType() {
        return type;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

}
