/*
 * Declares a constraint for string e-mail addresses, checked by a nested validator whose compiled
 * pattern MultipleEmail reuses for each address in a list.
 */
package com.pelvemex.api.rest.util.validation.constraints;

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
 * An e-mail address (user@host); an empty one fails. A null value passes.
 */
@Documented
@Constraint(validatedBy = Email.Validator.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface Email {

    String message() default "must be a valid e-mail address";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<Email, String> {
        /**
         * One or more characters that are neither @ nor space, then dot-separated domain labels of
         * letters, digits and inner hyphens. "a@b" passes and "a@-b.com" fails.
         */
        static final Pattern PATTERN = Pattern.compile(
                "^[^@\\s]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*$");

        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            return value == null || PATTERN.matcher(value.trim()).matches();
        }
    }
}
