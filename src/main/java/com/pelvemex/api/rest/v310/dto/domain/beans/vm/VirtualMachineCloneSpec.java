/*
 * Describes a request to clone or revert a virtual machine from a snapshot, bound to XML through
 * JAXB annotations on its getters. The top level names the source VM and snapshot, the snapshot
 * consistency and a count. It also holds optional nested blocks: remoteCopyInfo, restoreInfo, one
 * target block each for vmware, rhev and hyperv, and a generic one. Nested blocks become child
 * elements, and most of their string values become attributes of those elements. Every member is a
 * plain field behind a getter and setter with no checks, so any mix of set, unset and null values
 * can be built or received.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The nested classes carry no root annotation, so in XML they only appear as child elements of
 * this object.
 */
@XmlRootElement
public class VirtualMachineCloneSpec extends PelvemexObject {

    /**
     * Says where an exported snapshot is sent: the replication path to follow and a directory
     * name, both written as attributes of the remoteCopyInfo element.
     */
    public static class RemoteCopyInfo extends PelvemexObject {

        /**
         * Null unless set or read from the replicationPathId attribute; no format check happens
         * here.
         */
        private String replicationPathId;
        private String directoryName;

        @XmlAttribute
        public String getReplicationPathId() {
            return replicationPathId;
        }

        /**
         * @param replicationPathId
         *            the ID of the replication path along which the exported
         *            snapshot is to be sent remotely
         */
        public void setReplicationPathId(String replicationPathId) {
            this.replicationPathId = replicationPathId;
        }

        @XmlAttribute
        public String getDirectoryName() {
            return directoryName;
        }

        public void setDirectoryName(String directoryName) {
            this.directoryName = directoryName;
        }

        /**
         * Prints directoryName before replicationPathId, the reverse of declaration order; unset
         * fields print as the text null.
         */
        @Override
        public String toString() {
            return "RemoteCopyInfo [directoryName=" + directoryName + ", replicationPathId=" + replicationPathId + "]";
        }
    }

    /**
     * Restore options for the restoreInfo element: the retainPelvemexUuid flag and a directory
     * name.
     */
    public static class RestoreInfo extends PelvemexObject {

        /**
         * Primitive boolean, so it reads false when never set or when the input leaves it out.
         */
        private boolean retainPelvemexUuid;
        private String directoryName;

        /**
         * Unlike getDirectoryName, this getter has no XmlAttribute annotation.
         */
        public boolean isRetainPelvemexUuid() {
            return retainPelvemexUuid;
        }

        public void setRetainPelvemexUuid(boolean retainPelvemexUuid) {
            this.retainPelvemexUuid = retainPelvemexUuid;
        }

        @XmlAttribute
        public String getDirectoryName() {
            return directoryName;
        }

        public void setDirectoryName(String directoryName) {
            this.directoryName = directoryName;
        }

        /**
         * Unset directoryName prints as null and the flag prints as true or false.
         */
        @Override
        public String toString() {
            return "RestoreInfo [directoryName=" + directoryName + ", retainPelvemexUuid=" + retainPelvemexUuid + "]";
        }
    }

    /**
     * Target block held in the vmware element; each of its six strings is an attribute and may be
     * null, since nothing here requires any of them.
     */
    public static class VMwareCloneInfo extends PelvemexObject {

        /** VCenter host */
        private String vCenterName;
        /** Datastore on the host. */
        private String datastoreName;
        /** Name of the clone VM to be created on the host. */
        private String cloneVmName;
        /** ID on the host of the folder containing the source */
        private String folderMoref;
        /** ID on the host of the cluster or host (ESXi) in which the clone will be placed */
        private String hostClusterMoref;
        /**
         * Preferred (hypervisor-specific) script to customize the clone VM that was created.
         */
        private String customizationScript;

        /**
         * The script is kept as an opaque string and passed along unchanged; nothing here checks
         * its content.
         */
        @XmlAttribute
        public String getCustomizationScript() {
            return customizationScript;
        }

        /**
         * @param customizationScript
         *            to set.
         */
        public void setCustomizationScript(String customizationScript) {
            this.customizationScript = customizationScript;
        }

        @XmlAttribute
        public String getvCenterName() {
            return vCenterName;
        }

        public void setvCenterName(String vCenterName) {
            this.vCenterName = vCenterName;
        }

        @XmlAttribute
        public String getDatastoreName() {
            return datastoreName;
        }

        public void setDatastoreName(String datastoreName) {
            this.datastoreName = datastoreName;
        }

        @XmlAttribute
        public String getCloneVmName() {
            return cloneVmName;
        }

        public void setCloneVmName(String cloneVmName) {
            this.cloneVmName = cloneVmName;
        }

        @XmlAttribute
        public String getFolderMoref() {
            return folderMoref;
        }

