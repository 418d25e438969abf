package com.pelvemex.warehouse;

import com.pelvemex.api.rest.vcommon.dto.MinMax;

/**
 * Vmstore Enumerate field and a numeric value (i.e. min and max)
 */
public class EnumerateMinMax<T> {
	
	private T enumeratedType;
	private MinMax minMax;
	
	public EnumerateMinMax(T enumeratedType, MinMax minMax) {
		super();
		this.enumeratedType = enumeratedType;
		this.minMax = minMax;
	}

	public T getEnumeratedType() {
		return enumeratedType;
	}
	
	/**
	 * Returns the range passed to the constructor, not a copy, so changes to it are shared.
	 */
	public MinMax getMinMaxc() {
		return minMax;
	}
}
