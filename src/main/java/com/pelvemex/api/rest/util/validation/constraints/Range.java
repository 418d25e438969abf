/*
 * Declares a numeric range constraint whose bounds are copied into the validator once and compared
 * against each value's long form.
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
 * A number from min to max. A null value passes.
 */
@Documented
@Constraint(validatedBy = Range.Validator.class)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface Range {

    String message() default "must be between {min} and {max}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Defaults to 0, so a negative value fails unless min is set lower.
    long min() default 0;

    long max() default Long.MAX_VALUE;

    class Validator implements ConstraintValidator<Range, Number> {
        private long min;
        private long max;

        @Override
        public void initialize(Range constraint) {
            min = constraint.min();
            max = constraint.max();
        }

        @Override
        public boolean isValid(Number value, ConstraintValidatorContext context) {
            // Both ends are inclusive: with min 1 and max 65535, 0 fails and 65535 passes.
            // longValue drops any fraction, so a Double 5.9 is compared as 5.
            return value == null || (value.longValue() >= min && value.longValue() <= max);
        }
    }
}
