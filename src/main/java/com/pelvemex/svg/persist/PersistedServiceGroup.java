/*
 * Takes a snapshot of a ServiceGroup for storage: the constructor copies id, name, description,
 * creator type, deletion flag and create time into fields, and converts members through Adapter
 * only for failover groups, leaving other groups with an empty list. Equality compares the stored
 * fields and the members' identity strings in list order, while hashCode uses only a subset of
 * them, so equal objects still hash alike.
 */
package com.pelvemex.svg.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupCreatorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Persisted form of a service group: the fields every kind of group shares. Members are kept for
 * failover groups only; a generic group's members follow from its rule.
 */
@XStreamAlias("PersistedServiceGroup")
public class PersistedServiceGroup extends Updatable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private ServiceGroupCreatorType creatorType;
    private boolean softDeleted;
    protected long lastNameDescriptionChangeTimestamp;
    private List<PersistedServiceGroupMember> members = new ArrayList<>();

    public PersistedServiceGroup(ServiceGroup group) {
        // id and createTime are inherited from Updatable; lastNameDescriptionChangeTimestamp is
        // not set here and stays 0 until its setter is called.
        id = group.getId();
        name = group.getName();
        description = group.getDescription();
        creatorType = group.getCreatorType();
        softDeleted = group.isDeleted();
        // A null create time keeps Updatable's existing value instead of clearing it.
        if (group.getCreateTime() != null) {
            createTime = group.getCreateTime();
        }
        if (group.isFailoverGroup()) {
            members = Adapter.adaptToPersistedServiceGroupMembers(group.getAllMembers());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ServiceGroupCreatorType getCreatorType() {
        return creatorType;
    }

    public void setCreatorType(ServiceGroupCreatorType creatorType) {
        this.creatorType = creatorType;
    }

    public boolean isSoftDeleted() {
        return softDeleted;
    }

    public void setSoftDeleted(boolean softDeleted) {
        this.softDeleted = softDeleted;
    }

    public long getLastNameDescriptionChangeTimestamp() {
        return lastNameDescriptionChangeTimestamp;
    }

    public void setLastNameDescriptionChangeTimestamp(long lastNameDescriptionChangeTimestamp) {
        this.lastNameDescriptionChangeTimestamp = lastNameDescriptionChangeTimestamp;
    }

    public List<PersistedServiceGroupMember> getMembers() {
        return members;
    }

    public void setMembers(List<PersistedServiceGroupMember> members) {
        this.members = members;
    }

    /**
     * Same id (see Updatable) and the same stored fields.
     */
    @Override
    public boolean equals(Object obj) {
        // The class must match exactly, so a subclass instance with the same fields is not equal;
        // the cast below relies on this check.
        if (!super.equals(obj) || getClass() != obj.getClass()) {
            return false;
        }
        PersistedServiceGroup other = (PersistedServiceGroup) obj;
        // Members compare by identity string and order: [A, B] and [B, A] differ, and a null list
        // matches an empty one.
        return Objects.equals(name, other.name) && Objects.equals(description, other.description)
                && creatorType == other.creatorType && softDeleted == other.softDeleted
                && lastNameDescriptionChangeTimestamp == other.lastNameDescriptionChangeTimestamp
                && memberIds(members).equals(memberIds(other.members));
    }

    @Override
    public int hashCode() {
        // Timestamp and members are left out; since equal objects agree on all hashed fields,
        // their hashes still match.
        return 31 * super.hashCode() + Objects.hash(name, description, creatorType, softDeleted);
    }

    private static List<String> memberIds(List<PersistedServiceGroupMember> members) {
        List<String> ids = new ArrayList<>();
        if (members != null) {
            for (PersistedServiceGroupMember member : members) {
                // Each member becomes TYPE:ID:UUID, e.g. type X, id 7, uuid u1 gives "X:7:u1"; a
                // null part appears as "null" through string concatenation.
                ids.add(member.getType() + ":" + member.getMemberId() + ":" + member.getInstanceUuid());
            }
        }
        return ids;
    }
}