        public void setFolderMoref(String folderMoref) {
            this.folderMoref = folderMoref;
        }

        @XmlAttribute
        public String getHostClusterMoref() {
            return hostClusterMoref;
        }

        public void setHostClusterMoref(String hostClusterMoref) {
            this.hostClusterMoref = hostClusterMoref;
        }

        /**
         * Fields print in alphabetical order of their names rather than declaration order, e.g.
         * cloneVmName first and vCenterName last.
         */
        @Override
        public String toString() {
            return "VMwareCloneInfo [cloneVmName=" + cloneVmName + ", customizationScript=" + customizationScript
                    + ", datastoreName=" + datastoreName + ", folderMoref=" + folderMoref + ", hostClusterMoref="
                    + hostClusterMoref + ", vCenterName=" + vCenterName + "]";
        }
    }

    /**
     * Target block held in the rhev element, with manager name, storage domain, cluster ID and
     * clone name each as an attribute.
     */
    public static class RhevCloneInfo extends PelvemexObject {

        /** The RHEVM to clone to */
        private String rhevmName;
        /** The storage domain in the RHEVM to place the clone VM */
        private String storageDomainName;
        /** The cluster in which to place the clone VM */
        private String clusterId;
        /** The name of the clone VM to create */
        private String cloneVmName;

        @XmlAttribute
        public String getRhevmName() {
            return rhevmName;
        }

        public void setRhevmName(String rhevmName) {
            this.rhevmName = rhevmName;
        }

        @XmlAttribute
        public String getStorageDomainName() {
            return storageDomainName;
        }

        public void setStorageDomainName(String storageDomainName) {
            this.storageDomainName = storageDomainName;
        }

        @XmlAttribute
        public String getClusterId() {
            return clusterId;
        }

        public void setClusterId(String clusterId) {
            this.clusterId = clusterId;
        }

        @XmlAttribute
        public String getCloneVmName() {
            return cloneVmName;
        }

        public void setCloneVmName(String cloneVmName) {
            this.cloneVmName = cloneVmName;
        }

        /**
         * Also prints fields alphabetically: cloneVmName, clusterId, rhevmName, storageDomainName.
         */
        @Override
        public String toString() {
            return "RhevCloneInfo [cloneVmName=" + cloneVmName + ", clusterId=" + clusterId + ", rhevmName="
                    + rhevmName + ", storageDomainName=" + storageDomainName + "]";
        }
    }

    /**
     * Target block held in the hyperv element; its three strings are attributes and none is
     * required by this class.
     */
    public static class HyperVCloneInfo extends PelvemexObject {

        /** The HyperVManager to clone to */
        private String hyperVName;
        /** The file share in the HyperVManager to place the clone VM */
        private String fileShare;
        /** The name of the clone VM to create */
        private String cloneVmName;

        /** HyperVManager */
        @XmlAttribute
        public String getHyperVName() {
            return hyperVName;
        }

        public void setHyperVName(String hyperVName) {
            this.hyperVName = hyperVName;
        }

        /** file share */
        @XmlAttribute
        public String getFileShare() {
            return fileShare;
        }

        public void setFileShare(String fileShare) {
            this.fileShare = fileShare;
        }

        @XmlAttribute
        public String getCloneVmName() {
            return cloneVmName;
        }

        public void setCloneVmName(String cloneVmName) {
            this.cloneVmName = cloneVmName;
        }

        /**
         * Prints cloneVmName, then hyperVName, then fileShare, which is not declaration order.
         */
        @Override
        public String toString() {
            return "HyperVCloneInfo [cloneVmName=" + cloneVmName + ", hyperVName=" + hyperVName + ", fileShare="
                    + fileShare + "]";
        }
    }

    /**
     * Target block held in the generic element; all five values are attributes, and two of them
     * also carry the TgcOnly marker on their getters.
     */
    public static class GenericCloneInfo extends PelvemexObject {

        /** Destination of generic clone */
        private String fileShare;
        /** The name of the clone VM to create */
        private String cloneVmName;
        /** Customized clone spec */
        private String cloneSpec;
        /** Source vm pelvemex UUID for replication */
        private String sourceVMstorePelvemexUuid;
        /** Dest object manager UUID for replication */
        private String destObjectManagerUuid;

        @XmlAttribute
        public String getFileShare() {
            return fileShare;
        }

        public void setFileShare(String fileShare) {
            this.fileShare = fileShare;
        }

        /**
         * cloneSpec is an opaque string; this class does not parse or check it.
         */
        @XmlAttribute
        public String getCloneSpec() {
            return cloneSpec;
        }

        public void setCloneSpec(String cloneSpec) {
            this.cloneSpec = cloneSpec;
        }

        @XmlAttribute
        public String getCloneVmName() {
            return cloneVmName;
        }

        public void setCloneVmName(String cloneVmName) {
            this.cloneVmName = cloneVmName;
        }

