package com.pelvemex.warehouse;

import javax.xml.bind.annotation.XmlType;

/**
 * Enumerate field
 *
 * @param <T>    enumerated types as T
 */
@XmlType
public class EnumerateState<T> {
	/**
	 * Set once by the constructor; the class has no setter.
	 */
	private T enumeratedType;
	
	public EnumerateState(T enumeratedType) {
		super();
		this.enumeratedType = enumeratedType;
	}
	
	public T getEnumeratedType() {
		return enumeratedType;
	}
}
