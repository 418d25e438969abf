/*
 * Persisted record for one active enclosure, storing its enclosure ID, serial number, model name
 * and drive type. The logical ID and update time come from the inherited Updatable fields id and
 * updateTime. The XStream alias sets the element name used when XStream serializes the record. The
 * public no-argument constructor lets a record be created empty and then filled through the
 * setters, as the adapter does.
 */
package com.pelvemex.platform.shelf.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.shelf.model.ShelfConfigType;

@XStreamAlias("PersistedActiveEnclosure")
public class PersistedActiveEnclosure extends Updatable {
    private static final long serialVersionUID = -4270447664983608110L;

    private String enclosureId;
    private String serialNumber;
    private String modelName;
    private ShelfConfigType type;

    public PersistedActiveEnclosure() {
    }

    /**
     * @return the enclosureId
     */
    public String getEnclosureId() {
        return enclosureId;
    }

    /**
     * @param enclosureId the enclosureId to set
     */
    public void setEnclosureId(String enclosureId) {
        this.enclosureId = enclosureId;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param serialNumber the serialNumber to set
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return the modelName
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * @param modelName the modelName to set
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public ShelfConfigType getType() {
        return type;
    }

    public void setType(ShelfConfigType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Starts with the parent's toString, then repeats the inherited id and updateTime in the
        // bracketed field list.
        return super.toString() + "PersistedActiveEnclosure " + "[enclosureId=" + enclosureId + ", serialNumber="
                + serialNumber + ", modelName=" + modelName + ", type=" + type + ", id=" + id + ", updateTime="
                + updateTime + "]";
    }
}
