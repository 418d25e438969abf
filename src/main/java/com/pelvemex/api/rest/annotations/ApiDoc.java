/*
 * Runtime annotation for methods or fields that needs a type string and can name a query parameter
 * DTO and a parameter map. Both names default to empty.
 */
package com.pelvemex.api.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiDoc {
    String type();

    String queryParamDTO() default "";

    String queryParamsMap() default "";
}
