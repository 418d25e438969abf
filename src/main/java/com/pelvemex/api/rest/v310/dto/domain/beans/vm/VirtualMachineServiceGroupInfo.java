/*
 * Holds a virtual machine's membership in a service group for XML binding. It records the group's
 * name, state and id, flags for static membership, custom policy and synchronous replication, the
 * synchronous replication state, and a list of capabilities. Capabilities are added one at a time
 * rather than replaced as a whole.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplStateInfo;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

@XmlType
public class VirtualMachineServiceGroupInfo extends PelvemexObject {
    private String name;
    private String state;
    private String groupId;
    private List<String> capabilities;
    /**
     * Bound through isStatic and setStatic; the leading underscore keeps the field name clear of
     * the reserved word static.
     */
    private boolean _static;
    private boolean customPolicyFromServiceGroup;
    private boolean syncReplEnabled;
    private SyncReplStateInfo syncReplStateInfo;

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @XmlAttribute
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @XmlAttribute
    public boolean isStatic() {
        return _static;
    }

    public void setStatic(boolean staticMember) {
        _static = staticMember;
    }

    @XmlAttribute
    public boolean isCustomPolicyFromServiceGroup() {
        return customPolicyFromServiceGroup;
    }

    public void setCustomPolicyFromServiceGroup(boolean customPolicyFromServiceGroup) {
        this.customPolicyFromServiceGroup = customPolicyFromServiceGroup;
    }

    /**
     * Null until setCapability has accepted at least one non-blank value; no setter takes a whole
     * list.
     */
    @XmlAttribute
    public List<String> getCapabilities() {
        return capabilities;
    }

    public void setCapability(String capability) {
        // Despite its name, this appends. Null, empty and whitespace-only strings are ignored, the
        // list is created on first use, and duplicates are kept, so calling it twice with "a"
        // stores [a, a].
        if (StringUtils.isNotBlank(capability)) {
            if (capabilities == null) {
                capabilities = new ArrayList<String>();
            }
            capabilities.add(capability);
        }
    }

    @XmlAttribute
    public boolean getSyncReplEnabled() {
        return syncReplEnabled;
    }

    public void setSyncReplEnabled(boolean syncReplEnabled) {
        this.syncReplEnabled = syncReplEnabled;
    }

    /**
     * Returns the synchronous replication state info for the VM.
     */
    @XmlElement
    public SyncReplStateInfo getSyncReplStateInfo() {
        return syncReplStateInfo;
    }

    public void setSyncReplStateInfo(SyncReplStateInfo syncReplStateInfo) {
        this.syncReplStateInfo = syncReplStateInfo;
    }
}
