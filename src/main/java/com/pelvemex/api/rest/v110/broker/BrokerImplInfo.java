/*
 * Records the method names declared directly on an object's class, so callers can ask whether it
 * declares a setter for a given property name.
 */
package com.pelvemex.api.rest.v110.broker;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.azeckoski.reflectutils.ReflectUtils;

public class BrokerImplInfo {

    private Method[] declaredMethods;

    private Set<String> delcaredMethodNames;

    /**
     * Constructor.
     *
     * @param impl
     *            Impl object
     */
    public BrokerImplInfo(Object impl) {
        if (impl == null) {
            throw new IllegalArgumentException("Argument is null");
        }

        // getDeclaredMethods leaves out inherited methods, so a setter defined only in a
        // superclass is reported as not implemented.
        declaredMethods = impl.getClass().getDeclaredMethods();
        delcaredMethodNames = new HashSet<>();
        for (Method m : declaredMethods) {
            delcaredMethodNames.add(m.getName());
        }
    }

    /**
     * Method to check the implementation.
     *
     * @param propertyName
     *            String
     * @return boolean
     */
    public boolean isSetterImplemented(String propertyName) {
        boolean result = false;

        // A null property name yields false without consulting the name set.
        if (propertyName != null) {
            // Only the method name is matched, so overloads and parameter types make no
            // difference.
            String setterName = "set" + ReflectUtils.getInstance().capitalize(propertyName);
            if (delcaredMethodNames.contains(setterName)) {
                result = true;
            }
        }

        return result;
    }
}
