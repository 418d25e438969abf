package com.pelvemex.oms;

import com.pelvemex.tso.StorageObject;

import java.util.List;

/**
 * One page of storage objects: the objects, the number of records that match in all, and the
 * page size asked for.
 */
public class StorageObjectQueryResult {

    private final List<StorageObject> results;
    private final int totalRecords;
    private final int limit;

    public StorageObjectQueryResult(List<StorageObject> results, int totalRecords, int limit) {
        this.results = results;
        this.totalRecords = totalRecords;
        this.limit = limit;
    }

    public List<StorageObject> getResults() {
        return results;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public int getLimit() {
        return limit;
    }
}
