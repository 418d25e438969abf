package com.pelvemex.warehouse;

/**
 * Offset object used as an artificial anchor which helps calculating page number. It takes three anchors: Uuid, name and position of the object.
 */
public interface OffsetBy <T> {

	/**
	 * T is String for name and uuid anchors, Integer for position.
	 */
	public T getOffset();
}
