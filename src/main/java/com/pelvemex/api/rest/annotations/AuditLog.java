package com.pelvemex.api.rest.annotations;

import com.pelvemex.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that can be used to annotate methods in resources specifying that those methods
 * need to be logged.
 * <p/>
 * Arguments are logged using JSON object marshalling to get the string representation of the objects.
 * <p/>
 * The system property "com.pelvemex.auditlogininterceptor.argument.maxlen" determines the length overflow of the
 * arguments. (default 200)
 * <p/>
 *
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditLog {
    /**
     * The same message is used for both the SUCCESS and the FAILURE entries.
     */
    Log.Message logMessage();

    /**
     * When true, each call also logs USER_INVOKED_DEPRECATED_API, with deprecatedSince passed
     * along.
     */
    boolean deprecated() default false;

    String deprecatedSince() default "";
}
