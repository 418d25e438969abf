/*
 * Member-less marker kept at runtime for reflection, with no restriction on where it may be
 * placed.
 */
package com.pelvemex.api.rest.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UnpublishedApi
{
}
