/*
 * Resolves alert settings by key: a JVM system property overrides the default that is loaded once,
 * at class initialisation, from the alertmgmt.properties class-path resource. A missing resource
 * leaves the defaults empty, while a read error fails class initialisation.
 */
package com.pelvemex.alertmgmt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the alert subsystem: a system property wins, else the default in alertmgmt.properties.
 */
public class Constants {
    private static final String DEFAULTS_RESOURCE = "/alertmgmt.properties";
    private static final Properties defaults = new Properties();

    static {
        try (InputStream in = Constants.class.getResourceAsStream(DEFAULTS_RESOURCE)) {
            if (in != null) {
                defaults.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DEFAULTS_RESOURCE, e);
        }
    }

    public static String get(String key) {
        // A key with neither a system property nor a default yields null, which reaches the
        // exception below.
        String value = System.getProperty(key, defaults.getProperty(key));
        if (value == null) {
            throw new IllegalStateException("No value for setting " + key);
        }
        return value.trim();
    }

    public static int getAsInt(String key) {
        // The value is trimmed first, so " 30 " parses as 30, but a blank value throws
        // NumberFormatException.
        return Integer.parseInt(get(key));
    }
}
