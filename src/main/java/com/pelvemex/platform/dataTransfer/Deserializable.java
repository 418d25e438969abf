/*
 * Gives subclasses a readResolve that checks that every field declared on the runtime class and
 * not marked OptionalField is non-null. It throws RuntimeException on the first null and returns
 * this when all of them pass.
 */
package com.pelvemex.platform.dataTransfer;

import java.lang.reflect.Field;

public abstract class Deserializable {

    public Object readResolve() {

        // getDeclaredFields sees only the concrete class's own fields, static ones included, and
        // not inherited ones; primitive fields are boxed, so they always pass.
        Field[] fields = getClass().getDeclaredFields();
        for (Field f : fields) {
            if (f.isAnnotationPresent(OptionalField.class)) {
                continue;
            }
            Object o = null;

            boolean wasAccessible = f.isAccessible();

            f.setAccessible(true);
            try {
                o = f.get(this);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not get value of field '" + f.getName() + "' in class " + getClass() + " due to an IllegalAccessException.");
            } finally {
                f.setAccessible(wasAccessible);
            }

            if (o == null) {
                throw new RuntimeException("Required field '" + f.getName() + "' in class " + getClass() + " was not initialized.");
            }

        }

        return this;

    }

}
