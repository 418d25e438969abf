/*
 * Member-less marker; default CLASS retention keeps it out of runtime reflection.
 */
package com.pelvemex.api.rest.annotations;

public @interface Undocumented
{
}
