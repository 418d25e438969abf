/*
 * Runtime method annotation that lists v310 ErrorCodes values. The codes element is required and
 * has no default.
 */
package com.pelvemex.api.rest.annotations;

import com.pelvemex.api.rest.v310.ErrorCodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Errors {
    ErrorCodes[] codes();
}
