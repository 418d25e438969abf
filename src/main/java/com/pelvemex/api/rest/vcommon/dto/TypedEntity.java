/*
 * Marker interface with no members, implemented by the PelvemexObject base class.
 */
package com.pelvemex.api.rest.vcommon.dto;

import com.pelvemex.api.rest.annotations.Undocumented;

@Undocumented
public interface TypedEntity {

}
