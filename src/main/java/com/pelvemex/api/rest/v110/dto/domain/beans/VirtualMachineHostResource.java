package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The information for a VM Destination management resource.
 */
@XmlRootElement
public class VirtualMachineHostResource extends PelvemexObject {

    /**
     * VirtualMachineHostResourceType: Enumeration for management resource types. Note that we only have VMWARE_DESTINATION as the Hypervisor type for now.
     */
    @XmlEnum(String.class)
    public enum VirtualMachineHostResourceType {
        /**
         * Every constant currently maps to VMWARE_DESTINATION. The second argument is the display
         * name that getType also accepts.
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

        /**
         * typeName holds the display form and hypervisor the owning platform; both are fixed for
         * each constant.
         */
        VirtualMachineHostResourceType(HypervisorDestinationType hypervisorType, String typeName) {
            this.typeName = typeName;
            hypervisor = hypervisorType;
        }

        /**
         * Linear scan that returns the first constant whose constant name or display name equals
         * name, and whose hypervisor matches by constant name or display name. Comparisons are
         * case-sensitive. For example, ("ResourcePool", "VMWare") and ("RESOURCE_POOL",
         * "VMWARE_DESTINATION") both give RESOURCE_POOL.
         */
        public static VirtualMachineHostResourceType getType(String name, String hypervisorName) {
            VirtualMachineHostResourceType[] types = VirtualMachineHostResourceType.values();
            for (VirtualMachineHostResourceType type : types) {
                // A null name or hypervisorName throws NullPointerException here, because equals
                // is called on them.
                if ((name.equals(type.name()) || name.equals(type.typeName))
                        && (hypervisorName.equals(type.hypervisor.name()) || hypervisorName
                                .equals(type.hypervisor.typeName)))
                    return type;
            }
            // A known name paired with an unmatched hypervisor also ends up here, yet the message
            // reports only the node type.
            throw new IllegalArgumentException("Entity node type '" + name + "' does not match existing type values.");
        }
    }

    /**
     * Serialized by constant name. The VMWare display text is only an alternative form that
     * getType accepts.
     */
    @XmlEnum(String.class)
    public enum HypervisorDestinationType {
        VMWARE_DESTINATION("VMWare");

        private String typeName;

        HypervisorDestinationType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * Matches the constant name or the display name exactly, case-sensitive. A null name
         * throws NullPointerException, and no match throws IllegalArgumentException.
         */
        public static HypervisorDestinationType getType(String name) {
            HypervisorDestinationType[] types = HypervisorDestinationType.values();
            for (HypervisorDestinationType type : types) {
                if (name.equals(type.name()) || name.equals(type.typeName))
                    return type;
            }
            throw new IllegalArgumentException("Entity node type '" + name + "' does not match existing type values.");
        }
    }

    /**
     * The display name used for UI
     */
    private String displayName;

    /**
     * moid of the service node.
     */
    private String id;

    /**
     * VirtualMachineHostResourceType: Enumeration for management resource types.
     */
    private VirtualMachineHostResourceType type;

    /**
     * Path from this node to the root node.
     */
    private String path;

    /**
     * whether this entity is template or not.
     */
    private boolean isOfTemplate;

    /**
     * whether this entity is preferred destination or not for a datastore
     */
    private boolean isPreferred;

    /**
     * Hostname of entity node.
     */
    private String hostname;

    /**
     * Datastore name for a entity node.
     */
    private String datastoreName;

    /**
     * moid of the folder in which involved.
     */
    private String folderId;

    /**
     * whether this destination is standalone or not.
     */
    private boolean isStandalone;

    /**
     * @return Name displayed on the UI for the host resource.
     */
    @XmlAttribute
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Setter.
     *
     * @param displayName Name to display on the UI for the host resource.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return Id of the host resource.
     */
    @XmlAttribute
    public String getId() {
        // Id and folderId are kept as opaque strings; no format is enforced.
        return this.id;
    }

    /**
     * Setter.
     *
     * @param id Id of the host resource.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return Type of the host resource.
     */
    @XmlAttribute
    public VirtualMachineHostResourceType getType() {
        // Serialized by the enum constant name, for example RESOURCE_POOL, not by its display
        // name.
        return this.type;
    }

    /**
     * Setter.
     *
     * @param destinationType Type of the host resource.
     */
    public void setType(VirtualMachineHostResourceType destinationType) {
        // A null type is accepted and stored.
        this.type = destinationType;
    }

    /**
     * @return Path of the host resource.
     */
    @XmlAttribute
    public String getPath() {
        return this.path;
    }

    /**
     * Setter.
     *
     * @param path Path of the host resource.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return true if VM destination is is template otherwise false.
     */
    @XmlAttribute
    public boolean getIsOfTemplate() {
        // The getter is named getIsOfTemplate so the attribute is isOfTemplate. It is false when
        // never set.
        return isOfTemplate;
    }

    /**
     * Setter.
     *
     * @param isOfTemplate true if VM destination is is template otherwise false.
     */
    public void setIsOfTemplate(boolean isOfTemplate) {
        this.isOfTemplate = isOfTemplate;
    }

    /**
     * @return True if VM destination is preferred otherwise false.
     */
    @XmlAttribute
    public boolean getIsPreferred() {
        // Primitive boolean, so an unset value is reported as false.
        return isPreferred;
    }

    /**
     * Setter.
     *
     * @param isPreferred True if VM destination is preferred otherwise false.
     */
    public void setIsPreferred(boolean isPreferred) {
        this.isPreferred = isPreferred;
    }

    /**
     * @return Host name of the host resource.
     */
    @XmlAttribute
    public String getHostname() {
        return hostname;
    }

    /**
     * Setter.
     *
     * @param hostname Host name of the host resource.
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * @return Datastore name of the host resource.
     */
    @XmlAttribute
    public String getDatastoreName() {
        return datastoreName;
    }

    /**
     * Setter.
     *
     * @param datastoreName Datastore name of the host resource.
     */
    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    /**
     * @return folderId of the host resource.
     */
    @XmlAttribute
    public String getFolderId() {
        return folderId;
    }

    /**
     * Setter.
     *
     * @param folderId Folder ID of the host resource.
     */
    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * @return IsStandAlone of the host resource.
     */
    @XmlAttribute
    public boolean getIsStandalone() {
        // False unless set. The getIsStandalone name yields the isStandalone attribute.
        return isStandalone;
    }

    /**
     * @param isStandalone Flag to indicate whether or not the host resource is standalone.
     */
    public void setIsStandalone(boolean isStandalone) {
        this.isStandalone = isStandalone;
    }
}
