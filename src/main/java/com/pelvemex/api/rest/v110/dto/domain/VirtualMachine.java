/*
 * Holds everything reported about one VM: nested vmware, replication and snapshot info beans, its
 * disks, its datastore composition, time-sliced stats and flags such as isLive and isDeleted. The
 * initialize override creates empty nested beans, disk list, stats container and alias list, and
 * sets pinnedType to NOT_PINNED. A stat slice passed to setStat(VirtualMachineStat) is kept only
 * if its uuid is this VM's uuid or one of the aliases and its time range is valid, so the alias
 * list has to be filled before slices carrying an alias arrive. getLatestStat reads back the
 * newest slice, or seeds an empty one.
 */
package com.pelvemex.api.rest.v110.dto.domain;

import com.google.gson.annotations.SerializedName;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineComposition;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineReplicationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineVmwareInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * JAXB root element for a VM. The stat and alias setters and isValidPelvemexUuid are synchronized on
 * the instance.
 */
@XmlRootElement
public class VirtualMachine extends ManagedEntity implements ComparatorFactory
{
    /**
     * These three fields carry the Gson names "vmwareV110", "replicationV110" and "snapshotV110",
     * so JSON made through Gson uses those keys, while JAXB names the elements after the annotated
     * getters.
     */
    @SerializedName("vmwareV110")
    private VirtualMachineVmwareInfo vmware;

    @SerializedName("replicationV110")
    private VirtualMachineReplicationInfo replication;

    @SerializedName("snapshotV110")
    private VirtualMachineSnapshotInfo snapshot;

    private List<VirtualDisk> disks;
    /**
     * Unlike the info beans, composition is not created by initialize, so it stays null, and is
     * left out of the XML, until setComposition is called.
     */
    private VirtualMachineComposition composition;
    private Stats<VirtualMachineStat> stat;
    private boolean isLive;
    private boolean isInInventory;
    private String supportMode;
    private String diskFormatDescription;
    private PinnedType pinnedType;
    private boolean isDeleted;
    private Date timeDeleted;
    private List<String> pelvemexUuidAliasList;
    private String vmstoreName;
    
    @XmlEnum(String.class)
    public enum PinnedType
    {
    	NOT_PINNED,
    	PARTIALLY_PINNED,
    	PINNED;

    	/**
    	 * Maps a stored integer to a constant: 0 gives NOT_PINNED, 1 gives PINNED, and every other
    	 * value, for example 2 or -1, gives PARTIALLY_PINNED. These codes do not follow
    	 * declaration order (PINNED has ordinal 2), so ordinal() cannot be used to convert the
    	 * other way.
    	 */
    	public static PinnedType getPinnedTypeFromInt(int intValue) {
    		if (intValue == 0) {
    			return NOT_PINNED;
    		}else if (intValue == 1) {
    			return PINNED;
    		}else {
    			return PARTIALLY_PINNED;
    		}
    	}
    }

    public VirtualMachine()
    {
    }

    public VirtualMachine(Uuid vmUuid)
    {
        super(vmUuid);
    }

    /**
     * Starting from empty instances lets addDisk and getLatestStat use disks and stat directly;
     * setStat(VirtualMachineStat) still rebuilds stat if the container was set to null.
     */
    @Override
    protected void initialize()
    {
        disks = new ArrayList<>();
        replication = new VirtualMachineReplicationInfo();
        vmware = new VirtualMachineVmwareInfo();
        snapshot = new VirtualMachineSnapshotInfo();
        stat = new Stats<VirtualMachineStat>();
        pelvemexUuidAliasList = new ArrayList<>();
        pinnedType = PinnedType.NOT_PINNED;
    }

    @XmlAttribute
    public boolean getIsLive()
    {
        return isLive;
    }

    public void setIsLive(boolean live)
    {
        isLive = live;
    }

    @XmlAttribute
    public boolean getIsInInventory()
    {
        return isInInventory;
    }

    public void setIsInInventory(boolean inInventory)
    {
        isInInventory = inInventory;
    }

    /**
     * A null disk is ignored without error; disks are appended in call order.
     */
    public void addDisk(VirtualDisk vd)
    {
        if (vd != null)
        {
            disks.add(vd);
        }
    }

    @XmlElement
    public VirtualMachineVmwareInfo getVmware()
    {
        return vmware;
    }

    @XmlElement
    public VirtualMachineReplicationInfo getReplication()
    {
        return replication;
    }

    @XmlElement
    public VirtualMachineSnapshotInfo getSnapshot()
    {
        return snapshot;
    }

    public void setSnapshot(VirtualMachineSnapshotInfo snapshot)
    {
        this.snapshot = snapshot;
    }

    /**
     * Written as one disks wrapper element holding a disk element for each entry.
     */
    @XmlElementWrapper(name = "disks")
    @XmlElement(name = "disk")
    public List<VirtualDisk> getDisks()
    {
        return disks;
    }

    public void setDisks(List<VirtualDisk> disks)
    {
        this.disks = disks;
    }

