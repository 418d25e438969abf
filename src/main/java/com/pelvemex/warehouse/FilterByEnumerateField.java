/*
 * Matches an object when a reflected attribute's value, rendered as text, is one of a set of
 * accepted states; a null or empty state set accepts any non-null value.
 */
package com.pelvemex.warehouse;

import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.api.sorting.comparator.ComparatorReflectUtil;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

/**
 * The enumerated field filter
 */
public class FilterByEnumerateField<T> implements FilterBy {
	private SortFilterAttribute field;
	private Collection<T> states;
	
	public FilterByEnumerateField(SortFilterAttribute field,
                                  Collection<T> states) {
		super();
		this.field = field;
		this.states = states;
	}

	public SortFilterAttribute getField() {
		return field;
	}
	
	public String getFieldString() {
		return field.getActualAttributeName();
	}
	
	public Collection<T> getStates() {
		return states;
	}

	@Override
	public boolean isMatching(Object virtualObject) {

		// Looks the value up by the attribute's actual name, not by the SortFilterAttribute
		// itself.
		Object fieldValue = ComparatorReflectUtil.getComparatorFieldValue(
				virtualObject, getFieldString());
		
		return validateValue(fieldValue);	
	}
	
	@Override
	public boolean validateValue(Object fieldValue) {
		if (fieldValue == null) {
			return false;
		}
		
		// A null value was already rejected, even for an unrestricted filter. toString() is
		// compared, so an enum value RUNNING matches only when the collection holds the string
		// "RUNNING".
		return CollectionUtils.isEmpty(states) ? true : states.contains(fieldValue.toString());
	}
}
