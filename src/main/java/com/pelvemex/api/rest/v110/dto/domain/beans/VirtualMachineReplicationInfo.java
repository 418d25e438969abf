package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.google.gson.annotations.SerializedName;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains additional replication information for a single VM.
 */
@XmlType
public class VirtualMachineReplicationInfo extends PelvemexObject {

    /**
     * List of replication configurations which are outgoing for this vm.
     */
    @SerializedName("configurationsOutgoingV110")
    private List<VirtualMachineReplicationConfig> configurationsOutgoing;

    /**
     * List of replication configurations which are incoming for this vm.
     */
    @SerializedName("configurationsIncomingV110")
    private List<VirtualMachineReplicationConfig> configurationsIncoming;

    /**
     * Whether or not outgoing replication is enabled or not.
     */
    private boolean isEnabled;

    /**
     * State of outgoing replication.
     */
    private String replicationState;

    /**
     * Error, if any, associated with replication of a vm.
     */
    private PelvemexError error;

    /**
     * Replication id to destination mapping
     */
    private Map<Long, Long> sourceDestinationMap;

    /**
     * id of preferred destination to replicate to
     */
    private String preferredDestinationId;

    public VirtualMachineReplicationInfo() {
        // The lists and map are created up front, so the add methods never meet a null list on a
        // new object.
        this.initialize();
    }

    /**
     * Overrides the PelvemexObject hook. It replaces any existing lists and map with new empty ones.
     */
    @Override
    protected void initialize() {
        configurationsOutgoing = new ArrayList<>();
        configurationsIncoming = new ArrayList<>();
        sourceDestinationMap = new HashMap<>();
    }

    /**
     * XML wraps entries as configurationsOutgoing/configurationOutgoing, while Gson uses the name
     * configurationsOutgoingV110, so the two formats differ.
     */
    @XmlElementWrapper(name = "configurationsOutgoing")
    @XmlElement(name = "configurationOutgoing")
    public List<VirtualMachineReplicationConfig> getConfigurationsOutgoingList() {
        return this.configurationsOutgoing;
    }

    /**
     * Replaces the list by reference; passing null here makes addOutgoingReplConfig throw.
     */
    public void setConfigurationsOutgoing(List<VirtualMachineReplicationConfig> outgoingReplConfigList) {
        this.configurationsOutgoing = outgoingReplConfigList;
    }

    public void addOutgoingReplConfig(VirtualMachineReplicationConfig rc) {
        // Null configs are dropped rather than stored.
        if (rc != null) {
            this.configurationsOutgoing.add(rc);
        }
    }

    /**
     * Same split as for outgoing: XML uses configurationsIncoming, while JSON uses
     * configurationsIncomingV110.
     */
    @XmlElementWrapper(name = "configurationsIncoming")
    @XmlElement(name = "configurationIncoming")
    public List<VirtualMachineReplicationConfig> getConfigurationsIncomingList() {
        return this.configurationsIncoming;
    }

    /**
     * Replaces the list by reference; passing null makes addIncomingReplConfig throw.
     */
    public void setConfigurationsIncomingList(List<VirtualMachineReplicationConfig> incomingReplConfigList) {
        this.configurationsIncoming = incomingReplConfigList;
    }

    public void addIncomingReplConfig(VirtualMachineReplicationConfig rc) {
        if (rc != null) {
            this.configurationsIncoming.add(rc);
        }
    }

    @XmlAttribute
    public boolean getIsEnabled() {
        return isEnabled;
    }

    /**
     * False until set, since the field is a primitive boolean.
     */
    public void setIsEnabled(boolean replEnabled) {
        this.isEnabled = replEnabled;
    }

    @XmlAttribute
    public String getReplicationState() {
        return replicationState;
    }

    public void setReplicationState(String replicationState) {
        this.replicationState = replicationState;
    }

    @XmlElement
    public PelvemexError getError() {
        return error;
    }

    public void setError(PelvemexError error) {
        this.error = error;
    }

    @XmlAttribute
    public String getPreferredDestinationId() {
        return preferredDestinationId;
    }

    public void setPreferredDestinationId(String idOfPreferredDestination) {
        this.preferredDestinationId = idOfPreferredDestination;
    }

}
