/*
 * Holds a VM's instance uuid and Pelvemex uuid together with its name at one sample time, with no
 * setters. Equality and hashing cover all four fields, nulls included, so records that differ only
 * in timestamp are distinct. toString renders the fields as JSON through Gson.
 */
package com.pelvemex.vm;

import com.google.gson.Gson;

import java.util.Date;

public class VmNameUuidRecord {
    /**
     * Read as the record's time by the tracker's TimedMap converter.
     */
    private Date sampleTs;

    /**
     * Used as the map key by VmNameUuidTracker.
     */
    private String vmInstanceUuid;

    private String vmPelvemexUuid;

    private String vmName;

    public VmNameUuidRecord(Date sampleTs, String vmInstanceUuid, String vmPelvemexUuid, String vmName) {
        this.sampleTs = sampleTs;
        this.vmInstanceUuid = vmInstanceUuid;
        this.vmPelvemexUuid = vmPelvemexUuid;
        this.vmName = vmName;
    }

    public Date getSampleTs() {
        return sampleTs;
    }

    public String getVmInstanceUuid() {
        return vmInstanceUuid;
    }

    public String getVmName() {
        return vmName;
    }

    public String getVmPelvemexUuid() {
        return vmPelvemexUuid;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null fields contribute 0 to the hash.
        result = prime * result + ((sampleTs == null) ? 0 : sampleTs.hashCode());
        result = prime * result + ((vmInstanceUuid == null) ? 0 : vmInstanceUuid.hashCode());
        result = prime * result + ((vmName == null) ? 0 : vmName.hashCode());
        result = prime * result + ((vmPelvemexUuid == null) ? 0 : vmPelvemexUuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof VmNameUuidRecord)) {
            return false;
        }
        VmNameUuidRecord other = (VmNameUuidRecord) obj;
        if (sampleTs == null) {
            if (other.sampleTs != null) {
                return false;
            }
        } else if (!sampleTs.equals(other.sampleTs)) {
            return false;
        }
        if (vmInstanceUuid == null) {
            if (other.vmInstanceUuid != null) {
                return false;
            }
        } else if (!vmInstanceUuid.equals(other.vmInstanceUuid)) {
            return false;
        }
        if (vmName == null) {
            if (other.vmName != null) {
                return false;
            }
        } else if (!vmName.equals(other.vmName)) {
            return false;
        }
        if (vmPelvemexUuid == null) {
            if (other.vmPelvemexUuid != null) {
                return false;
            }
        } else if (!vmPelvemexUuid.equals(other.vmPelvemexUuid)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Builds a new Gson on each call; with Gson's default settings null fields are left out of
        // the output.
        return new Gson().toJson(this);
    }
}
