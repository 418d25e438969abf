package com.pelvemex.api.rest.annotations;

import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.RestApiRoleTypes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * Provides a means for specifying required user roles for invoking a method
 *
 * Example: @RequiresRole(roles = {RestApiRoleTypes.Superadmin,
 * RestApiRoleTypes.SystemAdmin})
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresRole
{
    public static enum ServerType
    {
        VMSTORE,
        TGC
    }

    RestApiRoleTypes[] roles();

    ServerType[] serverTypes() default ServerType.VMSTORE;

}
