/*
 * Describes a virtual machine's replication links: outgoing and incoming replication configuration
 * lists, a separate list of incoming restore configurations, and several deprecated single-value
 * fields. The constructor runs initialize() so the outgoing and incoming lists start empty and the
 * add methods can append at once. The restore list is created only by its first add. getReplSource
 * and getReplDestination scan the incoming and outgoing lists through their getters and return a
 * value from the first config that is not disabled and has a source address or path.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;

/**
 * VM Replication Information - each VM is associated with 0 or more incoming replication configurations and 0 or more
 * outgoing (or destination) replication configurations.
 *
 */
@XmlType
public class VirtualMachineReplicationInfo extends PelvemexObject {
    private List<VirtualMachineReplicationConfig> configurationsOutgoing;
    private List<VirtualMachineReplicationConfig> configurationsIncoming;

    /**
     * Unlike the two lists above, this stays null until addIncomingRestoreConfig or its setter
     * supplies a list.
     */
    private List<VirtualMachineReplicationConfig> restoreIncomingConfigurations;

    /**
     * The deprecated fields are still bound to XML through their getters; no other method here
     * derives anything from them.
     */
    @Deprecated
    private boolean isEnabled;
    @Deprecated
    private String replicationState;
    @Deprecated
    private PelvemexError error;
    @Deprecated
    private String preferredDestinationId;

    public VirtualMachineReplicationInfo() {
        initialize();
    }

    @Override
    protected void initialize() {
        configurationsOutgoing = new ArrayList<VirtualMachineReplicationConfig>();
        configurationsIncoming = new ArrayList<VirtualMachineReplicationConfig>();
    }

    @XmlElement(name = "configurationsOutgoing")
    public List<VirtualMachineReplicationConfig> getConfigurationsOutgoingList() {
        return configurationsOutgoing;
    }

    /**
     * Stores the caller's list reference as is, so later adds go into that list; the add method
     * needs it to be non-null.
     */
    public void setConfigurationsOutgoing(List<VirtualMachineReplicationConfig> outgoingReplConfigList) {
        this.configurationsOutgoing = outgoingReplConfigList;
    }

    public void addOutgoingReplConfig(VirtualMachineReplicationConfig rc) {
        // Null configs are skipped silently, so this method never puts a null entry into the list.
        if (null != rc) {
            configurationsOutgoing.add(rc);
        }
    }

    @XmlElement(name = "configurationsIncoming")
    public List<VirtualMachineReplicationConfig> getConfigurationsIncomingList() {
        return configurationsIncoming;
    }

    public void setConfigurationsIncomingList(List<VirtualMachineReplicationConfig> incomingReplConfigList) {
        this.configurationsIncoming = incomingReplConfigList;
    }

    public void addIncomingReplConfig(VirtualMachineReplicationConfig rc) {
        if (null != rc) {
            configurationsIncoming.add(rc);
        }
    }

    @XmlElement(name = "restoreIncomingConfigurations")
    public List<VirtualMachineReplicationConfig> getRestoreIncomingConfigurations() {
		return restoreIncomingConfigurations;
	}

	public void setRestoreIncomingConfigurations(
			List<VirtualMachineReplicationConfig> restoreIncomingConfigurations) {
		this.restoreIncomingConfigurations = restoreIncomingConfigurations;
	}

	public void addIncomingRestoreConfig(VirtualMachineReplicationConfig rc){
    	if (null != rc) {
    		// the restore list is not created by initialize()
    		if (restoreIncomingConfigurations == null) {
    			restoreIncomingConfigurations = new ArrayList<VirtualMachineReplicationConfig>();
    		}
    		restoreIncomingConfigurations.add(rc);
    	}
    }

    @Deprecated
    @XmlAttribute
    public boolean getIsEnabled() {
        return isEnabled;
    }

    @Deprecated
    public void setIsEnabled(boolean replEnabled) {
        this.isEnabled = replEnabled;
    }

    @Deprecated
    @XmlAttribute
    public String getReplicationState() {
        return replicationState;
    }

    @Deprecated
    public void setReplicationState(String replicationState) {
        this.replicationState = replicationState;
    }

    @Deprecated
    @XmlElement
    public PelvemexError getError() {
        return error;
    }

    @Deprecated
    public void setError(PelvemexError error) {
        this.error = error;
    }

    @Deprecated
    @XmlAttribute
    public String getPreferredDestinationId() {
        return preferredDestinationId;
    }

    @Deprecated
    public void setPreferredDestinationId(String idOfPreferredDestination) {
        this.preferredDestinationId = idOfPreferredDestination;
    }

    // Source address of the first enabled incoming replication that has one.
    public String getReplSource() {
        // Reads through the getter. A null or empty list, or no config that has a source address
        // and is not disabled, yields null.
        List<VirtualMachineReplicationConfig> configurationsIncoming = getConfigurationsIncomingList();
        if (!CollectionUtils.isEmpty(configurationsIncoming)) {
            for (VirtualMachineReplicationConfig replConfig : configurationsIncoming) {
                // For configs ordered as disabled with an address, enabled without one, then
                // enabled with one, the third config's address is returned.
                if ((replConfig.getSourceIpAddress() != null) && !replConfig.getIsDisabled()) {
                    return replConfig.getSourceIpAddress();
                }
            }
        }
        return null;
    }

    // Path display name of the first enabled outgoing replication that has a path.
    @Deprecated
    public String getReplDestination() {
        List<VirtualMachineReplicationConfig> configurationsOutgoing = getConfigurationsOutgoingList();
        if (!CollectionUtils.isEmpty(configurationsOutgoing)) {
            for (VirtualMachineReplicationConfig replConfig : configurationsOutgoing) {
                // The path is checked for null before getDisplayName is called. A disabled config
                // is passed over even when it has a path, and the display name itself may still be
                // null.
                if ((replConfig.getPath() != null) && !replConfig.getIsDisabled()) {
                    return replConfig.getPath().getDisplayName();
                }
            }
        }
        return null;
    }

}
