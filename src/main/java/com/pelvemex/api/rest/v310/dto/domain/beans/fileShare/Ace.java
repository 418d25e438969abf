/*
 * Describes one SMB access control entry, a user or sid with an access mask, for XML and JSON
 * exchange. Setting the mask also derives the entry's access control type and caches its aceId, so
 * the mask setter is the only place that keeps those derived fields in step. Equality and hashing
 * rest on the user, sid and mask only.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.fileShare;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Access Control Entities for an user
 *
 */
@XmlRootElement
@SuppressWarnings("serial")
public class Ace extends PelvemexObject {
	private String user;
	private String sid;
	/**
	 * Cached copy of the sid-and-mask key, written only by setAccessMask.
	 */
	private String aceId;
	private Integer accessMask;
	/**
	 * Never set directly; setAccessMask writes it, and null means no mask has been set.
	 */
	private AccessControlTypes accessControlType;

    @XmlEnum(String.class)
    public enum AccessControlTypes {
        OTHER(0), READ(1), CHANGE(2), FULL_CONTROL(3);

        private int code;

        private AccessControlTypes(int code) {
            this.code = code;
        }

        /**
         * Scans the constants linearly: valueOf(2) returns CHANGE, and valueOf(7) matches nothing
         * and throws IllegalArgumentException.
         */
        public static AccessControlTypes valueOf(int code) {
            for (AccessControlTypes state : AccessControlTypes.values()) {
                if (state.code == code) {
                    return state;
                }
            }
            throw new IllegalArgumentException("unknown code");
        }

        public int intValue() {
            return this.code;
        }
    }

    @XmlAttribute
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @XmlAttribute
    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    @XmlAttribute
    public Integer getAccessMask() {
        return accessMask;
    }

    /*
     * aceId is a unique identifier for an user and his access maks. it can be
     * used by various rest clients to identify the ACEs.
     */
    @XmlAttribute
    public String getAceId() {
        // The key is computed fresh from sid, not user, and the mask in decimal, so sid "S1" with
        // mask 5 gives "S1_5"; if either is null the result is null.
        String strMask = null;
        String user = this.getSid();
        Integer intMask = this.getAccessMask();

        if (intMask != null) {
            strMask = intMask.toString();
        }

        if ((user != null) && (strMask != null)) {
            return (user + "_" + strMask);
        }
        return null;
    }

    @XmlAttribute
    public AccessControlTypes getAccessControlTypes() {
        return accessControlType;
    }

    public void setAccessMask(Integer accessMask) {
        this.accessMask = accessMask;

        // derive the access control type from the mask
        if (accessMask == null) {
            this.accessControlType = null;
        } else if (accessMask == 0x1F01FF) {
            this.accessControlType = AccessControlTypes.FULL_CONTROL;
        } else if (accessMask == 0x1301BF) {
            this.accessControlType = AccessControlTypes.CHANGE;
        } else if (accessMask == 0x1200A9) {
            this.accessControlType = AccessControlTypes.READ;
        } else {
            this.accessControlType = AccessControlTypes.OTHER;
        }
        // The cached aceId uses whatever sid is set at this moment, so it includes the sid only if
        // setSid ran before this call.
        this.aceId = getAceId();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Ace)) {
            return false;
        }
        Ace other = (Ace) obj;
        // The derived type and aceId are left out because both follow from the mask and sid, and
        // hashCode uses the same three fields.
        return new EqualsBuilder().append(this.getUser(), other.getUser())
                .append(this.getAccessMask(), other.getAccessMask()).append(this.getSid(), other.getSid()).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.getUser()).append(this.getAccessMask()).append(this.getSid())
                .toHashCode();
    }

    @Override
    public String toString() {
        // Gson serializes the fields rather than the getters, so the JSON holds the cached aceId
        // and the derived type.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
