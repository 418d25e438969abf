/*
 * Orders objects by a Boolean key, mapping false to 0 and true to 1, so ascending order puts false
 * first and descending order negates the difference.
 */
package com.pelvemex.util.sorting.comparator;

import com.pelvemex.util.Util;
import com.pelvemex.util.sorting.BaseKeyComparator;

public class BaseBooleanKeyComparator extends BaseKeyComparator
{

	public BaseBooleanKeyComparator(String keyFieldName, String sortOrder) {
		super(keyFieldName, sortOrder);
	}

	public int compare(Object obj1, Object obj2) {
		Boolean key1 = (Boolean) getKey(obj1);
		Boolean key2 = (Boolean) getKey(obj2);

		int compValue = 0;
		if (key1 != null && key2 != null) {
			int val1 = key1.booleanValue()? 1 : 0;
			int val2 = key2.booleanValue()? 1 : 0;
			// The difference stays within -1 to 1; for example, true against false gives 1 - 0 =
			// 1.
			compValue = val1 - val2;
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
		// FALSE will go first.
		return new Boolean(false);
	}
}
