package com.pelvemex.api.rest.annotations;

import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation should be placed on a field of a query param DTO.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Filter {
    /**
     * One query-param field can map to several schema attributes. Each attribute names its
     * reference, a wrapping filter class and the field type used for filtering.
     */
    Attribute[] mappedToAttributes();

    @Retention(RetentionPolicy.RUNTIME)
    @interface Attribute {
        /*
         * This is the attribute in the related object in the schema
         */
        String ref();

        /*
         * Whether this attribute needs to be wrapped in other filter
         */
        Class<? extends SortFilterAttribute> wrappingFilter();

        /*
         * Type of field this filter uses
         */
        FilterBy.FilterByFieldType filterByFieldType();
    }
}
