/*
 * Bundles the display attributes of an instance: path, template and power state, CPU and memory
 * figures, snapshot and ownership flags, manager and host names, and a list of storage containers.
 * Every scalar is an XML attribute, while the containers become repeated child elements, each with
 * its own id and name attributes.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.generic;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains attributes of an instance suited for display in a UI.
 *
 */
@XmlRootElement
@SuppressWarnings("serial")
public class InstanceDisplayAttributes extends PelvemexObject {

    /**
     * Static, so JAXB can create it without an enclosing instance. It does not extend
     * PelvemexObject, unlike the outer class.
     */
    @XmlRootElement
    public static class StorageContainer {
        /**
         * The id and name become attributes of each container element and are omitted when null.
         */
        private String id;
        private String name;

        @XmlAttribute
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @XmlAttribute
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // Util.toString gives the string form, as in the outer class.
            return Util.toString(this);
        }
    }

    private String path;
    /**
     * Primitive booleans default to false, so an unset flag is still written as "false", unlike
     * numCpu and memoryProvisionedMB, which are left out when null.
     */
    private boolean template;
    private boolean poweredOn;
    private Integer numCpu;
    private Integer memoryProvisionedMB;
    private boolean hasExternalSnapshots;
    private String managerDisplayName;
    private String hostname;
    private boolean isOwnerOfBaseExtents;
    private List<StorageContainer> storageContainers;

    @XmlAttribute
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * JAXB takes the property name from the getter, so getTemplate yields the attribute "template"
     * and getIsOwnerOfBaseExtents yields "isOwnerOfBaseExtents".
     */
    @XmlAttribute
    public boolean getTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    @XmlAttribute
    public boolean getPoweredOn() {
        return poweredOn;
    }

    public void setPoweredOn(boolean poweredOn) {
        this.poweredOn = poweredOn;
    }

    @XmlAttribute
    public Integer getNumCpu() {
        return numCpu;
    }

    public void setNumCpu(Integer numCpu) {
        this.numCpu = numCpu;
    }

    @XmlAttribute
    public Integer getMemoryProvisionedMB() {
        return memoryProvisionedMB;
    }

    public void setMemoryProvisionedMB(Integer memoryProvisionedMB) {
        this.memoryProvisionedMB = memoryProvisionedMB;
    }

    @XmlAttribute
    public boolean getHasExternalSnapshots() {
        return hasExternalSnapshots;
    }

    public void setHasExternalSnapshots(boolean hasExternalSnapshots) {
        this.hasExternalSnapshots = hasExternalSnapshots;
    }

    @XmlAttribute
    public String getManagerDisplayName() {
        return managerDisplayName;
    }

    public void setManagerDisplayName(String managerDisplayName) {
        this.managerDisplayName = managerDisplayName;
    }

    @XmlAttribute
    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @XmlAttribute
    public boolean getIsOwnerOfBaseExtents() {
        return isOwnerOfBaseExtents;
    }

    public void setIsOwnerOfBaseExtents(boolean isOwnerOfBaseExtents) {
        this.isOwnerOfBaseExtents = isOwnerOfBaseExtents;
    }

    /**
     * Each list item becomes one storageContainers element in list order, and a null list writes
     * no elements.
     */
    @XmlElement
    public List<StorageContainer> getStorageContainers() {
        return storageContainers;
    }

    public void setStorageContainers(List<StorageContainer> storageContainers) {
        this.storageContainers = storageContainers;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
