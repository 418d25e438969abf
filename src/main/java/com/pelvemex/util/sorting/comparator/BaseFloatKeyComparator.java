/*
 * Orders objects by a Float key, reducing the difference of the two keys to its sign and negating
 * it for descending order; a null key makes the pair compare as equal.
 */
package com.pelvemex.util.sorting.comparator;

import com.pelvemex.util.Util;
import com.pelvemex.util.sorting.BaseKeyComparator;

public class BaseFloatKeyComparator extends BaseKeyComparator
{

	public BaseFloatKeyComparator(String keyFieldName, String sortOrder) {
		super(keyFieldName, sortOrder);
	}

	public int compare(Object obj1, Object obj2) {
		Float key1 = (Float) getKey(obj1);
		Float key2 = (Float) getKey(obj2);

		int compValue = 0;
		// TODO are we using null values. Do we care if they do not match?
		if (key1 != null && key2 != null) {
			float diff = key1 - key2;
			// A NaN difference fails both tests and yields 0; for example, 2.5 - 1.0 = 1.5 gives
			// 1.
			compValue = (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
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
		return new Float(0);
	}
}
