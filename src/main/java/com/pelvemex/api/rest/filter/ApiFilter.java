package com.pelvemex.api.rest.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This class is used to annotate both request filters and response filters.
 * A filter can be both a request and a response filter at the same time
 * An ApiFilterType of the annotation indicates the filter type
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Inherited
public @interface ApiFilter {

    // A class may list both types; FilterManager then adds the same single instance to both filter
    // lists.
    ApiFilterType[] value();

}