        /**
         * The TgcOnly marker sits on the getter only; the matching setter has no annotation.
         */
        @TgcOnly
        @XmlAttribute
        public String getSourceVMstorePelvemexUuid() {
            return sourceVMstorePelvemexUuid;
        }

        public void setSourceVMstorePelvemexUuid(String sourceVMstorePelvemexUuid) {
            this.sourceVMstorePelvemexUuid = sourceVMstorePelvemexUuid;
        }

        @TgcOnly
        @XmlAttribute
        public String getDestObjectManagerUuid() {
            return destObjectManagerUuid;
        }

        public void setDestObjectManagerUuid(String destObjectManagerUuid) {
            this.destObjectManagerUuid = destObjectManagerUuid;
        }

        /**
         * Leaves out cloneSpec, so a logged request shows the target and the two UUIDs but not the
         * customized spec text.
         */
        @Override
        public String toString() {
            return "GenericCloneInfo [cloneVmName=" + cloneVmName + ", fileShare=" + fileShare
                    + ", sourceVMstorePelvemexUuid=" + sourceVMstorePelvemexUuid + ", destObjectManagerUuid="
                    + destObjectManagerUuid + "]";
        }
    }

    /**
     * With snapshotId, identifies what is cloned or reverted; both are attributes of the root
     * element.
     */
    private String vmId;
    private String snapshotId;
    /**
     * Reuses the consistency enum of the snapshot schedule type; null when the request does not
     * give one.
     */
    private VirtualMachineSnapshotSchedule.SnapshotConsistency consistency;
    /**
     * Primitive int, so a missing count attribute reads as 0; nothing here rejects zero or
     * negative values.
     */
    private int count;
    /**
     * Optional blocks; each stays null unless a setter or the XML supplies it.
     */
    private RemoteCopyInfo remoteCopyInfo;
    private RestoreInfo restoreInfo;

    /**
     * Target blocks; this class does not stop more than one of them from being set at once, so a
     * caller that needs a single target must check that itself.
     */
    private RhevCloneInfo rhev;
    private VMwareCloneInfo vmware;
    private HyperVCloneInfo hyperv;
    private GenericCloneInfo generic;

    /**
     * Each nested block becomes a child element named after its property: remoteCopyInfo, hyperv,
     * rhev, vmware, generic and restoreInfo.
     */
    @XmlElement
    public RemoteCopyInfo getRemoteCopyInfo() {
        return remoteCopyInfo;
    }

    public void setRemoteCopyInfo(RemoteCopyInfo remoteCopyInfo) {
        this.remoteCopyInfo = remoteCopyInfo;
    }

    @XmlElement
    public HyperVCloneInfo getHyperv() {
        return hyperv;
    }

    public void setHyperv(HyperVCloneInfo hyperv) {
        this.hyperv = hyperv;
    }

    @XmlElement
    public RhevCloneInfo getRhev() {
        return rhev;
    }

    public void setRhev(RhevCloneInfo rhev) {
        this.rhev = rhev;
    }

    @XmlElement
    public VMwareCloneInfo getVmware() {
        return vmware;
    }

    public void setVmware(VMwareCloneInfo vmware) {
        this.vmware = vmware;
    }

    @XmlElement
    public GenericCloneInfo getGeneric() {
        return generic;
    }

    public void setGeneric(GenericCloneInfo generic) {
        this.generic = generic;
    }

    @XmlElement
    public RestoreInfo getRestoreInfo() {
        return restoreInfo;
    }

    public void setRestoreInfo(RestoreInfo restoreInfo) {
        this.restoreInfo = restoreInfo;
    }

    /** uuid of a VM for cloning or reverting */
    @XmlAttribute
    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    /** uuid of a snapshot for cloning or reverting */
    @XmlAttribute
    public String getSnapshotId() {
        return snapshotId;
    }

    /** Used if the VM is cloned or reverted. */
    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }

    @XmlAttribute
    public VirtualMachineSnapshotSchedule.SnapshotConsistency getConsistency() {
        return consistency;
    }

    public void setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency consistency) {
        this.consistency = consistency;
    }

    /**
     * Written as an attribute even when 0, because a primitive has no unset state.
     */
    @XmlAttribute
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Prints each nested block through that block's own toString, so unset blocks appear as null
     * and the generic block still omits cloneSpec.
     */
    @Override
    public String toString() {
        return "VirtualMachineCloneSpec [consistency=" + consistency + ", count=" + count + ", remoteCopyInfo="
                + remoteCopyInfo + ", restoreInfo=" + restoreInfo + ", rhev=" + rhev + ", snapshotId=" + snapshotId
                + ", vmId=" + vmId + ", generic=" + generic + ", hyperv=" + hyperv + ", vmware=" + vmware + "]";
    }
}
