package com.pelvemex.util.sorting;

import com.pelvemex.util.Util;

/**
 * This compare treats every pair as equal, so subclasses override compare and getKey.
 */
public class BaseKeyComparator implements KeyComparator
{
	protected final String keyFieldName;
	protected final String sortOrder;

	/**
	 * <p>
	 * Constructs a BaseKeyComparator instance based on the <code>keyFieldName</code> and 
	 * <code>sortOrder</code> specified.
	 * </p>
	 * 
	 * @param keyFieldName the field name specified
	 * @param sortOrder the sort order specified, if it is <code>null</code> or not a known order,
	 *        <code>Util.ASCENDING</code> will be used.
	 */
	public BaseKeyComparator(String keyFieldName, String sortOrder) {
		// The match ignores case, and the caller's spelling is kept as given.
		if (sortOrder == null || (!sortOrder.equalsIgnoreCase(Util.ASCENDING) && !sortOrder.equalsIgnoreCase(Util.DESCENDING))) {
			sortOrder = Util.ASCENDING;
		}
		this.keyFieldName = keyFieldName;
		this.sortOrder = sortOrder;
	}

	public int compare(Object obj1, Object obj2) {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is identity, consistent with the inherited hashCode.
		return this == obj;
	}

	/**
	 * <p>Utility method. Get the key of the data object given.
	 *    the data object is used to compare.</p>
	 * <p>All comparators have the same code except for what data type is used. Type Strings use this method.
	 *    The other non String method each need to override this.</p>
	 * 
	 * @param obj the data object given
	 * @return key value of the object give, different by object type.
	 */
	public Object getKey(Object obj) {
		// A null object maps to "", so this key is never null.
		if (obj == null) {
			return "";
		} else {
			return obj.toString();
		}
	}
}
