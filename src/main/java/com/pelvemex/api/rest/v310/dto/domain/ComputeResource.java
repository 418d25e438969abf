/*
 * Describes a compute object of the kinds named by the nested enum (host, cluster, compute
 * resource, resource pool, folder) as a ManagedEntity. JAXB writes nearly all of it as XML
 * attributes, and only the stats go into a child element. The nested enum maps the strings Host,
 * ClusterComputeResource and the rest onto constants through a case-insensitive lookup. Both type
 * and parentType use that enum, so the parent's kind is stored next to parentId. Boxed numeric
 * fields stay null until set, while stat starts as an empty Stats.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.ComputeResourceStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
@Undocumented
public class ComputeResource extends ManagedEntity {

    @XmlEnum(String.class)
    public enum ComputeResourceType {
        HOST("Host"),
        CLUSTER_COMPUTE_RESOURCE("ClusterComputeResource"),
        COMPUTE_RESOURCE("ComputeResource"),
        RESOURCE_POOL("ResourcePool"),
        FOLDER("Folder");

        private String typeName;

        ComputeResourceType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * Returns the constant whose typeName equals the argument, ignoring case; for example,
         * "resourcepool" gives RESOURCE_POOL. A constant name such as "RESOURCE_POOL" matches
         * nothing and gives null. Only "HOST" and "FOLDER" work either way, because those names
         * equal their typeName apart from case.
         */
        public static ComputeResourceType getType(String typeName) {
            // Null, empty and whitespace-only names skip the search, so they return null instead
            // of throwing.
            if (StringUtils.isNotBlank(typeName)) {
                ComputeResourceType[] types = values();
                for (ComputeResourceType type : types) {
                    if (type.typeName.equalsIgnoreCase(typeName)) {
                        return type;
                    }
                }
            }
            // Blank input and unknown names both end here, so callers must check for null before
            // using the result.
            return null;
        }
    }

    private String id;
    private String name;
    private String path;
    private ComputeResourceType type;
    private String hypervisorManagerUuid;
    private HypervisorType hypervisorType;
    private String hypervisorManagerDisplayName;
    private List<String> mountDatastores;
    private String parentId;
    private ComputeResourceType parentType;
    /**
     * A primitive, so it reads false until set and is always written as an attribute. The boxed
     * fields below are left out of the XML while they are null.
     */
    private boolean standAloneHost;
    private String hypervisorVersion;
    private String hardwareModel;
    private String hardwareVendor;
    private Long memoryProvisionedMiB;
    private Long memoryReservedMiB;
    private Integer cpuProvisionedMHz;
    private Integer numCpuCores;
    private Integer numLogicalProcessors;
    /**
     * Non-null from construction, but setStat can replace it with any value, including null.
     */
    private Stats<ComputeResourceStat> stat = new Stats<>();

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

    @XmlAttribute
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @XmlAttribute
    public ComputeResourceType getType() {
        return type;
    }

    public void setType(ComputeResourceType type) {
        this.type = type;
    }

    @XmlAttribute
    public String getHypervisorManagerUuid() {
        return hypervisorManagerUuid;
    }

    public void setHypervisorManagerUuid(String hypervisorManagerUuid) {
        this.hypervisorManagerUuid = hypervisorManagerUuid;
    }

    @XmlAttribute
    public HypervisorType getHypervisorType() {
        return hypervisorType;
    }

    public void setHypervisorType(HypervisorType hypervisorType) {
        this.hypervisorType = hypervisorType;
    }

    @XmlAttribute
    public String getHypervisorManagerDisplayName() {
        return hypervisorManagerDisplayName;
    }

    public void setHypervisorManagerDisplayName(String hypervisorManagerDisplayName) {
        this.hypervisorManagerDisplayName = hypervisorManagerDisplayName;
    }

    @XmlAttribute
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @XmlAttribute
    public ComputeResourceType getParentType() {
        return parentType;
    }

    public void setParentType(ComputeResourceType parentType) {
        this.parentType = parentType;
    }

    @XmlAttribute
    public boolean isStandAloneHost() {
        return standAloneHost;
    }

    public void setStandAloneHost(boolean standAloneHost) {
        this.standAloneHost = standAloneHost;
    }

    @XmlAttribute
    public String getHypervisorVersion() {
        return hypervisorVersion;
    }

    public void setHypervisorVersion(String version) {
        hypervisorVersion = version;
    }

    @XmlAttribute
    public String getHardwareModel() {
        return hardwareModel;
    }

    public void setHardwareModel(String hardwareModel) {
        this.hardwareModel = hardwareModel;
    }

    @XmlAttribute
    public String getHardwareVendor() {
        return hardwareVendor;
    }

    public void setHardwareVendor(String hardwareVendor) {
        this.hardwareVendor = hardwareVendor;
    }

    @XmlAttribute
    public Long getMemoryProvisionedMiB() {
        return memoryProvisionedMiB;
    }

    public void setMemoryProvisionedMiB(Long memoryProvisionedMB) {
        this.memoryProvisionedMiB = memoryProvisionedMB;
    }

    @XmlAttribute
    public Long getMemoryReservedMiB() {
        return memoryReservedMiB;
    }

    public void setMemoryReservedMiB(Long memoryReservedMB) {
        this.memoryReservedMiB = memoryReservedMB;
    }

    @XmlAttribute
    public Integer getCpuProvisionedMHz() {
        return cpuProvisionedMHz;
    }

    public void setCpuProvisionedMHz(Integer cpuProvisionedMHz) {
        this.cpuProvisionedMHz = cpuProvisionedMHz;
    }

    @XmlAttribute
    public Integer getNumCpuCores() {
        return numCpuCores;
    }

    public void setNumCpuCores(Integer numCpuCores) {
        this.numCpuCores = numCpuCores;
    }

    @XmlAttribute
    public Integer getNumLogicalProcessors() {
        return numLogicalProcessors;
    }

    public void setNumLogicalProcessors(Integer numLogicalProcessors) {
        this.numLogicalProcessors = numLogicalProcessors;
    }

    @XmlElement
    public Stats<ComputeResourceStat> getStat() {
        return stat;
    }

    public void setStat(Stats<ComputeResourceStat> stat) {
        this.stat = stat;
    }

    /**
     * JAXB writes a List on an attribute as a single whitespace-separated value. A datastore name
     * containing a space would therefore come back as two entries when read.
     */
    @XmlAttribute
    public List<String> getMountDatastores() {
        return mountDatastores;
    }

    public void setMountDatastores(List<String> mountDatastores) {
        this.mountDatastores = mountDatastores;
    }
}
