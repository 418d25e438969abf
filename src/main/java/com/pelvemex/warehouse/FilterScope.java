package com.pelvemex.warehouse;

/**
 * A scope filter object used in data filtering.
 */
public interface FilterScope {
	
}
