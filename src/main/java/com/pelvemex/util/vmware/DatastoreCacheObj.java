/*
 * Holds a cached snapshot of one datastore: its name, URL, managed object reference,
 * accessibility, IP address, mount directory and type, plus its parent datacenter, the VM cache
 * objects linked to it, and lists of VM and host reference strings. The constructors fill the
 * descriptive fields, while the protected addVm and the setters let the surrounding cache attach
 * VMs and references later. Equality and hashing use only seven descriptive fields, so two
 * instances describing the same datastore compare equal even when their VM or reference lists
 * differ. getRelativeMountDirectory derives a path relative to the "/pelvemex/" root from the
 * stored mount directory.
 */
package com.pelvemex.util.vmware;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.VirtualMachineUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Cached datastore information. This class also stores information about the virtual machines that use this object
 * as a datastore. The ID is built from the datastore name and its MOR.
 */
public class DatastoreCacheObj implements Datastore, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Set only by the constructors, since no setter exists, so an instance built through the
     * protected no-argument constructor keeps it null.
     */
    private DatacenterCacheObj parentDatacenter;

    /**
     * The NFS default survives only for instances built through the no-argument constructor; the
     * test constructor overwrites it with null and the full constructor with its argument.
     */
    private DatastoreType type = DatastoreType.NFS;
    private String datastoreName;
    private String datastoreUrl;
    private String datastoreMOR;
    /**
     * Boxed, so it may be null; equals and hashCode treat null as its own value, distinct from
     * both true and false.
     */
    private Boolean accessible;

    private String ipAddress;
    private String mountDirectory;

    /**
     * Filled only through addVm; outside callers get a read-only view through getVirtualMachines.
     */
    private List<VirtualMachineCacheObj> vms = new ArrayList<>();
    private boolean onAppliance = false;
    private String datacenterMor;
    /**
     * These reference lists are kept apart from vms, are replaced wholesale by their setters, and
     * take no part in equals or hashCode.
     */
    private List<String> virtualMachineMors = new ArrayList<>();
    private List<String> mountedHostMors = new ArrayList<>(); // on which hosts this datastore is mounted

    /**
     * Leaves every descriptive field null and type at its NFS default; vms and both reference
     * lists start empty.
     */
    protected DatastoreCacheObj()
    {
    }

    /**
     * Datastore without a datastore type, for the purpose of unit testing.
     */
    @VisibleForTesting
    public DatastoreCacheObj(String datastoreName, String datastoreUrl, String datastoreMOR, Boolean accessible,
            String ipAddress, String mountDirectory, DatacenterCacheObj parent, boolean onAppliance)
    {
        this.datastoreName = datastoreName;
        this.datastoreUrl = datastoreUrl;
        this.datastoreMOR = datastoreMOR;
        this.accessible = accessible;

        this.ipAddress = ipAddress;
        this.mountDirectory = mountDirectory;
        this.onAppliance = onAppliance;
        this.parentDatacenter = parent;
        // Overrides the NFS field default, so getType and getDatastoreType return null for
        // instances built here.
        this.type = null;
    }

    /**
     * The VM list and both reference lists start empty, and datacenterMor stays null until
     * setDatacenterMor is called.
     */
    public DatastoreCacheObj(String datastoreName, String datastoreUrl, String datastoreMOR, Boolean accessible,
            String ipAddress, String mountDirectory, DatacenterCacheObj parent, boolean onAppliance,
            DatastoreType dsType)
    {
        this.datastoreName = datastoreName;
        this.datastoreUrl = datastoreUrl;
        this.datastoreMOR = datastoreMOR;
        this.accessible = accessible;

        this.ipAddress = ipAddress;
        this.mountDirectory = mountDirectory;
        this.onAppliance = onAppliance;
        this.type = dsType;
        this.parentDatacenter = parent;
    }

    @Override
    public String getId()
    {
        // Joins name and MOR with a hyphen, e.g. name ds1 and MOR datastore-12 give
        // ds1-datastore-12; a null part appears as the text null.
        return datastoreName + "-" + datastoreMOR;
    }

    /**
     * There is no duplicate check, so adding the same VM twice counts it twice in
     * getNumberOfVirtualMachines.
     */
    protected void addVm(VirtualMachineCacheObj vm)
    {
        this.vms.add(vm);
    }

    public int getNumberOfVirtualMachines()
    {
        return this.vms.size();
    }

    @Override
    public String getName()
    {
        return this.datastoreName;
    }

    public void setName(String name)
    {
        this.datastoreName = name;
    }

    @Override
    public String getDatastoreUrl()
    {
        return this.datastoreUrl;
    }

    @Override
    public Boolean isAccessible()
    {
        return this.accessible;
    }

    @Override
    public String getIpAddress()
    {
        return this.ipAddress;
    }

    @Override
    public String getMountDirectory()
    {
        return this.mountDirectory;
    }

    public Collection<VirtualMachineCacheObj> getVirtualMachines()
    {
        // Returns a read-only view backed by the live list, so VMs added later through addVm show
        // up in it, but callers cannot change it.
        return Collections.unmodifiableCollection(this.vms);
    }

    public DatacenterCacheObj getParentDatacenter()
    {
        return this.parentDatacenter;
    }

    public void setOnAppliance(boolean onAppliance)
    {
        this.onAppliance = onAppliance;
    }

    @Override
    public boolean isOnAppliance()
    {
        return this.onAppliance;
    }

    /**
     * Reads the same field as getDatastoreType.
     */
    public DatastoreType getType()
    {
        return type;
    }

    public void setType(DatastoreType type)
    {
        this.type = type;
    }

    @Override
    public String toString()
    {
        return "DATASTORE[name=" + this.datastoreName + ",url=" + this.datastoreUrl + ", MOR=" + this.datastoreMOR
                + ",ip=" + this.ipAddress + ",dir=" + this.mountDirectory + ",accessible=" + this.accessible
                + ", onAppliance=" + this.onAppliance + ", type=" + this.type + "]";
    }

    @Override
    public String getRelativeMountDirectory()
    {
        String mountDir = this.getMountDirectory();

        // strip the "/pelvemex/" prefix and any trailing slash
        if (!StringUtils.isBlank(mountDir) && mountDir.startsWith("/pelvemex/") && mountDir.length() > 8)
        {
            // "/pelvemex/vol1/" becomes "vol1/" here, before the trailing slash is handled.
            String relativeMountDir = mountDir.substring("/pelvemex/".length());

            // The example continues with "vol1/" handed to removeTrailingSlash; a bare
            // "/pelvemex/" also passes the checks and hands it an empty string.
            return VirtualMachineUtil.removeTrailingSlash(relativeMountDir);
        }

        // Blank directories and directories outside the "/pelvemex/" root give null rather than a
        // path.
        return null;
    }

    @Override
    public int hashCode()
    {
        // Combines the same seven fields that equals compares, so equal objects hash alike; type,
        // the parent, the VM list and the reference lists are left out.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.accessible == null) ? 0 : this.accessible.hashCode());
        result = prime * result + ((this.datastoreName == null) ? 0 : this.datastoreName.hashCode());
        result = prime * result + ((this.datastoreUrl == null) ? 0 : this.datastoreUrl.hashCode());
        result = prime * result + ((this.datastoreMOR == null) ? 0 : this.datastoreMOR.hashCode());
        result = prime * result + ((this.ipAddress == null) ? 0 : this.ipAddress.hashCode());
        result = prime * result + ((this.mountDirectory == null) ? 0 : this.mountDirectory.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (this.onAppliance ? 1231 : 1237);
        return result;
    }

    public String getDatastoreMOR()
    {
        return datastoreMOR;
    }

    public void setDatastoreMOR(String datastoreMOR)
    {
        this.datastoreMOR = datastoreMOR;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals a plain DatastoreCacheObj.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        DatastoreCacheObj other = (DatastoreCacheObj) obj;
        if (this.accessible == null)
        {
            if (other.accessible != null)
            {
                return false;
            }
        }
        else if (!this.accessible.equals(other.accessible))
        {
            return false;
        }
        if (this.datastoreName == null)
        {
            if (other.datastoreName != null)
            {
                return false;
            }
        }
        else if (!this.datastoreName.equals(other.datastoreName))
        {
            return false;
        }
        if (this.datastoreUrl == null)
        {
            if (other.datastoreUrl != null)
            {
                return false;
            }
        }
        else if (!this.datastoreUrl.equals(other.datastoreUrl))
        {
            return false;
        }
        if (this.datastoreMOR == null)
        {
            if (other.datastoreMOR != null)
            {
                return false;
            }
        }
        else if (!this.datastoreMOR.equals(other.datastoreMOR))
        {
            return false;
        }
        if (this.ipAddress == null)
        {
            if (other.ipAddress != null)
            {
                return false;
            }
        }
        else if (!this.ipAddress.equals(other.ipAddress))
        {
            return false;
        }
        if (this.mountDirectory == null)
        {
            if (other.mountDirectory != null)
            {
                return false;
            }
        }
        else if (!this.mountDirectory.equals(other.mountDirectory))
        {
            return false;
        }
        if (this.onAppliance != other.onAppliance)
        {
            return false;
        }
        return true;
    }

    public String getDatacenterMor()
    {
        return datacenterMor;
    }

    public void setDatacenterMor(String datacenterMor)
    {
        this.datacenterMor = datacenterMor;
    }

    public List<String> getVirtualMachineMors()
    {
        // Returns the live list, so changes made by callers alter this object's state directly.
        return virtualMachineMors;
    }

    public void setVirtualMachineMors(List<String> virtualMachineMors)
    {
        this.virtualMachineMors = virtualMachineMors;
    }

    public List<String> getMountedHostMors()
    {
        return mountedHostMors;
    }

    public void setMountedHostMors(List<String> mountedHostMors)
    {
        this.mountedHostMors = mountedHostMors;
    }

    @Override
    public DatastoreType getDatastoreType()
    {
        // Reads the same field as getType; null for instances built with the test constructor.
        return type;
    }
}
