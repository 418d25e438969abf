/*
 * Runs every constraint declared on a bean through one shared validator factory and turns any
 * violations into a single ValidationException. Its text is sorted, so the same failures always
 * give the same message. Callers check a DTO by calling ensureJsr303Valid and catching the
 * exception.
 */
package com.pelvemex.api.rest.util.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidationException;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

/**
 * Checks the bean validation (JSR 303) constraints that the DTOs declare.
 */
public class ValidationUtil {

    /**
     * Built once when the class loads. The parameter interpolator fills placeholders such as {min}
     * and {max} from the annotation attributes, without an expression language.
     */
    private static final ValidatorFactory FACTORY = Validation.byDefaultProvider().configure()
            .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory();

    private ValidationUtil() {
    }

    /**
     * @throws ValidationException naming each violated property and its rule, in property order,
     *         e.g. "emailConfig.fromEmail must be a valid e-mail address"
     */
    public static <T> void ensureJsr303Valid(T bean) throws ValidationException {
        if (bean == null) {
            throw new ValidationException("No object given");
        }
        Validator validator = FACTORY.getValidator();
        Set<ConstraintViolation<T>> violations = validator.validate(bean);
        if (!violations.isEmpty()) {
            List<String> messages = new ArrayList<>();
            for (ConstraintViolation<T> v : violations) {
                messages.add(v.getPropertyPath() + " " + v.getMessage());
            }
            // The violation set has no fixed order, so sorting keeps the text stable. For example,
            // "port must be ..." and "host must be ..." join as "host ...; port ...".
            Collections.sort(messages);
            throw new ValidationException(StringUtils.join(messages, "; "));
        }
    }
}
