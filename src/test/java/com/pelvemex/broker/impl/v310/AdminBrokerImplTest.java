/*
 * Points the sync folder at a temporary directory for this class and restores all system
 * properties afterwards, then drives AdminBrokerImpl while reading results back through
 * SystemPropertiesUtil, the custom properties file and the crashpoint manager. A proxied
 * ServletContext plays web.xml with a single context parameter whose default value the test
 * chooses. The property test needs SystemPropertiesUtil to have been loaded with this same sync
 * folder and skips otherwise. The debug-point test switches the internal API on and off through a
 * system property between broker calls.
 */
package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.util.SystemPropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The internal admin REST broker: system properties set for this run or kept in the custom
 * properties file that the next start loads, and the crash, delay and exception points, which
 * answer only while the internal API is enabled.
 */
public class AdminBrokerImplTest {
    private static final String KEY = "pelvemex.admin.test.interval";
    private static final String INTERNAL_API = "pelvemex.restapi.internal.enable";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A copy of all system properties taken before the sync folder changes; it is put back after
     * the class, which also undoes the internal API switch.
     */
    private static Properties savedProperties;

    private final AdminBrokerImpl broker = new AdminBrokerImpl();

    @BeforeClass
    public static void useOwnSyncDir() throws Exception {
        savedProperties = (Properties) System.getProperties().clone();
        System.setProperty("persist.syncdir", tmp.getRoot().getPath());
    }

    @AfterClass
    public static void restore() {
        System.setProperties(savedProperties);
    }

    /** The web application's context, with KEY among web.xml's context parameters. */
    private static ServletContext webXml(final String defaultValue) {
        // Answers only the init-parameter calls: the only name is KEY, and its value is
        // defaultValue; every other method returns null.
        return (ServletContext) Proxy.newProxyInstance(AdminBrokerImplTest.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getInitParameterNames")) {
                            return Collections.enumeration(Collections.singleton(KEY));
                        }
                        if (method.getName().equals("getInitParameter")) {
                            return KEY.equals(args[0]) ? defaultValue : null;
                        }
                        return null;
                    }
                });
    }

    private static Properties customPropertiesFile() throws Exception {
        Properties p = new Properties();
        // Read from disk on every call, so the assertions see what the broker actually wrote.
        try (FileInputStream in = new FileInputStream(SystemPropertiesUtil.CUSTOM_PROPERTIES_FILE_NAME)) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void persistedPropertiesOutliveARestartAndClearingRestoresTheDefault() throws Exception {
        // The custom properties file lives under the sync folder that SystemPropertiesUtil read when
        // it was loaded; write only under this test's own.
        assumeTrue("SystemPropertiesUtil was loaded with another sync folder",
                SystemPropertiesUtil.SYNC_DIR.equals(tmp.getRoot().getPath()));
        SystemPropertiesUtil util = SystemPropertiesUtil.getInstance();
        util.setServletContext(webXml("15"));
        // Loading web.xml makes its default of 15 visible through the broker.
        util.loadDefaultTomcatWebXml();
        assertEquals("15", broker.getSystemProperty(KEY));

        // With persist set to true the value applies at once and is also written to the custom
        // file.
        broker.setSystemProperty(KEY, "30", true);
        assertEquals("30", broker.getSystemProperty(KEY));
        assertEquals("30", customPropertiesFile().getProperty(KEY));

        // the next start: web.xml first, then the custom properties
        util.loadDefaultTomcatWebXml();
        util.loadAndSetCustomProperties();
        // The stored 30 wins over the web.xml 15 because the custom properties load second.
        assertEquals("30", broker.getSystemProperty(KEY));

        // Clearing with persist set to true falls back to the web.xml default of 15 and removes
        // the key from the file.
        broker.clearSystemProperty(KEY, true);
        assertEquals("15", broker.getSystemProperty(KEY));
        assertFalse(customPropertiesFile().containsKey(KEY));

        // With persist set to false the value holds for this run only, and the file gets no entry.
        broker.setSystemProperty(KEY, "45", false);
        assertEquals("45", broker.getSystemProperty(KEY));
        assertNull(customPropertiesFile().getProperty(KEY));
    }

    @Test
    public void debugPointsAnswerOnlyWhileTheInternalApiIsEnabled() throws Exception {
        String point = "com.pelvemex.admin.test.beforeWrite";
        // With the switch off the broker throws UnsupportedApiException, and exceptionPoint then
        // returns normally because nothing was set.
        System.setProperty(INTERNAL_API, "false");
        try {
            broker.setExceptionPoint(point, IllegalStateException.class.getName());
            fail("an exception point was set with the internal API disabled");
        } catch (UnsupportedApiException expected) {
        }
        CrashpointManagerImpl.getInstance().exceptionPoint(point);

        // Once the switch is on, the point makes exceptionPoint throw the named exception class
        // until it is cleared.
        System.setProperty(INTERNAL_API, "true");
        broker.setExceptionPoint(point, IllegalStateException.class.getName());
        try {
            CrashpointManagerImpl.getInstance().exceptionPoint(point);
            fail("the exception point did not throw");
        } catch (IllegalStateException expected) {
        }
        broker.clearExceptionPoint(point);
        CrashpointManagerImpl.getInstance().exceptionPoint(point);

        // The delay reads back as 20, and after all delay points are cleared it reads 0.
        broker.setDelayPoint(point, 20);
        assertEquals(20, CrashpointManagerImpl.getInstance().getDelayPoint(point));
        broker.clearAllDelayPoints();
        assertEquals(0, CrashpointManagerImpl.getInstance().getDelayPoint(point));
    }
}
