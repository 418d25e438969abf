/*
 * Holds an endpoint's configuration as three strings and turns it into JSON through Gson, with the
 * option of leaving out the sensitive part. toJson builds a new Gson for each call, adding an
 * exclusion strategy when the sensitive field must be hidden, and toString always uses that hidden
 * form. getHostName reads one value out of configInfo by splitting it on commas and parsing the
 * element after the one that names the key. equals and hashCode both cover all three fields and
 * accept nulls.
 */
package com.pelvemex.vm.generic.model;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.log4j.Logger;

public class GenericEndpointConfigModel {
    private static final Logger logger = Logger.getLogger("generic");
    private static final String SEPARATOR = ",";

    /**
     * Comma-separated text parsed by getValue; it must be non-null before getHostName is called,
     * because split is called on it directly.
     */
    private String configInfo;
    /**
     * Left out of toJson(false) and therefore out of toString.
     */
    private String sensitiveConfigInfo;
    private String managerType;

    /**
     * @return the configInfo
     */
    public String getConfigInfo() {
        return configInfo;
    }

    /**
     * @param configInfo the configInfo to set
     */
    public void setConfigInfo(String configInfo) {
        this.configInfo = configInfo;
    }

    /**
     * @return the sensitiveConfigInfo
     */
    public String getSensitiveConfigInfo() {
        return sensitiveConfigInfo;
    }

    /**
     * @param sensitiveConfigInfo the sensitiveConfigInfo to set
     */
    public void setSensitiveConfigInfo(String sensitiveConfigInfo) {
        this.sensitiveConfigInfo = sensitiveConfigInfo;
    }

    public String getManagerType() {
        return managerType;
    }

    public void setManagerType(String managerType) {
        this.managerType = managerType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same three fields that equals compares, multiplying by 31 at each step, so
        // equal objects get equal hashes; a null field adds 0.
        result = prime * result + ((configInfo == null) ? 0 : configInfo.hashCode());
        result = prime * result + ((sensitiveConfigInfo == null) ? 0 : sensitiveConfigInfo.hashCode());
        result = prime * result + ((managerType == null) ? 0 : managerType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass())
            return false;
        GenericEndpointConfigModel other = (GenericEndpointConfigModel) obj;
        if (configInfo == null) {
            if (other.configInfo != null)
                return false;
        } else if (!configInfo.equals(other.configInfo))
            return false;
        if (sensitiveConfigInfo == null) {
            if (other.sensitiveConfigInfo != null)
                return false;
        } else if (!sensitiveConfigInfo.equals(other.sensitiveConfigInfo)) {
            return false;
        } else if (configInfo != null && !configInfo.equals(other.configInfo)) {
            return false;
        }
        if (managerType == null) {
            if (other.managerType != null)
                return false;
        } else if (!managerType.equals(other.managerType)) {
            return false;
        }
        return true;
    }

    /**
     * A new Gson is built on every call. With includeSensitiveInfo false, the strategy drops any
     * field named "sensitiveConfigInfo" in any letter case. Gson's defaults also leave null fields
     * out of the output.
     */
    public String toJson(boolean includeSensitiveInfo) {
        Gson gson = null;
        if (!includeSensitiveInfo) {
            ExclusionStrategy strategy = new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    return field.getName().equalsIgnoreCase("sensitiveConfigInfo");
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    // No whole type is skipped; only the single field above is filtered.
                    return false;
                }

            };
            gson = new GsonBuilder().addSerializationExclusionStrategy(strategy).create();
        } else {
            gson = new Gson();
        }

        return gson.toJson(this);
    }

    @Override
    public String toString() {
        // Uses toJson(false), so printing this object never shows sensitiveConfigInfo.
        return "GenericEndpointConfigurations " + toJson(false);
    }

    /**
     * Splits on commas and finds the first element that equals the key or contains the key in
     * double quotes. It then returns the text after the first colon of the next element, not of
     * the element that matched. For example, "hostname,port:80" splits into
     * ["hostname","port:80"]; the key is at index 0, and "port:80" gives "80". The result is not
     * trimmed and keeps any quotes.
     */
    private String getValue(String configString, String key) {
        String ret = "";
        String[] pairs = configString.split(SEPARATOR);
        int keyIndx = -1;

        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].equals(key) || pairs[i].contains('"' + key + '"')) {
                keyIndx = i;
                break;
            }
        }

        // Returns empty when the key is not found or is the last element; this also keeps keyIndx
        // + 1 within bounds.
        if (keyIndx == -1 || keyIndx == (pairs.length - 1)) {
            return ret;
        }
        String valueStrNKey = pairs[keyIndx + 1];

        int firstColonIndex = valueStrNKey.indexOf(":");
        if (firstColonIndex == -1) {
            return ret;
        }
        return valueStrNKey.substring(firstColonIndex + 1);
    }

    /**
     * Reads only configInfo and never sensitiveConfigInfo; returns an empty string when nothing is
     * found.
     */
    public String getHostName() {
        return getValue(configInfo, "hostname");
    }
}
