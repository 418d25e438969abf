package com.pelvemex.svg.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;
import com.pelvemex.svg.model.ServiceGroupMember;

/**
 * Represents the persisted version of a service group member.
 */
@XStreamAlias("PersistedServiceGroupMember")
public class PersistedServiceGroupMember extends Updatable {

    private static final long serialVersionUID = 2220298780435069200L;
    /** The ID of the member. */
    private String memberId;

    /** The type of the member. */
    private ServiceGroupMember.Type type;

    /** The instance UUID of the member. */
    private String instanceUuid;

    /**
     * The values are stored as given; this constructor does not reject nulls.
     */
    public PersistedServiceGroupMember(String memberId, ServiceGroupMember.Type type, String instanceUuid) {
        this.memberId = memberId;
        this.type = type;
        this.instanceUuid = instanceUuid;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public ServiceGroupMember.Type getType() {
        return type;
    }

    public void setType(ServiceGroupMember.Type type) {
        this.type = type;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }
}
