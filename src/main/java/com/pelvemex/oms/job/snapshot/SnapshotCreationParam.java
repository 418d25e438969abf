/*
 * Describes one storage object to snapshot. The tso id, the VM lookup key and the snapshot
 * properties are final and fixed at construction. The id, name and template flag are optional and
 * set afterwards, and until then they default to null, null and false.
 */
package com.pelvemex.oms.job.snapshot;

import java.io.Serializable;

/**
 * One storage object to snapshot. The VM it belongs to is given by id, or looked up through the
 * object's metadata property named vmIdLookupKey.
 */
public class SnapshotCreationParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String tsoId;
    private final String vmIdLookupKey;
    /**
     * Holds the retention, policy, kind and format settings for this snapshot, shared by reference
     * with whoever built it.
     */
    private final SnapshotProperties snapshotProperties;
    private String id;
    private String name;
    private boolean template;

    public SnapshotCreationParam(String tsoId, String vmIdLookupKey, SnapshotProperties snapshotProperties) {
        this.tsoId = tsoId;
        this.vmIdLookupKey = vmIdLookupKey;
        this.snapshotProperties = snapshotProperties;
    }

    public String getTsoId() {
        return tsoId;
    }

    public String getVmIdLookupKey() {
        return vmIdLookupKey;
    }

    public SnapshotProperties getSnapshotProperties() {
        return snapshotProperties;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }
}
