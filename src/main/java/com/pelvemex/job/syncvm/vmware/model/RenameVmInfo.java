/*
 * Plain holder for a VM's instance uuid and its source and destination directory names. XStream
 * uses the alias "RenameVmInfo" for it, and toString prints JSON through Gson. Equality and
 * hashing cover all three fields and treat null as a value.
 */
package com.pelvemex.job.syncvm.vmware.model;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("RenameVmInfo")
public class RenameVmInfo
{
    private String instanceUuid;
    private String sourceDirectoryName;
    private String destDirectoryName;

    @Override
    public String toString()
    {
        // Gson leaves out null fields by default.
        return new Gson().toJson(this);
    }

    public String getInstanceUuid()
    {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid)
    {
        this.instanceUuid = instanceUuid;
    }

    public String getSourceDirectoryName()
    {
        return sourceDirectoryName;
    }

    public void setSourceDirectoryName(String sourceDirectoryName)
    {
        this.sourceDirectoryName = sourceDirectoryName;
    }

    public String getDestDirectoryName()
    {
        return destDirectoryName;
    }

    public void setDestDirectoryName(String destDirectoryName)
    {
        this.destDirectoryName = destDirectoryName;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses the same three fields as equals, so hashCode stays consistent with it.
        result = (prime * result) + ((destDirectoryName == null) ? 0 : destDirectoryName.hashCode());
        result = prime * result + ((instanceUuid == null) ? 0 : instanceUuid.hashCode());
        result = prime * result + ((sourceDirectoryName == null) ? 0 : sourceDirectoryName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance never equals a RenameVmInfo.
        if (getClass() != obj.getClass())
            return false;
        RenameVmInfo other = (RenameVmInfo) obj;
        if (destDirectoryName == null) {
            if (other.destDirectoryName != null)
                return false;
        } else if (!destDirectoryName.equals(other.destDirectoryName))
            return false;
        if (instanceUuid == null) {
            if (other.instanceUuid != null)
                return false;
        } else if (!instanceUuid.equals(other.instanceUuid))
            return false;
        if (sourceDirectoryName == null) {
            if (other.sourceDirectoryName != null)
                return false;
        } else if (!sourceDirectoryName.equals(other.sourceDirectoryName))
            return false;
        return true;
    }
}
