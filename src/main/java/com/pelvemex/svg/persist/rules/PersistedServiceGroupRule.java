/*
 * Abstract subtype of Updatable that adds no members; concrete persisted rules extend it.
 */
package com.pelvemex.svg.persist.rules;

import com.pelvemex.persist.Updatable;

public abstract class PersistedServiceGroupRule extends Updatable
{

}
