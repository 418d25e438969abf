/*
 * Marker for classes and fields that the audit log's JSON serialization skips when it writes
 * method arguments.
 */
package com.pelvemex.api.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditLogExclude {
}
