package com.pelvemex.util;

import com.pelvemex.systemproperty.SmSystemPropertyName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

/**
 * SystemPropertiesUtil provides access to system properties
 * that can be modified by the user.
 * Also, this class is responsible for:
 * - reading "default system settings" from the tomcat web.xml file
 * - reading system properties from the tru-weights.properties file
 * - reading "user-modifiable system properties" from a custom.properties file
 * These system settings are set as system properties (associated with
 * the Java Virtual Machine).
 */
public class SystemPropertiesUtil {

    private final static Logger logger = Logger.getLogger("util");

    public final static String TRU_PROPERTIES_FILE_NAME = File.separator + "WEB-INF" +
            File.separator + "tru-weights.properties";
    public final static String WEBXML_PROPERTIES_FILE_NAME = File.separator + "WEB-INF" +
            File.separator + "web.xml";

    /**
     * Read once at class load from persist.syncdir, with a fixed default path when the property is
     * unset.
     */
    public final static String SYNC_DIR =
            System.getProperty("persist.syncdir", "/var/pgsql/sync-dir");
    public final static String CUSTOM_PROPERTIES_DIR = SYNC_DIR +
            File.separator + "properties";
    public final static String CUSTOM_PROPERTIES_FILE_NAME = SYNC_DIR +
            File.separator + "properties" +
            File.separator + "custom.properties";

    private static SystemPropertiesUtil instance;

    /**
     * Static and set through setServletContext; it must be set before any method that reads
     * web.xml parameters. The asserts only fire when assertions are enabled.
     */
    private static ServletContext servletContext;

    public static synchronized SystemPropertiesUtil getInstance() {
        if (instance == null) {
            instance = new SystemPropertiesUtil();
        }
        return instance;
    }

    public synchronized void setServletContext(ServletContext servletContext) {
        SystemPropertiesUtil.servletContext = servletContext;
    }

    /**
     * Load default system properties from the tomcat web.xml file
     * and set them as system properties.
     */
    public synchronized void loadDefaultTomcatWebXml() {
        logger.info("loadDefaultTomcatWebXml...");
        assert servletContext != null : "servletContext is null and this is a programming error.";
        Enumeration webXmlParams = servletContext.getInitParameterNames();
        while (webXmlParams.hasMoreElements()) {
            String currentParam = (String) webXmlParams.nextElement();
            String currentValue = servletContext.getInitParameter(currentParam);
            // Set this param as a system property
            System.setProperty(currentParam,  currentValue);
            Log.log(Log.Message.WEB_PARAMS_READ, new Object[]{currentParam, currentValue});
        }
    }

    /**
     * Load default system properties from the file (tru-weights.properties)
     * and set them as system properties (associated with the Java Virtual Machine)
     */
    public synchronized Properties loadAndSetTruProperties() {
        logger.info("loadAndSetTruProperties");
        assert servletContext != null : "servletContext is null and this is a programming error.";
        try {
            String realPath = servletContext.getRealPath(TRU_PROPERTIES_FILE_NAME);
            Properties p = loadCustomProperties(realPath);
            Properties sp = System.getProperties();
            // System.getProperties() is the live JVM property set, so file values take effect
            // here; the returned object is that same set.
            sp.putAll(p);

            return sp;
        } catch (Exception ex) {
            Log.log(Log.Message.TRU_WEIGHT_PROPERTIES_READ_ERROR,
                    new Object[]{TRU_PROPERTIES_FILE_NAME, Log.backtrace(ex)});
            // Null signals a failed read; callers must check for it.
            return null;
        }
    }

    /**
     * Load custom system properties from the file (custom.properties)
     * and set them as system properties (associated with the Java Virtual Machine)
     */
    public synchronized Properties loadAndSetCustomProperties() {
        logger.info("loadAndSetCustomProperties");
        File customPropFile = new File(CUSTOM_PROPERTIES_FILE_NAME);
        // A missing file, or a directory at that path, returns null without logging, just as a
        // read failure does.
        if ((! customPropFile.exists()) || (customPropFile.isDirectory())){
            return null;
        } else {
            try {
                Properties p = loadCustomProperties(CUSTOM_PROPERTIES_FILE_NAME);
                logger.info("custom properties: " + p);
                Properties sp = System.getProperties();
                sp.putAll(p);
                return sp;
            } catch (Exception ex) {
                Log.log(Log.Message.CUSTOM_PROPERTIES_READ_ERROR,
                        new Object[]{CUSTOM_PROPERTIES_FILE_NAME, Log.backtrace(ex)});
                return null;
            }
        }
    }

