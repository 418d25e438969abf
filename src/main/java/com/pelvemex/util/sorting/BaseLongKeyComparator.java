/*
 * Orders objects by a Long key taken from getKey, comparing the two keys with Long.compare and
 * negating the result when the sort order inherited from BaseKeyComparator is descending.
 */
package com.pelvemex.util.sorting;

import com.pelvemex.util.Util;

public class BaseLongKeyComparator extends BaseKeyComparator
{

	public BaseLongKeyComparator(String keyFieldName, String sortOrder) {
		super(keyFieldName, sortOrder);
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		Long key1 = (Long) getKey(obj1);
		Long key2 = (Long) getKey(obj2);

		int compValue = 0;
		// If either key is null the pair counts as equal and the sort order is not applied.
		if (key1 != null && key2 != null) {
			compValue = Long.compare(key1, key2);
		} else {
			return 0;
		}

		if (sortOrder.equalsIgnoreCase(Util.ASCENDING)) {
			return compValue;
		} else {
			return -compValue;
		}
	}

	@Override
	public Object getKey(Object obj) {
		return new Long(0);
	}
}
