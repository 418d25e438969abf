/*
 * Builds a TagCollectionImpl from another TagCollection, copying its source type, source instance,
 * last update time and key-value pairs. The map and each value list are copied, so later changes
 * to the source lists do not reach this one.
 */
package com.pelvemex.vm.shim;

import com.pelvemex.vm.TagCollection;
import com.pelvemex.vm.TagCollectionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializable copy of a TagCollection, taken at construction.
 */
public class ShimVirtualMachineTagCollection extends TagCollectionImpl {

    // default constructor for JSON
    public ShimVirtualMachineTagCollection() {
    }

    public ShimVirtualMachineTagCollection(TagCollection tags) {
        // tags must be non-null. A null last-updated time is passed on as 0 millis.
        super(tags.getSourceType(), tags.getSourceInstance(), copy(tags.getKeyValuePairs()),
                tags.getLastUpdatedTime() == null ? 0 : tags.getLastUpdatedTime().getMillis());
    }

    /**
     * A null map is passed through as null. Each list becomes a new ArrayList, and a null list
     * stays null under its key; the strings themselves are shared.
     */
    private static Map<String, List<String>> copy(Map<String, List<String>> keyValuePairs) {
        if (keyValuePairs == null) {
            return null;
        }
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : keyValuePairs.entrySet()) {
            result.put(entry.getKey(), entry.getValue() == null ? null : new ArrayList<String>(entry.getValue()));
        }
        return result;
    }
}
