/*
 * Runtime method annotation that describes field filtering: the filters are required, the target
 * class defaults to Object, and the required, default and all field lists default to empty arrays.
 */
package com.pelvemex.api.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldFilter {
    Class<?> objectClass() default java.lang.Object.class;

    String[] filters();

    String[] requiredFields() default {};

    String[] defaultFields() default {};

    String[] allFields() default {};
}
