package com.pelvemex.oms;

import com.pelvemex.tso.StorageObject;

import java.util.Set;

/**
 * One page of storage objects: the objects, the number of records that match in all, and the
 * page size asked for.
 */
public class StorageObjectQueryResult {

    private final Set<StorageObject> results;
    private final int totalRecords;
    private final int limit;

    public StorageObjectQueryResult(Set<StorageObject> results, int totalRecords, int limit) {
        this.results = results;
        this.totalRecords = totalRecords;
        this.limit = limit;
    }

    public Set<StorageObject> getResults() {
        return results;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public int getLimit() {
        return limit;
    }
}
