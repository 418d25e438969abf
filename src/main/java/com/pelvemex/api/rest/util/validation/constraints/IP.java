/*
 * Declares a constraint that accepts a string only when Guava parses it, after trimming, as an
 * IPv4 or IPv6 literal.
 */
package com.pelvemex.api.rest.util.validation.constraints;

import com.google.common.net.InetAddresses;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * An IPv4 (each part 0 to 255) or IPv6 address. A null value passes.
 */
@Documented
@Constraint(validatedBy = IP.Validator.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface IP {

    String message() default "must be a valid IP address";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<IP, String> {

        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            return value == null || InetAddresses.isInetAddress(value.trim());
        }
    }
}
