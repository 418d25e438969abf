/*
 * Describes one host-side resource node for XML: its display name, id, type, path, flags, and
 * related host, datastore and folder names. Two enums classify nodes. The resource type pairs each
 * constant with a hypervisor destination and a display name, and the destination type carries its
 * own display name. Each enum's getType turns a string into a constant by matching either the
 * constant name or that display name, and throws IllegalArgumentException when nothing matches.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VirtualMachineHostResource extends PelvemexObject {

    @XmlEnum(String.class)
    public enum VirtualMachineHostResourceType {
        /**
         * Every constant is paired with VMWARE_DESTINATION, so getType succeeds only for that
         * hypervisor.
         */
        DATACENTER(HypervisorDestinationType.VMWARE_DESTINATION, "Datacenter"),
        TEMPLATE(HypervisorDestinationType.VMWARE_DESTINATION, "Template"),
        VIRTUAL_APP(HypervisorDestinationType.VMWARE_DESTINATION, "VirtualApp"),
        DATASTORE(HypervisorDestinationType.VMWARE_DESTINATION, "Datastore"),
        RESOURCE_POOL(HypervisorDestinationType.VMWARE_DESTINATION, "ResourcePool"),
        COMPUTE_RESOURCE(HypervisorDestinationType.VMWARE_DESTINATION, "ComputeResource"),
        CLUSTER_COMPUTE_RESOURCE(HypervisorDestinationType.VMWARE_DESTINATION, "ClusterComputeResource"),
        VIRTUAL_MACHINE(HypervisorDestinationType.VMWARE_DESTINATION, "VirtualMachine"),
        FOLDER(HypervisorDestinationType.VMWARE_DESTINATION, "Folder"),
        CLUSTER(HypervisorDestinationType.VMWARE_DESTINATION, "Cluster"),
        HOST(HypervisorDestinationType.VMWARE_DESTINATION, "Host"),
        OTHER(HypervisorDestinationType.VMWARE_DESTINATION, "Other");

        private String typeName;
        private HypervisorDestinationType hypervisor;

        private VirtualMachineHostResourceType(HypervisorDestinationType hypervisorType, String typeName) {
            this.typeName = typeName;
            this.hypervisor = hypervisorType;
        }

        /**
         * Scans constants in declaration order and returns the first whose name() or typeName
         * equals name and whose hypervisor matches hypervisorName the same way. For example,
         * getType("ResourcePool", "VMWare") and getType("RESOURCE_POOL", "VMWARE_DESTINATION")
         * both return RESOURCE_POOL. Matching is case-sensitive, and both arguments must be
         * non-null because equals is called on them.
         */
        public static VirtualMachineHostResourceType getType(String name, String hypervisorName) {
            VirtualMachineHostResourceType[] types = VirtualMachineHostResourceType.values();
            for (VirtualMachineHostResourceType type : types) {
                if ((name.equals(type.name()) || name.equals(type.typeName))
                        && (hypervisorName.equals(type.hypervisor.name())
                                || hypervisorName.equals(type.hypervisor.typeName))) {
                    return type;
                }
            }
            // Also thrown when name matches but hypervisorName does not; the message quotes only
            // name.
            throw new IllegalArgumentException("Entity node type '" + name + "' does not match existing type values.");
        }
    };

    @XmlEnum(String.class)
    public enum HypervisorDestinationType {
        VMWARE_DESTINATION("VMWare");

        private String typeName;

        private HypervisorDestinationType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * Same lookup with one argument: getType("VMWare") and getType("VMWARE_DESTINATION") both
         * return VMWARE_DESTINATION, while "vmware" throws because matching is case-sensitive.
         */
        public static HypervisorDestinationType getType(String name) {
            HypervisorDestinationType[] types = HypervisorDestinationType.values();
            for (HypervisorDestinationType type : types) {
                if (name.equals(type.name()) || name.equals(type.typeName)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Entity node type '" + name + "' does not match existing type values.");
        }
    };

    private String displayName;
    private String id;
    /**
     * Written to XML as the constant name, such as RESOURCE_POOL, not the typeName text that
     * getType also accepts.
     */
    private VirtualMachineHostResourceType type;
    private String path;
    /**
     * The primitive flags read false when unset or when the XML leaves them out.
     */
    private boolean isOfTemplate;
    private boolean isPreferred;
    private String hostname;
    private String datastoreName;
    private String folderId;
    private boolean isStandalone;

    @XmlAttribute
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @XmlAttribute
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute
    public VirtualMachineHostResourceType getType() {
        return type;
    }

    public void setType(VirtualMachineHostResourceType destinationType) {
        this.type = destinationType;
    }

    @XmlAttribute
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The getter is named getIsOfTemplate, so the bean property and its attribute are isOfTemplate
     * rather than ofTemplate; the other Is getters follow the same pattern.
     */
    @XmlAttribute
    public boolean getIsOfTemplate() {
        return isOfTemplate;
    }

    public void setIsOfTemplate(boolean isOfTemplate) {
        this.isOfTemplate = isOfTemplate;
    }

    @XmlAttribute
    public boolean getIsPreferred() {
        return isPreferred;
    }

    public void setIsPreferred(boolean isPreferred) {
        this.isPreferred = isPreferred;
    }

    @XmlAttribute
    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @XmlAttribute
    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    @XmlAttribute
    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    @XmlAttribute
    public boolean getIsStandalone() {
        return isStandalone;
    }

    public void setIsStandalone(boolean isStandalone) {
        this.isStandalone = isStandalone;
    }
}
