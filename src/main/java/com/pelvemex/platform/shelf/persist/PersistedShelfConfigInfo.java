/*
 * Persisted snapshot of the known RAID group UUIDs and the active enclosure records, stored as one
 * entry under its XStream alias. Both lists start empty, so a new snapshot has no null lists. The
 * getters return the live lists, so a caller that changes a returned list changes the snapshot.
 */
package com.pelvemex.platform.shelf.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("PersistedShelfConfigInfo")
public class PersistedShelfConfigInfo extends Updatable {

    private static final long serialVersionUID = 4590328381005014671L;

    private List<Long> raidGroupUuids = new ArrayList<Long>();

    private List<PersistedActiveEnclosure> shelfConfigs = new ArrayList<PersistedActiveEnclosure>();

    public PersistedShelfConfigInfo() {
    }

    /**
     * @return the raidGroupUuids
     */
    public List<Long> getRaidGroupUuids() {
        return raidGroupUuids;
    }

    /**
     * @param raidGroupUuids the raidGroupUuids to set
     */
    public void setRaidGroupUuids(List<Long> raidGroupUuids) {
        // Stores the given reference as is, so passing null makes the getter return null.
        this.raidGroupUuids = raidGroupUuids;
    }

    /**
     * @return the shelfConfigs
     */
    public List<PersistedActiveEnclosure> getShelfConfigs() {
        return shelfConfigs;
    }

    /**
     * @param shelfConfigs the shelfConfigs to set
     */
    public void setShelfConfigs(List<PersistedActiveEnclosure> shelfConfigs) {
        this.shelfConfigs = shelfConfigs;
    }
}
