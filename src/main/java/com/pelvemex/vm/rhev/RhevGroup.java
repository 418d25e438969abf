/*
 * Holds the id and name of a group named in a VM permission, and is immutable after construction.
 * Equality ignores the name, so copies that differ only in name collapse to one entry in a hash
 * set.
 */
package com.pelvemex.vm.rhev;

import com.pelvemex.api.rest.util.Util;

import java.util.Objects;

/**
 * RHEV group of a VM permission, by id and name. Equal when the ids are equal.
 */
public class RhevGroup {
    private String id;
    private String name;

    public RhevGroup(String id, String name) {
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
        if (!(obj instanceof RhevGroup)) {
            return false;
        }
        // Objects.equals also treats two groups with null ids as equal; the name is never
        // compared.
        return Objects.equals(id, ((RhevGroup) obj).id);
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