    public void setVmware(VirtualMachineVmwareInfo vmware)
    {
        this.vmware = vmware;
    }

    public void setReplication(VirtualMachineReplicationInfo replProperties)
    {
        this.replication = replProperties;
    }

    /**
     * Not serialized. When there are no sorted stats, creates a slice stamped with this VM's uuid,
     * adds it to stat and returns it, so even a read grows stat by one slice the first time, and
     * whatever the caller writes into that slice stays attached.
     */
    @XmlTransient
    public VirtualMachineStat getLatestStat()
    {
        VirtualMachineStat result = null;
        if (!CollectionUtils.isEmpty(stat.getSortedStats()))
        {
            result = stat.getLatestSlice();
        }
        else
        {
            result = new VirtualMachineStat(getUuid());
            stat.addSlice(result);
        }
        return result;
    }

    @XmlElement
    public Stats<VirtualMachineStat> getStat()
    {
        return stat;
    }

    /**
     * Replaces the whole container without the checks the single-slice overload applies.
     */
    public synchronized void setStat(Stats<VirtualMachineStat> s)
    {
        stat = s;
    }

    /**
     * A slice that fails isValidStat is dropped without error; a null container is recreated
     * before the add.
     */
    public synchronized void setStat(VirtualMachineStat s)
    {
        if (isValidStat(s))
        {
            if (stat == null)
            {
                stat = new Stats<VirtualMachineStat>();
            }

            stat.addSlice(s);
        }
    }

    /**
     * Accepts a slice only if it is non-null, its uuid value passes isValidPelvemexUuid, and its
     * start is positive and not after its end: start 1000 with end 1000 passes, start 0 fails, and
     * start 2000 with end 1500 fails. Called from setStat, which already holds the instance lock,
     * so the synchronized uuid check re-enters the same lock.
     */
    private boolean isValidStat(VirtualMachineStat stat)
    {
        if (stat != null && isValidPelvemexUuid(stat.getUuid().getValue()) &&
            (stat.getTimeStartMs() > 0) && (stat.getTimeStartMs() <= stat.getTimeEndMs()))
        {
            return true;
        }

        return false;
    }

    /**
     * Exact, case-sensitive match, first against this VM's own uuid value and then against each
     * alias; a null input, or a miss when the alias list is null or empty, returns false.
     */
    public synchronized boolean isValidPelvemexUuid(String tu)
    {
        if (tu != null)
        {
            if (tu.equals(getUuid().getValue()))
            {
                return true;
            }
            else if (!CollectionUtils.isEmpty(pelvemexUuidAliasList))
            {
                for (String alias : pelvemexUuidAliasList)
                {
                    if (tu.equals(alias))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @XmlElement
    public VirtualMachineComposition getComposition()
    {
        return composition;
    }

    public void setComposition(VirtualMachineComposition datastoreLayout)
    {
        this.composition = datastoreLayout;
    }

    @XmlAttribute
    public String getSupportMode()
    {
        return supportMode;
    }

    public void setSupportMode(String supportMode)
    {
        this.supportMode = supportMode;
    }

    @XmlAttribute
    public String getDiskFormatDescription()
    {
        return diskFormatDescription;
    }

    public void setDiskFormatDescription(String diskFormatDescription)
    {
        this.diskFormatDescription = diskFormatDescription;
    }

    /**
     * Written as the constant name; initialize sets NOT_PINNED, and setPinnedType(null) leaves the
     * attribute out.
     */
    @XmlAttribute
    public PinnedType getPinnedType()
    {
        return pinnedType;
    }

    public void setPinnedType(PinnedType pinnedType)
    {
        this.pinnedType = pinnedType;
    }
    
    @XmlAttribute
    public boolean getIsDeleted()
    {
        return isDeleted;
    }
    
    public void setIsDeleted(boolean deleted)
    {
        this.isDeleted = deleted;
    }

    @XmlAttribute
    public Date getTimeDeleted()
    {
        return timeDeleted;
    }

    public void setTimeDeleted(Date deletedTimestamp)
    {
        this.timeDeleted = deletedTimestamp;
    }
    
    /**
     * As an attribute, JAXB writes the list as one whitespace-separated value rather than as
     * repeated elements.
     */
    @XmlAttribute
    public List<String> getPelvemexUuidAliasList() {
        return pelvemexUuidAliasList;
    }

    /**
     * Shares the instance lock with isValidPelvemexUuid, so the list is not swapped while a lookup
     * is iterating it.
     */
    public synchronized void setPelvemexUuidAliasList(List<String> pelvemexUuidAliasList) {
        this.pelvemexUuidAliasList = pelvemexUuidAliasList;
    }
    
    /**
     * Same rule as the other DTOs: null or empty sortOn gives null, otherwise a new
     * BaseComparator.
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

    @XmlAttribute
	public String getVmstoreName() {
		return vmstoreName;
	}

	public void setVmstoreName(String vmstoreName) {
		this.vmstoreName = vmstoreName;
	}
}
