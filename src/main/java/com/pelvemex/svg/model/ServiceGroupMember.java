package com.pelvemex.svg.model;

import java.util.Objects;

/**
 * A member of a service group: its Pelvemex UUID, its kind and its hypervisor instance UUID.
 * Members are matched by id and type; the instance UUID is carried along but not compared.
 */
public class ServiceGroupMember {

    public enum Type {
        VIRTUAL_MACHINE
    }

    private final String id;
    private final Type type;
    private final String instanceUuid;

    public ServiceGroupMember(String id, Type type, String instanceUuid) {
        this.id = id;
        this.type = type;
        this.instanceUuid = instanceUuid;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServiceGroupMember that = (ServiceGroupMember) o;
        return Objects.equals(id, that.id) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }

    @Override
    public String toString() {
        return "ServiceGroupMember{id=" + id + ", type=" + type + ", instanceUuid=" + instanceUuid + "}";
    }
}
