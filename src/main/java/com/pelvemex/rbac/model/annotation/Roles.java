package com.pelvemex.rbac.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to allow access to a resource based on the roles
 * a user has.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Roles
{
    /**
     * Roles allowed to access the annotated method.
     */
    String allowedRoles();
}
