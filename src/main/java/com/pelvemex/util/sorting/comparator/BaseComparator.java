/*
 * Holds a field name and a sort order for comparators, falling back to ascending when the order is
 * null or is not an exact, case-sensitive match for either constant; equality and hashing depend
 * on class, order and field name.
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
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is defined by the class, field name and sort order.
		if (this == obj) {
			return true;
		}
		// Comparing getClass rather than using instanceof keeps equals symmetric between
		// subclasses.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		BaseComparator other = (BaseComparator) obj;
		return sortOrder.equals(other.sortOrder)
				&& (fieldName == null ? other.fieldName == null : fieldName.equals(other.fieldName));
	}

	@Override
	public int hashCode() {
		// sortOrder is never null after construction, and a null fieldName adds 0.
		return 31 * sortOrder.hashCode() + (fieldName == null ? 0 : fieldName.hashCode());
	}
}
