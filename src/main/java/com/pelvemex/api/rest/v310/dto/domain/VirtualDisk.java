/*
 * Carries the data of one virtual disk as a JAXB-bound bean, with simple values written as XML
 * attributes or elements and uuids, the stat block and configuration objects written as child
 * elements. Setters and getters share only the fields. The initialize override and
 * getEmptyResourceObject both assign a fresh CommonStat to stat. Sorting code gets a field-name
 * comparator through getComparator, and an empty name yields null.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.SharedDiskMode;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSyncVmConfig;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class VirtualDisk extends ManagedEntity implements ComparatorFactory {

    public VirtualDisk() {
    }

    /**
     * The base constructor runs first, and the uuid that getUuid() then returns is tagged with the
     * VIRTUAL_DISK type code; the no-arg constructor skips this tagging.
     */
    public VirtualDisk(Uuid u) {
        super(u);
        getUuid().setEntityTC(ManagedEntity.EntityTypeCode.VIRTUAL_DISK);
    }

    private Uuid vmUuid;
    private String vmName;
    private Uuid datastoreUuid;
    private String name;
    private String displayName;
    private String instanceUuid;
    /**
     * Primitive flags default to false and their getters never return null.
     */
    private boolean isPinned;
    private boolean isAutoAligned;
    private String path;
    private boolean isSynthetic;
    private CommonStat stat;

    private String typeDescription;
    private boolean isDiskDrive;
    private VirtualMachineSyncVmConfig syncVmConfig;
    private SharedDiskMode sharedMode;

    /**
     * Overrides a hook declared by the base class; each time it runs it replaces stat with a new
     * CommonStat and discards any stat set before.
     */
    @Override
    protected void initialize() {
        // Default initialization of stat.
        stat = new CommonStat();
    }

    @XmlElement
    public Uuid getVmUuid() {
        return vmUuid;
    }

    public void setVmUuid(Uuid vmUuid) {
        this.vmUuid = vmUuid;
    }

    @XmlAttribute
    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    @XmlElement
    public Uuid getDatastoreUuid() {
        return datastoreUuid;
    }

    public void setDatastoreUuid(Uuid datastoreUuid) {
        this.datastoreUuid = datastoreUuid;
    }

    @XmlElement
    public String getName() {
        return name;
    }

    @XmlElement
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement
    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    /**
     * Unlike isAutoAligned, this flag is written as a child element; the "Is" prefix on both
     * getter and setter makes the bound property name isPinned.
     */
    @XmlElement
    public boolean getIsPinned() {
        return isPinned;
    }

    public void setIsPinned(boolean pinned) {
        isPinned = pinned;
    }

    @XmlAttribute
    public boolean getIsAutoAligned() {
        return isAutoAligned;
    }

    public void setIsAutoAligned(boolean isAutoAligned) {
        this.isAutoAligned = isAutoAligned;
    }

    @XmlElement
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @XmlElement
    public boolean getIsSynthetic() {
        return isSynthetic;
    }

    public void setIsSynthetic(boolean synthetic) {
        isSynthetic = synthetic;
    }

    @XmlElement
    public CommonStat getStat() {
        return stat;
    }

    public void setStat(CommonStat stat) {
        this.stat = stat;
    }

    @XmlAttribute
    @Undocumented
    public String getTypeDescription() {
        return typeDescription;
    }

    public void setTypeDescription(String typeDescription) {
        this.typeDescription = typeDescription;
    }

    @XmlElement
    public boolean getIsDiskDrive() {
        return isDiskDrive;
    }

    public void setIsDiskDrive(boolean isDiskDrive) {
        this.isDiskDrive = isDiskDrive;
    }

    /************************************************************
     * ComparatorFactory methods.
     ***********************************************************/

    @Override
    public Comparator<?> getComparator(String fieldName, String sortOrder) {
        // A null or "" field name yields null instead of a comparator; any other name and sort
        // order, e.g. ("name", "asc"), go unchecked to BaseComparator.
        if (StringUtils.isEmpty(fieldName)) {
            return null;
        }
        return new BaseComparator(fieldName, sortOrder);
    }

    /**
     * Assigns stat directly after construction, so the returned disk carries a CommonStat whether
     * or not initialize ran during construction, next to the fixed uuid string tagged
     * VIRTUAL_DISK.
     */
    public static VirtualDisk getEmptyResourceObject() {
        VirtualDisk obj = new VirtualDisk(new Uuid("11111111-1111-1111-1111-111111111111",
                ManagedEntity.EntityTypeCode.VIRTUAL_DISK));
        obj.stat = new CommonStat();
        return obj;
    }

    @XmlElement
    public VirtualMachineSyncVmConfig getSyncVmConfig() {
        return syncVmConfig;
    }

    public void setSyncVmConfig(VirtualMachineSyncVmConfig syncVmConfig) {
        this.syncVmConfig = syncVmConfig;
    }

    /**
     * The setter comes before its getter here, but JavaBeans and JAXB pair them by name into the
     * single sharedMode property, so their order in the class does not matter.
     */
    public void setSharedMode(SharedDiskMode mode) {
        this.sharedMode = mode;
    }

    @XmlElement
    public SharedDiskMode getSharedMode() {
        return sharedMode;
    }
}
