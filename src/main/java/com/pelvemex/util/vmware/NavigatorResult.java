package com.pelvemex.util.vmware;

import com.google.common.collect.Lists;
import com.pelvemex.util.Log;
import com.vmware.vim.cf.NullObject;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Wrapper for the vCenter data collected by the navigator
 */
public class NavigatorResult {
    private static final Logger logger = Logger.getLogger("vcentercache");
    private ObjectContent[] ocs;
    private HashMap<String, Integer> morToMeMap;
    private long timestamp;

    /**
     * Creates a new object from the ObjectContent array returned by the vCenter
     * and builds a map to hash the MOR value to the index of the corresponding
     * ObjectContent.
     *
     * @param ocs ObjectContent array returned by the vCenter, may be null
     */
    NavigatorResult(ObjectContent[] ocs) {
        this.ocs = ocs;
        // A consolidated result takes its own creation time, not the time of any of its inputs.
        this.timestamp = System.currentTimeMillis();
        buildMorToMeMap();
    }

    /**
     * Private method that creates the MOR value to index map for the
     * ObjectContent array.
     */
    private void buildMorToMeMap() {
        // The map is created even when ocs is null, so lookups on an empty result return -1 rather
        // than failing.
        morToMeMap = new HashMap<>();
        if (ocs == null) {
            Log.log(Log.Message.VCENTER_IS_EMPTY);
            return;
        }
        // Each entry needs a non-null ObjectContent and obj. If a MOR value repeats, the later
        // index overwrites the earlier one.
        for (int i = 0; i < ocs.length; i++) {
            ObjectContent oc = ocs[i];
            ManagedObjectReference mor = oc.getObj();
            String morValue = mor.get_value();
            morToMeMap.put(morValue, i);
        }
    }

    /**
     * This method consolidates the results received from all of the API
     * invocations and combines into a single instance.
     *
     * @param results List of NavigatorResult objects
     * @return A new NavigatorResult object that contains the list of
     * ObjectContent arrays from all the given NavigatorResult objects
     */
    public static NavigatorResult consolidateResults(List<NavigatorResult> results) {
        if (results == null) {
            return null;
        }

        // Combine all of the ObjectContent arrays into one
        List<ObjectContent> ocs = Lists.newArrayList();
        // Null results and null arrays are skipped. An empty list gives an empty, non-null result,
        // while a null list gives null.
        for (NavigatorResult result : results) {
            if (result != null && result.ocs != null) {
                ocs.addAll(Arrays.asList(result.ocs));
            }
        }

        // Return a new NavigatorResult object to the consolidated data
        return new NavigatorResult(ocs.toArray(new ObjectContent[0]));
    }

    public boolean isEmpty() {
        return ocs == null || ocs.length == 0;
    }

    public int size() {
        return ocs == null ? 0 : ocs.length;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ObjectContent getObjectContent(int index) {
        return ocs[index];
    }

    public ManagedObjectReference getMOR(int index) {
        return ocs[index].getObj();
    }

    /**
     * -1 means the MOR value is not in this result. The lookups by MOR pass it straight to the
     * array, so the MOR must be present.
     */
    public int getManagedEntityIndex(String morValue) {
        Integer index = morToMeMap.get(morValue);
        return index == null ? -1 : index;
    }

    public int getManagedEntityIndex(ManagedObjectReference mor) {
        return getManagedEntityIndex(mor.get_value());
    }

    public Object getPropertyValue(int index, String propertyName) {
        return getPropertyValue(getObjectContent(index), propertyName);
    }

    public String getPropertyValueAsString(int index, String propertyName) {
        Object object = getPropertyValue(getObjectContent(index), propertyName);
        // A missing property, or one set to NullObject.NULL, comes back as "" rather than null.
        if (object == null) {
            return "";
        }
        return object.toString();
    }

    public Boolean getPropertyValueAsBoolean(int index, String propertyName) {
        Object object = getPropertyValue(getObjectContent(index), propertyName);
        // A missing or null property reads as false. A value that is not a Boolean throws
        // ClassCastException.
        if (object == null) {
            return false;
        }
        return (Boolean) object;
    }

    public Object getPropertyValue(ManagedObjectReference mor, String propertyName) {
        int index = getManagedEntityIndex(mor);
        return getPropertyValue(index, propertyName);
    }

    public String getPropertyValueAsString(ManagedObjectReference mor, String propertyName) {
        int index = getManagedEntityIndex(mor);
        return getPropertyValueAsString(index, propertyName);
    }

    public List<ObjectContent> getObjectContentList() {
        // The list is a fixed-size view backed by the internal array, so writes through it change
        // this result. A null array gives an empty list.
        return Arrays.asList(ocs == null ? new ObjectContent[0] : ocs);
    }

    /**
     * Extracts the value of the property with the given name.
     *
     * @param propertyName Name of the property to be extracted
     * @return Value of the property or null if property is not found
     */
    public Object getPropertyValue(ObjectContent oc, String propertyName) {
        DynamicProperty[] propSet = oc.getPropSet();
        if (propSet == null) {
            logger.warn("Recevied a null properties set from vCenter: " + oc.getObj());
            return null;
        }
        // The first property with a matching name wins.
        for (DynamicProperty p : propSet) {
            if (p.getName().equals(propertyName)) {
                Object returnObject = p.getVal();
                // A NullObject.NULL value is returned as null, so an explicitly null property
                // looks the same as a missing one.
                if (returnObject == NullObject.NULL) {
                    logger.trace("Value for property '" + propertyName + "' is NullObject.NULL");
                    return null;
                }
                return returnObject;
            }
        }
        return null;
    }
}
