/*
 * Adds lists of outgoing and incoming replication configurations to the v110 replication bean.
 * Both lists are created empty at construction and grow through add methods that ignore null.
 * getReplSource returns the source address of the first enabled incoming configuration that has
 * one. getReplDestination returns the path display name of the first enabled outgoing
 * configuration marked as source. Each returns null when no entry matches, and both depend on list
 * order.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans;

import com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.apache.commons.collections.CollectionUtils;

public class VirtualMachineReplicationInfo extends com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineReplicationInfo {
    private List<VirtualMachineReplicationConfig> configurationsOutgoing;
    private List<VirtualMachineReplicationConfig> configurationsIncoming;

    public VirtualMachineReplicationInfo() {
        init();
    }

    private void init() {
        configurationsOutgoing = new ArrayList<VirtualMachineReplicationConfig>();
        configurationsIncoming = new ArrayList<VirtualMachineReplicationConfig>();
    }

    /**
     * Written as a configurationsOutgoing wrapper that holds one configurationOutgoing element per
     * entry.
     */
    @XmlElementWrapper(name = "configurationsOutgoing")
    @XmlElement(name = "configurationOutgoing")
    public List<VirtualMachineReplicationConfig> getConfigurationsOutgoing() {
        return configurationsOutgoing;
    }

    /**
     * Skipping null means entries added this way never make the scans in getReplSource or
     * getReplDestination dereference null.
     */
    public void addOutgoingReplConfig(VirtualMachineReplicationConfig rc) {
        if (rc != null) {
            configurationsOutgoing.add(rc);
        }
    }

    /**
     * Both the wrapper and each entry use the element name configurationsIncoming.
     */
    @XmlElementWrapper(name = "configurationsIncoming")
    @XmlElement(name = "configurationsIncoming")
    public List<VirtualMachineReplicationConfig> getConfigurationsIncoming() {
        return configurationsIncoming;
    }

    public void addIncomingReplConfig(VirtualMachineReplicationConfig rc) {
        if (rc != null) {
            configurationsIncoming.add(rc);
        }
    }

    public String getReplSource() {
        final List<VirtualMachineReplicationConfig> configurationsIncoming = getConfigurationsIncoming();
        // CollectionUtils.isEmpty is true for both null and empty, so either case returns null.
        if (!CollectionUtils.isEmpty(configurationsIncoming)) {
            for (final VirtualMachineReplicationConfig replConfig : configurationsIncoming) {
                // Example: for [disabled with an address, enabled with no address, enabled with
                // address X], the result is X.
                if (replConfig.getSourceIpAddress() != null && !replConfig.getIsDisabled()) {
                    return replConfig.getSourceIpAddress();
                }
            }
        }

        return null;
    }

    public String getReplDestination() {
        final List<VirtualMachineReplicationConfig> configurationsOutgoing = getConfigurationsOutgoing();
        // return destination path name for first outgoing configuration that
        // has source enabled
        if (!CollectionUtils.isEmpty(configurationsOutgoing)) {
            for (final VirtualMachineReplicationConfig replConfig : configurationsOutgoing) {
                // The path is checked for null before getDisplayName is called on it.
                if (replConfig.getIsSource() && replConfig.getPath() != null && !replConfig.getIsDisabled()) {
                    return replConfig.getPath().getDisplayName();
                }
            }
        }

        return null;
    }
}
