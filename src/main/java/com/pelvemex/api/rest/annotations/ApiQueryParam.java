/*
 * Runtime marker for fields that sets how a query parameter is handled: multi-valued, skip
 * validation, skip population, a custom setter, a description and an alternate alias. The flags
 * default to false and the strings to empty.
 */
package com.pelvemex.api.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ApiQueryParam {
    boolean multiValued() default false;

    boolean skipValidateField() default false;

    boolean skipPopulateField() default false;

    String customSetterMethod() default "";

    String description() default "";

    String alternateQueryAlias() default "";
}
