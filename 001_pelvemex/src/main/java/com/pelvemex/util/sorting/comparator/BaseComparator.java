/*
 * Holds a field name and a sort order for subclasses to compare on; an order that is null or not
 * exactly ASCENDING or DESCENDING falls back to ASCENDING.
 */
package com.pelvemex.util.sorting.comparator;

import com.pelvemex.util.Util;

import java.util.Comparator;

public class BaseComparator implements Comparator
{
	protected final String sortOrder;
	protected final String fieldName;

	public BaseComparator(String fieldName, String sortOrder) {
		if (sortOrder == null || (!sortOrder.equals(Util.ASCENDING) && !sortOrder.equals(Util.DESCENDING))) {
			sortOrder = Util.ASCENDING;
		}
		this.fieldName = fieldName;
		this.sortOrder = sortOrder;
	}

	public int compare(Object obj1, Object obj2) {
		// Subclasses override compare; this default reports every pair as equal.
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		return compare(this, obj) == 0;
	}
}
