/*
 * Declares a constraint that accepts an IP literal or a dotted host name. It checks the IP form
 * first and tries the label pattern only when that fails.
 */
package com.pelvemex.api.rest.util.validation.constraints;

import com.google.common.net.InetAddresses;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.regex.Pattern;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * A host name of dot-separated labels (RFC 1123) or an IP address. A null value passes.
 */
@Documented
@Constraint(validatedBy = HostName.Validator.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface HostName {

    String message() default "must be a valid host name or IP address";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<HostName, String> {
        /**
         * Each label is 1 to 63 characters, starting and ending with a letter or digit, with
         * hyphens only inside. "my-host.local" passes and "-host" fails.
         */
        private static final Pattern LABELS = Pattern.compile(
                "^[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*$");

        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            if (value == null) {
                return true;
            }
            String v = value.trim();
            // The 253-character cap applies to the trimmed name and not to IP literals. An empty
            // or blank value fails both checks.
            return InetAddresses.isInetAddress(v) || (v.length() <= 253 && LABELS.matcher(v).matches());
        }
    }
}
