/*
 * Declares a constraint for a list of e-mail addresses in one string, splitting it and matching
 * each part with Email's pattern.
 */
package com.pelvemex.api.rest.util.validation.constraints;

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
 * E-mail addresses separated by commas or semicolons, each valid as {@link Email}. A null value passes.
 */
@Documented
@Constraint(validatedBy = MultipleEmail.Validator.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface MultipleEmail {

    String message() default "must be a list of valid e-mail addresses";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<MultipleEmail, String> {

        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            if (value == null) {
                return true;
            }
            // Blank input fails at once, before any splitting.
            if (value.trim().isEmpty()) {
                return false;
            }
            for (String address : value.split("[,;]")) {
                if (!Email.Validator.PATTERN.matcher(address.trim()).matches()) {
                    return false;
                }
            }
            return true;
        }
    }
}
