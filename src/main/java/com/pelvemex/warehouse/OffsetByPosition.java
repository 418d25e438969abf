package com.pelvemex.warehouse;

/**
 * Offset object. OffsetByPosition is an artificial anchor which helps calculating page number for the current object at the given position.
 */
public class OffsetByPosition  implements OffsetBy <Integer>{
	private int itemPosition = 0;
	
	public OffsetByPosition(int itemPosition) {
		super();
		this.itemPosition = itemPosition;
	}
	
	@Override
	public Integer getOffset() {
		// Autoboxed from the int field, so it is never null.
		return itemPosition;
	}
}
