package com.pelvemex.api.rest.v310.broker;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.azeckoski.reflectutils.ReflectUtils;

/**
 *
 * Helper used to obtain certain introspection information about the broker impl of a REST broker.
 *
 */
public class BrokerImplInfo {

    /**
     * Holds every method declared directly on the concrete broker class, whatever its access
     * level. Methods inherited from superclasses are not included.
     */
    private Method[] declaredMethods;
    /**
     * Holds only method names, so overloads and any setter signature collapse into one entry.
     */
    private Set<String> delcaredMethodNames;

    /**
     *
     * @param brokerImpl is the required argument used to determine the introspection information.
     * @throws IllegalArgumentException is thrown in case of a missing/null argument.
     */
    public BrokerImplInfo(final Object brokerImpl) {
        // Fail fast with a clear message rather than a NullPointerException from getClass().
        if (brokerImpl == null) {
            throw new IllegalArgumentException("Argument is null");
        }

        // Uses the runtime class, so a subclass broker reports its own declared methods, not those
        // of its parent.
        this.declaredMethods = brokerImpl.getClass().getDeclaredMethods();

        // A HashSet gives constant-time lookups in isSetterImplemented.
        this.delcaredMethodNames = new HashSet<>();
        for (Method method : declaredMethods) {
            delcaredMethodNames.add(method.getName());
        }
    }

    /**
     *
     * @param propName is the property name of the field.
     * @return true if a setter method name exists, false otherwise.
     */
    public boolean isSetterImplemented(final String propName) {
        boolean result = false;

        // A null property name never matches and returns false.
        if (propName != null) {
            ReflectUtils.getInstance();
            // For example, the property "size" is looked up as "setSize".
            String setter = "set" + ReflectUtils.capitalize(propName);
            // Matches by name only. Any declared method with that name counts, whatever its
            // parameters or access.
            if (delcaredMethodNames.contains(setter)) result = true;
        }

        // False when propName is null or when no declared method has the setter name.
        return result;
    }
}