    /**
     * @param filename to load customized settings from
     * @return list of properties from this file
     * @throws IOException
     */
    public synchronized Properties loadCustomProperties(String filename) throws IOException {
        logger.info("loading loadCustomProperties: " + filename);
        Properties properties = new Properties();
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(filename);
            // Open and load failures propagate to the caller; a failure to close is only logged at
            // debug level.
            properties.load(inStream);
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception e) {
                logger.debug("Failed to close input stream of file '" + filename + "', reason: " +  e.toString());
            }
        }
        return properties;
    }

    /**
     * Create empty custom properties file and directory if not already
     * done, else do nothing.
     */
    public synchronized void createCustomPropertiesIfNotExists() {
        File cpDir = new File(CUSTOM_PROPERTIES_DIR);
        // mkdir creates only the last directory, so SYNC_DIR itself must already exist.
        if (! cpDir.exists()) {
            cpDir.mkdir();
            logger.debug("created " + CUSTOM_PROPERTIES_DIR);
        }
        File cpFilename = new File(CUSTOM_PROPERTIES_FILE_NAME);
        try {
            // createNewFile leaves an existing file untouched, so saved values survive.
            cpFilename.createNewFile();
        } catch (IOException e) {
            Log.log(Log.Message.CUSTOM_PROPERTIES_CREATE_ERROR,
                    new Object[]{CUSTOM_PROPERTIES_FILE_NAME, Log.backtrace(e)});
        }
    }

    /**
     * @param map values to be stored in the custom properties file
     * @return a properties object with all custom properties that exist
     * @throws IOException
     */
    public synchronized Properties saveCustomProperties(Map<String, String> map) throws IOException {
        Properties properties = new Properties();

        // A null or empty map returns an empty Properties and never touches the file.
        if (MapUtils.isEmpty(map)) {
            return properties;
        }

        File cpDir = new File(CUSTOM_PROPERTIES_DIR);
        if (! cpDir.exists()) {
            cpDir.mkdir();
            logger.debug("created " + CUSTOM_PROPERTIES_DIR);
        }
        File cpFilename = new File(CUSTOM_PROPERTIES_FILE_NAME);
        cpFilename.createNewFile();

        Properties systemProperties = System.getProperties();
        Set<String> removedProperties = new HashSet<>();

        FileOutputStream outStream = null;
        try {
            properties = loadCustomProperties(CUSTOM_PROPERTIES_FILE_NAME);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // A null value means delete: the key is dropped from both the file and the live
                // system properties, and its web.xml default is restored below.
                if (entry.getValue() == null) {
                    properties.remove(entry.getKey());
                    systemProperties.remove(entry.getKey());
                    removedProperties.add(entry.getKey());
                } else {
                    properties.setProperty(entry.getKey(), entry.getValue());
                    systemProperties.setProperty(entry.getKey(), entry.getValue());
                }
            }
            // The file is rewritten in full from the merged set of existing and new entries.
            outStream = new FileOutputStream(CUSTOM_PROPERTIES_FILE_NAME);
            properties.store(outStream, null);
            if (!removedProperties.isEmpty()) {
                // This runs after the store, so only the in-memory defaults change and the file
                // keeps the key removed.
                restoreDefaultProperties(removedProperties);
            }
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception e) {
                logger.debug("Failed to close input stream of file '" + CUSTOM_PROPERTIES_FILE_NAME + "', reason: " +  e.toString());
            }
        }

        return properties;
    }

    /**
     * Only keys that are also web.xml init parameters get a value back; any other removed key
     * stays unset.
     */
    private synchronized void restoreDefaultProperties(Set<String> keys) {
        assert servletContext != null : "servletContext is null and this is a programming error.";
        if (keys == null || keys.isEmpty()) {
            return;
        }

        Enumeration webXmlParams = servletContext.getInitParameterNames();
        while (webXmlParams.hasMoreElements()) {
            String currentParam = (String) webXmlParams.nextElement();
            if (keys.contains(currentParam)) {
                String currentValue = servletContext.getInitParameter(currentParam);
                // Set this param as a system property
                System.setProperty(currentParam,  currentValue);
                Log.log(Log.Message.RESTORE_SYSTEM_PROPERTY, new Object[]{currentParam, currentValue});
            }
        }
    }

    /**
     * getDefaultValue returns the web.xml value, or null if there is no such parameter. getValue
     * returns the current JVM value, which custom properties may override.
     */
    public String getDefaultValue(SmSystemPropertyName smSystemPropertyName) {
        return servletContext.getInitParameter(smSystemPropertyName.getPropertyName());
    }

    public String getValue(SmSystemPropertyName smSystemPropertyName) {
        return System.getProperty(smSystemPropertyName.getPropertyName());
    }
}
