package com.pelvemex.db;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Attributes of a deleted VM kept as JSON in the json_attributes column of vm_deleted.
 */
public class VmRecordJsonAttributes implements Serializable {
    private static final long serialVersionUID = 4163412375270431838L;

    private String mor;

    public String getMor() {
        return mor;
    }

    public void setMor(String mor) {
        this.mor = mor;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * A null string gives null.
     */
    public static VmRecordJsonAttributes fromJson(String json) {
        return new Gson().fromJson(json, VmRecordJsonAttributes.class);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
