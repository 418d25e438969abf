/*
 * Holds shared keys, defaults and limits, plus helpers that read JVM system properties.
 * getPropertyOrForceDefaultIfBlank and getAsInt both fall back to a default supplied by the
 * caller, and getTomcatIdleSessionTimeoutSec reads one fixed key through getAsInt.
 */
package com.pelvemex.api.rest;

import org.apache.commons.lang.StringUtils;

/**
 * API service specific non-versioned constants.
 */
public final class Constants {
    // Pelvemex private header for API calls
    public static final String HEADER_PARAM_ACTION = "Action";

    public static final String QUERY_PARAM_ATTRIBS = "attribs";
    public static final String QUERY_PARAM_ATTRIB_SEPARATOR = ",";

    // REST API service propery names
    public static final String PELVEMEX_AUTHORIZATION = "pelvemexAuthorization";
    public final static String TGC_PRODUCT_NAME = "Pelvemex Global Center";

    public static final String PELVEMEX_FULL_API_VERSION = "pelvemexFullApiVersion";
    public static final String PELVEMEX_DEFAULT_CLIENT_API_VERSION = "default.client.api.version";

    public static final String CUSTOMIZATION_ENFORCEMENT_INTERFACE = "api.customization.enforcement.interface";
    public static final String CUSTOMIZATION_ENFORCEMENT_IMPL = "api.customization.enforcement.impl";

    public static final String CLIENT_TYPE_HEADER_NAME = "api.client.type.header.name";
    public static final String CLIENT_TYPE_PREFIX = "Pelvemex-";
    public static final int CLIENT_TYPE_LITERAL_MAX_LENGTH = 20;
    public static final int MAX_VER_DIGITS = 5;

    public static final String CLIENT_TYPE_VERSION_PATTERN = "^([1-9][0-9]{0,4}(\\.[0-9]{1,5}){0,3})$";

    public static final String PASSTHROUGH_USERNAME_HEADER_ATTR = "Passthrough-Username";

    public static final String MAX_REPLICATION_PATH_LIMIT = "api.replication.path.limit.max";
    /**
     * Kept as a String so it can be passed directly as the propertyDefault argument of
     * getPropertyOrForceDefaultIfBlank.
     */
    public static final String DEFAULT_MAX_REPLICATION_PATH_LIMIT = "64";

    public static final String REPLCATION_NOT_CONFIGURED = "NOT_CONFIGURED";
    public static final int SNAPSHOT_NON_SCHEDULE = -1;

    public static final String DEFAULT_GROUP_NAME = "default";
    public static final String WEEKLY_SCHEDULE_PREFIX = "Weekly_";
    public static final String DAILY_SCHEDULE_PREFIX = "Daily_";
    public static final String HOURLY_SCHEDULE_PREFIX = "Hourly_";
    public static final String MONTHLY_SCHEDULE_PREFIX = "Monthly_";
    public static final String QUARTERLY_SCHEDULE_PREFIX = "Quarterly_";
    /**
     * Each default name joins a prefix with the group name, so this one is "Weekly_default" and
     * the daily one is "Daily_default".
     */
    public static final String WEEKLY_DEFAULT_SCHEDULE_NAME = WEEKLY_SCHEDULE_PREFIX + DEFAULT_GROUP_NAME;
    public static final String DAILY_DEFAULT_SCHEDULE_NAME = DAILY_SCHEDULE_PREFIX + DEFAULT_GROUP_NAME;
    public static final String HOURLY_DEFAULT_SCHEDULE_NAME = HOURLY_SCHEDULE_PREFIX + DEFAULT_GROUP_NAME;
    public static final String MONTHLY_DEFAULT_SCHEDULE_NAME = MONTHLY_SCHEDULE_PREFIX + DEFAULT_GROUP_NAME;
    public static final String QUARTERLY_DEFAULT_SCHEDULE_NAME = QUARTERLY_SCHEDULE_PREFIX + DEFAULT_GROUP_NAME;

    public static final String SUPPORTED_API_VERSIONS_FOR_IMPL_CLIENT = "supported.api.versions";
    public static final String PREFERRED_API_VERSION_FOR_IMPL_CLIENT = "preferred.api.version";

    public final static String LEGACY_INFO_API_OUTPUT = "rest.legacy.info.api";

    public final static String FAKE_COMMON_UUID = "11111111-1111-1111-1111-111111111111";

    /**
     * Period lengths in minutes, built from 1440 minutes per day: a week is 7 x 1440 = 10080, a
     * month is taken as 31 days (44640) and a quarter as 93 days (133920).
     */
    public final static int ONE_HOUR_IN_MIN = 60;
    public final static int ONE_DAY_IN_MIN = 1440;
    public final static int ONE_WEEK_IN_MIN = 10080;
    public final static int ONE_MONTH_IN_MIN = 44640;
    public final static int ONE_QUARTER_IN_MIN = 133920;

    public final static String TOMCAT_USER_IDLE_SESSION_TIMEOUT_SEC = "com.pelvemex.tomcat.session.idletimeout.sec";

    /**
     * Method will return value for property, or the provided default value if the property value is blank.
     */
    public static String getPropertyOrForceDefaultIfBlank(final String propertyKey, String propertyDefault) {
        // System.getProperty returns the default only when the key is unset; a key set to blank
        // text such as "  " comes back as is, so the blank check below replaces that with the
        // default too.
        final String value = System.getProperty(propertyKey, propertyDefault);
        if (StringUtils.isBlank(value)) {
            return propertyDefault;
        } else {
            return value;
        }
    }

    /**
     * Returns the default both when the key is unset, because Integer.parseInt(null) throws
     * NumberFormatException, and when the text is not a plain integer: "30" gives 30, while "30s"
     * or " 30" gives defaultValue.
     */
    public static int getAsInt(String key, int defaultValue) {
        try {
            String valueAsString = System.getProperty(key);
            return Integer.parseInt(valueAsString);
        } catch (IllegalStateException e) {
            return defaultValue;
        } catch (NumberFormatException e) {
            //missing or incorrect number format..
            return defaultValue;
        }
    }

    public static int getTomcatIdleSessionTimeoutSec(int defaultValue) {
        return getAsInt(TOMCAT_USER_IDLE_SESSION_TIMEOUT_SEC, defaultValue);
    }
}
