/*
 * Persisted configuration of one VM instance, keyed by the VM instance UUID stored in the
 * inherited Updatable id. It holds a pelvemexUuid and the list of attached disk records.
 */
package com.pelvemex.vm.config.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

import java.util.List;

@XStreamAlias("PersistedVmConfig")
public class PersistedVmConfig extends Updatable {

    private static final long serialVersionUID = 3116389990384644885L;
    private String pelvemexUuid;
    /**
     * Not initialized, so it stays null until setSyncVmFlrDisks is called; the getter returns this
     * same list reference.
     */
    private List<PersistedSyncVmFlrDisk> syncVmFlrDisks;

    public PersistedVmConfig(String vmInstanceUuid) {
        super();
        this.id = vmInstanceUuid;
    }

    public String getPelvemexUuid() {
	return pelvemexUuid;
    }

    public void setPelvemexUuid(String pelvemexUuid) {
	this.pelvemexUuid = pelvemexUuid;
    }

    public List<PersistedSyncVmFlrDisk> getSyncVmFlrDisks() {
	return syncVmFlrDisks;
    }

    public void setSyncVmFlrDisks(List<PersistedSyncVmFlrDisk> syncVmFlrDisks) {
	this.syncVmFlrDisks = syncVmFlrDisks;
    }
}
