/*
 * Runs before each intercepted call and decides whether a field filter applies to it. When the
 * caller's class is outside the application's own package prefix and the target is a Resource
 * whose method carries FieldFilter, it reads the resource's uriInfo field by reflection. If the
 * query holds a supported filter parameter, it stores a new ObjectFieldFilter in the per-thread
 * holder. Any exception in this is logged at info level, and the call still goes ahead unfiltered.
 */
package com.pelvemex.api.rest.annotations;

import com.pelvemex.api.rest.v310.Resource;

import java.lang.reflect.Field;
import java.util.Set;

import javax.ws.rs.core.UriInfo;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;
import org.reflections.ReflectionUtils;

/**
 * Call the FieldFilter annotation processor
 */
public class ObjectFieldFilterInterceptor implements MethodInterceptor
{
    protected static final Logger logger = Logger.getLogger("restapi");

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable
    {
        // The filter is set up before proceed, so it is already in the holder while the resource
        // method runs.
        getFieldFilters(invocation);
        return invocation.proceed();
    }

    /**
     * Returns the class name of the stack frame at the given depth. Frame 0 is normally
     * getStackTrace itself.
     */
    String getCallerClassName(int level)
    {
        return Thread.currentThread().getStackTrace()[level].getClassName();
    }

    // we only apply the field filter if it's not called from pelvemex code, as we manage their
    // resources manually, therefore, we don't want them to worry about stripping fields afterwards.
    boolean isEligibleCaller(String callerClassName)
    {
        return !callerClassName.startsWith("com.pelvemex.");
    }

    void getFieldFilters(MethodInvocation invocation)
    {
        // This returns before clear, so for internal callers the holder keeps whatever value it
        // already had.
        if (!isEligibleCaller(getCallerClassName(7)))
        {
            return;
        }

        // Cleared first, so a target that is not a Resource, a method without the annotation, or a
        // query without filter parameters all leave the holder empty.
        ObjectFieldFilter.clear();

        Object target = invocation.getThis();

        if (target instanceof Resource)
        {
            Resource resource = (Resource) target;
            try
            {
                FieldFilter fieldFilterAnnotation = invocation.getMethod().getAnnotation(FieldFilter.class);
                if (fieldFilterAnnotation != null)
                {
                    // Needs exactly one field named uriInfo in the resource's class hierarchy;
                    // none or several means no filter is set.
                    Set<Field> fields = ReflectionUtils.getAllFields(resource.getClass(), ReflectionUtils.withName("uriInfo"));
                    if (fields.size() == 1)
                    {
                        Field uriInfoField = fields.iterator().next();
                        boolean isAccessible = uriInfoField.isAccessible();
                        if (!isAccessible)
                        {
                            uriInfoField.setAccessible(true);
                        }
                        UriInfo uriInfo = (UriInfo) uriInfoField.get(resource);
                        // The original accessibility is restored right after the read.
                        if (!isAccessible)
                        {
                            uriInfoField.setAccessible(false);
                        }

                        if (ObjectFieldFilter.hasFilterParams(fieldFilterAnnotation, uriInfo.getQueryParameters()))
                        {
                            ObjectFieldFilter.set(new ObjectFieldFilter(fieldFilterAnnotation, uriInfo.getQueryParameters()));
                        }
                    }
                }
            }
            catch (Exception e)
            {
                logger.info("Failed to populate field filter. Error: " + e.getMessage());
            }
        }
    }
}
