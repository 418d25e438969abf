/*
 * Drives PelvemexAppContextListener through contextInitialized and contextDestroyed, using a
 * ServletContext built as a dynamic proxy over the context-param entries of
 * src/main/webapp/WEB-INF/web.xml. The test points persistence at temporary folders, sets the
 * FakeStub flags and subscribes to two event types. It then starts a listener subclass that skips
 * the database wait and the service start-up. It checks the custom properties file, the first
 * event, a published event, and the stopping state after shutdown. @After restores the properties
 * and flags captured when the test instance was built.
 */
package com.pelvemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.management.FakeStub;
import com.pelvemex.platform.dataTransfer.PelvemexAppServerState;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start of the web application with its own web.xml: on a system without HA the listener creates
 * the custom properties file, starts the event dispatcher and makes this controller primary, so
 * subscribers get HA_BECOME_PRIMARY and the events published after it. The databases and the
 * managers are left out.
 */
public class PelvemexAppContextListenerTest {
    /**
     * A relative path, so the test has to run from the module root where src/main/webapp exists.
     */
    private static final String WEBAPP = "src/main/webapp";

    /**
     * Captured when JUnit builds the test instance, before the test body changes anything; the
     * clone keeps later setProperty calls out of this copy.
     */
    private final Properties savedProperties = (Properties) System.getProperties().clone();
    private final boolean savedFakeHa = FakeStub.FAKE_HA_IS_ENABLED;
    private final boolean savedFakeHaResult = FakeStub.FAKE_HA_IS_ENABLED_RESULT;

    @After
    public void restore() {
        System.setProperties(savedProperties);
        FakeStub.FAKE_HA_IS_ENABLED = savedFakeHa;
        FakeStub.FAKE_HA_IS_ENABLED_RESULT = savedFakeHaResult;
    }

    @Test
    public void eventsPublishedAfterTheStartReachTheirSubscribers() throws Exception {
        File jsonDb = Files.createTempDirectory("json-db").toFile();
        System.setProperty("persist.root", jsonDb.getPath());
        File syncDir = Files.createTempDirectory("sync-dir").toFile();
        System.setProperty("persist.syncdir", syncDir.getPath());
        // These static flags set up the no-HA case from the class comment, and @After puts them
        // back.
        FakeStub.FAKE_HA_IS_ENABLED = true;
        FakeStub.FAKE_HA_IS_ENABLED_RESULT = false;

        // Filled by the subscriber on the event service's thread, and read by the test with timed
        // polls.
        final BlockingQueue<EventType> received = new LinkedBlockingQueue<EventType>();
        EventSelector selector = new EventSelector();
        // Only these two types reach the subscriber, so the first poll sees HA_BECOME_PRIMARY and
        // none of the other start-up events.
        selector.select(EventType.HA_BECOME_PRIMARY);
        selector.select(EventType.REFRESH_VM);
        // Subscribed before the listener starts, so the HA_BECOME_PRIMARY raised during start-up
        // is not missed.
        EventService.getInstance().subscribe(new EventSubscriber() {
            @Override
            public void accept(Event e, Object o) {
                received.add(e.getType());
            }
        }, selector, null);

        PelvemexAppContextListener listener = new PelvemexAppContextListener() {
            @Override
            protected boolean waitForDatabases() {
                // Reports the databases as ready without checking them.
                return true;
            }

            @Override
            protected void startServices(ServletContext servletContext) {
            }
        };
        ServletContextEvent event = new ServletContextEvent(servletContext(contextParameters()));
        listener.contextInitialized(event);
        try {
            // the user-set system properties' file, empty at first, that the full list reads
            assertTrue(new File(syncDir, "properties/custom.properties").isFile());
            assertEquals(EventType.HA_BECOME_PRIMARY, received.poll(60, TimeUnit.SECONDS));
            EventService.getInstance().publish(new Event(EventType.REFRESH_VM, null));
            assertEquals(EventType.REFRESH_VM, received.poll(60, TimeUnit.SECONDS));
        } finally {
            // Runs in finally, so the listener is shut down even when an assertion fails.
            listener.contextDestroyed(event);
        }
        // getServerState is static, so it can still be read after contextDestroyed has run.
        assertEquals(PelvemexAppServerState.STOPPING, PelvemexAppContextListener.getServerState());
    }

    /**
     * Takes the first param-name and param-value of each context-param; a later entry with the
     * same name overwrites an earlier one in the map.
     */
    private static Map<String, String> contextParameters() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(WEBAPP, "WEB-INF/web.xml")).getElementsByTagName("context-param");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            params.put(e.getElementsByTagName("param-name").item(0).getTextContent(),
                    e.getElementsByTagName("param-value").item(0).getTextContent());
        }
        return params;
    }

    /**
     * Answers only three ServletContext methods, and every other call returns null.
     */
    private static ServletContext servletContext(final Map<String, String> params) {
        return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getInitParameterNames")) {
                            return Collections.enumeration(params.keySet());
                        } else if (method.getName().equals("getInitParameter")) {
                            return params.get(args[0]);
                        } else if (method.getName().equals("getRealPath")) {
                            // Resolves against the source webapp folder; for example,
                            // "/WEB-INF/web.xml" gives src/main/webapp/WEB-INF/web.xml.
                            return new File(WEBAPP, (String) args[0]).getPath();
                        }
                        return null;
                    }
                });
    }
}
