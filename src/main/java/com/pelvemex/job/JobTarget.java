/*
 * Identifies what a job acts on by a UUID and one of the TYPE_ constants, and for
 * TYPE_SYSTEM_DEFAULT targets also holds a list of VM UUIDs without duplicates. Equality and
 * hashing use only uuid and type, so two targets with different lists are equal. clone gives the
 * copy its own list, and list access synchronizes on the list object.
 */
package com.pelvemex.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class JobTarget implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    
    public static final int TYPE_VM = 1;
    public static final int TYPE_SYSTEM_DEFAULT = 2;
    public static final int TYPE_VM_REPL_LINK = 3;
    public static final int TYPE_SERVICE_GROUP = 4;

    private String uuid;
    private int type;
    
    /**
     * Not null after construction: the constructor and setList replace a null with an empty list.
     */
    private List<String> list = new ArrayList<String>();

    public JobTarget(String uuid, int type) {
        this(uuid, type, new ArrayList<String>());
    }
    
    /**
     * Copies the entries of elist into this target's own list, so later changes to elist do not
     * reach it; a null or empty elist leaves the list empty.
     */
    private JobTarget(String uuid, int type, List<String> elist) {
        this.uuid = uuid;
        this.type = type;
        initializeExclusionListIfNull();
        if (CollectionUtils.isNotEmpty(elist)) {
            list.addAll(elist);
        }
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String id) {
        this.uuid = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
    
    /**
     * Returns the stored list itself, not a copy, so a caller's changes alter this target.
     */
    public List<String> getList() {
        if (list == null) {
            return null;
        }
        synchronized (list) {
            return list;
        }
    }
    
    /**
     * Stores a fresh copy of elist; null or empty input gives an empty list.
     */
    public void setList(List<String> elist) {
        if (CollectionUtils.isEmpty(elist)) {
            elist = new ArrayList<String>();
        }
        initializeExclusionListIfNull();
        synchronized (list) {
            list = new ArrayList<String>(elist);
        }
    }
    
    public void addToList(String vmUuid) {
        // Only TYPE_SYSTEM_DEFAULT targets accept list changes or queries; every other type gets a
        // RuntimeException.
        if (type != TYPE_SYSTEM_DEFAULT) {
            throw new RuntimeException("not a service group type target");
        }
        synchronized (list) {
            // Adding an entry that is already present does nothing.
            if (!list.contains(vmUuid)) {
                list.add(vmUuid);
            }
        }
    }
    
    public boolean removeFromList(String vmUuid) {
        if (type != TYPE_SYSTEM_DEFAULT) {
            throw new RuntimeException("not a service group type target");
        }
        synchronized (list) {
            return list.remove(vmUuid);
        }
    }
    
    public boolean listContains(String vmUuid) {
        if (type != TYPE_SYSTEM_DEFAULT) {
            throw new RuntimeException("not a service group type target");
        }
        synchronized (list) {
            return list.contains(vmUuid);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes in type, then uuid, with the multiplier 31; a null uuid counts as 0.
        result = prime * result + ((type == 0) ? 0 : type);
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        JobTarget other = (JobTarget) obj;
        if (type != other.type)
            return false;
        if (uuid == null) {
            if (other.uuid != null)
                return false;
        } else if (!uuid.equals(other.uuid))
            return false;
        return true;
    }
    
    private void initializeExclusionListIfNull() {
        if (list == null) {
            list = new ArrayList<String>();
        }
    }
    
    public Object clone() {
        // Builds a new target rather than calling Object.clone, then gives it its own copy of the
        // list.
        JobTarget res = new JobTarget(uuid, type);
        if (list != null) {
            synchronized (list) {
                ArrayList<String> newList = new ArrayList<String>(list);
                res.list = newList;
            }
        }
        return res;
    }

}
