/*
 * Describes one virtual disk of a VM: its owning VM, datastore, name, path and per-disk stats. It
 * is declared with @XmlType rather than as a root element, so it is written only inside another
 * document, such as the disk list of a VirtualMachine. The initialize override gives each disk an
 * empty CommonStat, and getComparator follows the same null-or-BaseComparator rule as Snapshot and
 * VirtualMachine.
 */
package com.pelvemex.api.rest.v110.dto.domain;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

@XmlType
public class VirtualDisk extends ManagedEntity implements ComparatorFactory
{
    private Uuid vmUuid;
    private String vmName;
    private Uuid datastoreUuid;
    private String name;
    /**
     * Plain String, unlike vmUuid and datastoreUuid, which use the Uuid type.
     */
    private String instanceUuid;
    private boolean isPinned;
    private boolean isAutoAligned;
    private String path;
    private boolean isSynthetic;
    private CommonStat stat;

    public VirtualDisk()
    {
    }

    public VirtualDisk(Uuid u)
    {
        super(u);
    }

    /**
     * Overrides the ManagedEntity hook so stat starts as an empty CommonStat instead of null;
     * setStat can later replace it, with null as well.
     */
    @Override
    protected void initialize()
    {
        stat = new CommonStat();
    }

    @XmlElement
    public Uuid getVmUuid()
    {
        return vmUuid;
    }

    public void setVmUuid(Uuid vmUuid)
    {
        this.vmUuid = vmUuid;
    }

    @XmlAttribute
    public String getVmName()
    {
        return vmName;
    }

    public void setVmName(String vmName)
    {
        this.vmName = vmName;
    }

    @XmlElement
    public Uuid getDatastoreUuid()
    {
        return datastoreUuid;
    }

    public void setDatastoreUuid(Uuid datastoreUuid)
    {
        this.datastoreUuid = datastoreUuid;
    }

    @XmlElement
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @XmlElement
    public String getInstanceUuid()
    {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid)
    {
        this.instanceUuid = instanceUuid;
    }

    /**
     * Written as an element, while isAutoAligned is an attribute; both are primitive, so a false
     * value still appears in the output rather than being left out.
     */
    @XmlElement
    public boolean getIsPinned()
    {
        return isPinned;
    }

    public void setIsPinned(boolean pinned)
    {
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
    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    @XmlElement
    public boolean getIsSynthetic()
    {
        return isSynthetic;
    }

    public void setIsSynthetic(boolean synthetic)
    {
        isSynthetic = synthetic;
    }

    @XmlElement
    public CommonStat getStat()
    {
        return stat;
    }

    public void setStat(CommonStat stat)
    {
        this.stat = stat;
    }

    /**
     * Null or empty sortOn yields null; any other value builds a fresh BaseComparator on each
     * call.
     */
    @Override
    public Comparator<?> getComparator(String sortOn, String sortDirection)
    {
        if (StringUtils.isEmpty(sortOn))
        {
            return null;
        }

        return new BaseComparator(sortOn, sortDirection);
    }
}
