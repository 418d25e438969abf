/*
 * Orders objects by the String key from the inherited getKey, which maps null to an empty string
 * and otherwise uses toString; keys are compared ignoring case, and the result is reversed for
 * descending order.
 */
package com.pelvemex.util.sorting;

import com.pelvemex.util.Util;

public class BaseStringKeyComparator extends BaseKeyComparator
{

	public BaseStringKeyComparator(String keyFieldName, String sortOrder) {
		super(keyFieldName, sortOrder);
	}

	public int compare(Object obj1, Object obj2) {
		String key1 = (String) getKey(obj1);
		String key2 = (String) getKey(obj2);

		int compValue = 0;
		if (key1 != null && key2 != null) {
			compValue = key1.compareToIgnoreCase(key2);
		} else {
			return 0;
		}

		if (sortOrder.equalsIgnoreCase(Util.ASCENDING)) {
			return compValue;
		} else {
			return -compValue;
		}
	}
}
