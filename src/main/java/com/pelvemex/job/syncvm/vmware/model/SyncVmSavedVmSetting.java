/*
 * Saved state of a VM: identity (name, managed-object reference, instance uuid, vCenter name),
 * whether it was powered off by Pelvemex, a disk uuid map, NIC settings and a BIOS uuid. The
 * constructor fills everything except biosUuid and nicConfigs, which
 * VmxFileParser.parseNetworkConfig sets afterwards. XStream uses the alias "SyncVmSavedVmSetting",
 * and toString prints JSON. Identity is the instance uuid alone.
 */
package com.pelvemex.job.syncvm.vmware.model;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Map;

@XStreamAlias("SyncVmSavedVmSetting")
public class SyncVmSavedVmSetting
{
    private String name;
    private String mor;
    private String instanceUuid;
    private String biosUuid;
    private String vCenterName;
    private boolean poweredOffByPelvemex;
    private Map<String, String> diskUuids;
    private Map<String, String> nicConfigs;

    /**
     * Parameter order (name, instanceUuid, mor, vcenterName) differs from field order, so callers
     * must pass instanceUuid second. The map is stored as given, not copied.
     */
    public SyncVmSavedVmSetting(String name, String instanceUuid, String mor, String vcenterName,
            boolean poweredOffByPelvemex, Map<String, String> diskUuids)
    {
        this.name = name;
        this.instanceUuid = instanceUuid;
        this.mor = mor;
        this.vCenterName = vcenterName;
        this.poweredOffByPelvemex = poweredOffByPelvemex;
        this.diskUuids = diskUuids;
    }

    @Override
    public int hashCode()
    {
        // Hashes only instanceUuid to match equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((instanceUuid == null) ? 0 : instanceUuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SyncVmSavedVmSetting other = (SyncVmSavedVmSetting) obj;
        // Two settings with the same instanceUuid are equal even if names, disks or NICs differ,
        // so hash collections hold only one of them.
        if (instanceUuid == null) {
            if (other.instanceUuid != null)
                return false;
        } else if (!instanceUuid.equals(other.instanceUuid))
            return false;
        return true;
    }

    public String getInstanceUuid()
    {
        return instanceUuid;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return new Gson().toJson(this);
    }

    public Map<String, String> getDiskUuids()
    {
        return diskUuids;
    }

    public void setDiskUuids(Map<String, String> diskUuids)
    {
        this.diskUuids = diskUuids;
    }

    public String getBiosUuid()
    {
        return biosUuid;
    }

    public void setBiosUuid(String biosUuid)
    {
        this.biosUuid = biosUuid;
    }

    public String getMor()
    {
        return mor;
    }

    public void setMor(String mor)
    {
        this.mor = mor;
    }

    public String getvCenterName()
    {
        return vCenterName;
    }

    public void setvCenterName(String vCenterName)
    {
        this.vCenterName = vCenterName;
    }

    public boolean isPoweredOffByPelvemex()
    {
        return poweredOffByPelvemex;
    }

    public void setPoweredOffByPelvemex(boolean poweredOffByPelvemex)
    {
        this.poweredOffByPelvemex = poweredOffByPelvemex;
    }

    public void setInstanceUuid(String instanceUuid)
    {
        this.instanceUuid = instanceUuid;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Map<String, String> getNicConfigs() {
        return nicConfigs;
    }

    /**
     * parseNetworkConfig replaces this map wholesale with a fresh map of ethernet keys.
     */
    public void setNicConfigs(Map<String, String> nicConfigs) {
        this.nicConfigs = nicConfigs;
    }
}
