/*
 * Holds the id and name of a user named in a VM permission, and is immutable after construction.
 * Equality ignores the name, so copies that differ only in name collapse to one entry in a hash
 * set.
 */
package com.pelvemex.vm.rhev;

import com.pelvemex.api.rest.util.Util;

import java.util.Objects;

/**
 * RHEV user of a VM permission, by id and name. Equal when the ids are equal.
 */
public class RhevUser {
    private String id;
    private String name;

    public RhevUser(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RhevUser)) {
            return false;
        }
        // Objects.equals also treats two users with null ids as equal; the name is never compared.
        return Objects.equals(id, ((RhevUser) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
