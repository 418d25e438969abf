/*
 * Tag collection for VMware sources that keeps, alongside the tags handled by its superclass, a
 * lookup from integer custom-attribute keys to their names.
 */
package com.pelvemex.vm.vcenter;

import com.pelvemex.vm.TagCollectionImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VmWare-specific implementation of the TagCollection class.
 */
public class VmwareTagCollection extends TagCollectionImpl {

    // map of custom attr id to its name
    private Map<Integer, String> customAttrKeyToNameMap = new HashMap<Integer, String>();

    public VmwareTagCollection(String srcType, String srcInstance, Map<String, List<String>> kvPairs, long ts) {
        super(srcType, srcInstance, kvPairs, ts);
    }

    public Map<Integer, String> getCustomAttrKeyToNameMap() {
        return customAttrKeyToNameMap;
    }

    /**
     * Replaces the map reference instead of merging entries into it, so the empty default HashMap
     * is dropped.
     */
    public void setCustomAttrKeyToNameMap(Map<Integer, String> map) {
        customAttrKeyToNameMap = map;
    }
}
