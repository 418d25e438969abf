/*
 * Filters objects by a reflected attribute against a collection of EnumerateMinMax entries:
 * isMatching reads the value through ComparatorReflectUtil under the attribute's actual name and
 * hands it to validateValue.
 */
package com.pelvemex.warehouse;

import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.api.sorting.comparator.ComparatorReflectUtil;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

/**
 * The filter by enum as a field and its min/max value.
 */
public class FilterByEnumerateMinMaxField<T> implements FilterBy {
	private SortFilterAttribute field;
	private Collection<EnumerateMinMax<T>> enumMinMaxList;
	
	public FilterByEnumerateMinMaxField(SortFilterAttribute field,
                                        Collection<EnumerateMinMax<T>> enumMinMaxList) {
		super();
		this.field = field;
		this.enumMinMaxList = enumMinMaxList;
	}

	public SortFilterAttribute getField() {
		return field;
	}
	
	public String getFieldString() {
		return field.getActualAttributeName();
	}
	
	public Collection<EnumerateMinMax<T>> EnumerateMinMaxList() {
		return enumMinMaxList;
	}

	@Override
	public boolean isMatching(Object virtualObject) {
		Object fieldValue = ComparatorReflectUtil.getComparatorFieldValue(
				virtualObject, getFieldString());
		
		return validateValue(fieldValue);
	}	
	
	@Override
	public boolean validateValue(Object fieldValue) {
		// A null or empty collection accepts every value, null included; otherwise the raw field
		// value is tested with contains, which relies on equals between that value and the stored
		// EnumerateMinMax entries.
		return  CollectionUtils.isEmpty(enumMinMaxList) ? true : enumMinMaxList.contains(fieldValue);
	}	
}
