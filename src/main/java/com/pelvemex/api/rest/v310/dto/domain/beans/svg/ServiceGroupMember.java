package com.pelvemex.api.rest.v310.dto.domain.beans.svg;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Defines a member belonging to a ServiceGroup.
 *
 */
@XmlRootElement
public class ServiceGroupMember extends PelvemexObject {

    private String memberType;
    private String memberId;
    private String groupId;
    private String instanceUuid;
    private boolean staticMember;
    private String memberName;

    /**
     * Returns the Type of the member.
     */
    @XmlAttribute
    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String type) {
        memberType = type;
    }

    /**
     * Returns the ID of the member.
     */
    @XmlAttribute
    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String id) {
        memberId = id;
    }

    /**
     * Returns the ID of the Service Group the member belongs to.
     */
    @XmlAttribute
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * XmlTransient keeps the instance UUID out of the XML in both directions; it only lives on the
     * Java object.
     */
    @XmlTransient
    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    /**
     * A static SG member never moves to a different SG, unless further action
     * is taken by user.
     */
    @XmlAttribute(name = "static")
    public boolean isStatic() {
        return staticMember;
    }

    /**
     * The attribute is named static because that word cannot be a Java identifier; this setter
     * pairs with isStatic to form that one property.
     */
    public void setStatic(boolean staticMember) {
        this.staticMember = staticMember;
    }

    /**
     * The name of the member, to avoid an additional query when running
     * an on-the-fly report
     */
    @TgcOnly
    @XmlAttribute(name = "memberName")
    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

}
