package com.pelvemex.systemproperty;

import com.pelvemex.api.rest.v310.dto.domain.SystemProperty;
import com.pelvemex.util.SystemPropertiesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Data Access Object for Sm system properties.
 */
public class SmSystemPropertyDao {
    /**
     * Lazily created singleton. getInstance is synchronized so that concurrent first calls still
     * build only one instance.
     */
    private static SmSystemPropertyDao instance;
    private SystemPropertiesUtil systemPropertiesUtil;

    private SmSystemPropertyDao() {
        systemPropertiesUtil = SystemPropertiesUtil.getInstance();
    }

    public static synchronized SmSystemPropertyDao getInstance() {
        if (instance == null) {
            instance = new SmSystemPropertyDao();
        }
        return instance;
    }

    /**
     * Gets all Sm System Properties.
     *
     * @return Sm System Properties.
     */
    public List<SystemProperty> getProperties() throws IOException {
        // The custom file is loaded once per call, so every property in the list is judged against
        // the same snapshot. A null result means there are no custom properties.
        Properties customPropertiesCache = systemPropertiesUtil.loadCustomProperties(SystemPropertiesUtil.CUSTOM_PROPERTIES_FILE_NAME);
        List<SystemProperty> systemProperties = new ArrayList<>();
        // The list follows the enum declaration order.
        for (SmSystemPropertyName smSystemPropertyName : SmSystemPropertyName.values()) {
            systemProperties.add(getPropertyWithCustomPropertiesCache(smSystemPropertyName, customPropertiesCache));
        }
        return systemProperties;
    }

    /**
     * Gets a Sm System Property by name.
     *
     * @param smSystemPropertyName - name of the property in enum format.
     * @return a scalar instance of the System Property for the given name.
     */
    public SystemProperty getPropertyByName(SmSystemPropertyName smSystemPropertyName) throws IOException {
        Properties customPropertiesCache = systemPropertiesUtil.loadCustomProperties(SystemPropertiesUtil.CUSTOM_PROPERTIES_FILE_NAME);
        return getPropertyWithCustomPropertiesCache(smSystemPropertyName, customPropertiesCache);
    }

    // Use the {@code customPropertiesCache} to get a scalar instance of the system property.
    private SystemProperty getPropertyWithCustomPropertiesCache(SmSystemPropertyName smSystemPropertyName, Properties customPropertiesCache) {
        // With a null cache every property is reported as not custom. The value itself still comes
        // from systemPropertiesUtil, not from this cache.
        boolean isCustomPropertiesExists = (customPropertiesCache != null);
        String name = smSystemPropertyName.getPropertyName();
        String defaultValue = systemPropertiesUtil.getDefaultValue(smSystemPropertyName);
        String value = systemPropertiesUtil.getValue(smSystemPropertyName);
        // A property counts as custom only if its key is present in the custom file, even when the
        // stored value matches the default.
        boolean isCustom = isCustomPropertiesExists && customPropertiesCache.containsKey(smSystemPropertyName.getPropertyName());
        SystemProperty systemProperty = new SystemProperty();
        systemProperty.setName(name);
        systemProperty.setDefaultValue(defaultValue);
        systemProperty.setValue(value);
        systemProperty.setIsCustom(isCustom);
        return systemProperty;
    }

    /**
     * Sets the Sm System Property with the given name to the given value.
     *
     * @param smSystemPropertyName - name of the property in enum format.
     * @param newValue - string of the new value for the property.
     * @throws IOException if accessing the custom properties fails.
     * @throws SystemPropertyInvalidValueException if the value to be set is invalid.
     */
    public synchronized void setProperty(SmSystemPropertyName smSystemPropertyName, String newValue)
            throws IOException, SystemPropertyInvalidValueException {
        // Validate the new value of the property.
        smSystemPropertyName.validateSetOperation(newValue,
                systemPropertiesUtil.getValue(SmSystemPropertyName.SPACE_USED_PERCENT_ALERT_LOW_THRESHOLD),
                systemPropertiesUtil.getValue(SmSystemPropertyName.SPACE_USED_PERCENT_ALERT_HIGH_THRESHOLD));

        // Add the new property to the custom properties.
        Map<String, String> map = new HashMap<>();
        // Validation has already parsed newValue as an int, so this cannot fail here. The value is
        // stored in canonical form: "008" becomes "8" and "+5" becomes "5".
        map.put(smSystemPropertyName.getPropertyName(), removeLeadingZeroes(newValue));
        systemPropertiesUtil.saveCustomProperties(map);
    }

    /**
     * Resets the Sm System Property with the given name to its default value.
     *
     * @param smSystemPropertyName - name of the property in enum format.
     * @throws IOException if accessing the custom properties fails.
     * @throws SystemPropertyInvalidValueException if the resetting default value of a property
     *     is invalid.
     */
    public synchronized void resetProperty(SmSystemPropertyName smSystemPropertyName)
            throws IOException, SystemPropertyInvalidValueException {
        // Validate the reset value (default value) of the given property.
        smSystemPropertyName.validateResetOperation(
            systemPropertiesUtil.getDefaultValue(smSystemPropertyName),
            systemPropertiesUtil.getValue(SmSystemPropertyName.SPACE_USED_PERCENT_ALERT_LOW_THRESHOLD),
            systemPropertiesUtil.getValue(SmSystemPropertyName.SPACE_USED_PERCENT_ALERT_HIGH_THRESHOLD));
        // Remove the property from the custom properties.
        Map<String, String> map = new HashMap<>();
        // HashMap accepts a null value. Here the null marks this key for removal from the custom
        // file.
        map.put(smSystemPropertyName.getPropertyName(), null);
        systemPropertiesUtil.saveCustomProperties(map);
    }

    // Removes any possible leading zeroes. For example, "008" will be changed to "8".
    private String removeLeadingZeroes(String newValue) {
        assert newValue != null;
        // Integer.valueOf throws NumberFormatException for non-integer text. The assert only runs
        // when assertions are enabled.
        return Integer.valueOf(newValue).toString();
    }

}
