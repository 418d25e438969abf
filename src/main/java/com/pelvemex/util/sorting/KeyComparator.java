package com.pelvemex.util.sorting;

import java.util.Comparator;

/**
 * This interface is using java.util.Comparator, and it is designed to be used
 * to compare two objects based on the key field.
 * 
 */
public interface KeyComparator extends Comparator {

	/**
	 * Get the key on which the objects should be compared.
	 * 
	 * @param obj the object from which the key is obtained
	 * @return the key object
	 */
	public Object getKey(Object obj);
}
