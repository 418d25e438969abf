/*
 * Reads every context-param of the web application's web.xml into a map and wraps that map in a
 * ServletContext built as a dynamic proxy. The proxy answers only three methods: parameter names,
 * parameter values, and real paths under the webapp folder. The proxy is then handed to the
 * SystemPropertiesUtil singleton before its two loads run.
 */
package com.pelvemex.util;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test helper: sets the web application's settings (web.xml's context parameters and
 * tru-weights.properties) as system properties, through SystemPropertiesUtil as the start does.
 */
public final class WebAppSettings {
    /**
     * A relative path, resolved against the JVM's working directory, so callers must run from the
     * folder that holds src.
     */
    private static final String WEBAPP = "src/main/webapp";

    private WebAppSettings() {
    }

    public static void load() throws Exception {
        final Map<String, String> params = new HashMap<String, String>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(WEBAPP, "WEB-INF/web.xml")).getElementsByTagName("context-param");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            // Only the first param-name and param-value of each context-param are read. A repeated
            // name overwrites the earlier value in the HashMap. A context-param lacking either
            // child makes item(0) return null and the call throw NullPointerException.
            params.put(e.getElementsByTagName("param-name").item(0).getTextContent(),
                    e.getElementsByTagName("param-value").item(0).getTextContent());
        }
        // Any other ServletContext method returns null here; for a method with a primitive return
        // type the proxy then throws NullPointerException instead.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getInitParameterNames")) {
                            return Collections.enumeration(params.keySet());
                        } else if (method.getName().equals("getInitParameter")) {
                            return params.get(args[0]);
                        } else if (method.getName().equals("getRealPath")) {
                            // A context path such as /WEB-INF/web.xml becomes
                            // src/main/webapp/WEB-INF/web.xml where the separator is /, because
                            // File joins an absolute child onto the parent.
                            return new File(WEBAPP, (String) args[0]).getPath();
                        }
                        return null;
                    }
                });
        SystemPropertiesUtil properties = SystemPropertiesUtil.getInstance();
        properties.setServletContext(context);
        properties.loadDefaultTomcatWebXml();
        properties.loadAndSetTruProperties();
    }
}
