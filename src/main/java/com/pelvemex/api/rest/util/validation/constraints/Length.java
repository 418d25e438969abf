/*
 * Declares a length constraint on strings whose bounds are copied into the validator once and then
 * compared against String.length.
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
 * A string of min to max characters. A null value passes.
 */
@Documented
@Constraint(validatedBy = Length.Validator.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface Length {

    // {min} and {max} are filled from this annotation's attributes by the interpolator that
    // ValidationUtil sets up.
    String message() default "length must be between {min} and {max}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    int min() default 0;

    int max() default Integer.MAX_VALUE;

    class Validator implements ConstraintValidator<Length, String> {
        private int min;
        private int max;

        @Override
        public void initialize(Length constraint) {
            // Runs before any isValid call for this annotation instance, so the bounds are set by
            // then.
            min = constraint.min();
            max = constraint.max();
        }

        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            // Counts UTF-16 chars with no trimming, both ends inclusive. With min 1 and max 5,
            // "abc" passes, "" fails and "  " passes.
            return value == null || (value.length() >= min && value.length() <= max);
        }
    }
}
