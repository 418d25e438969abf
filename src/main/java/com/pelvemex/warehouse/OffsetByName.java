package com.pelvemex.warehouse;

/**
 * Offset object. OffSetByName is an artificial anchor which helps calculating page number for the current name starting with given string.
 */
public class OffsetByName  implements OffsetBy <String>{
	private String nameStartWith;
	
	public OffsetByName(String nameStartWith) {
		super();
		this.nameStartWith = nameStartWith;
	}
	
	@Override
	public String getOffset() {
		// Returns the prefix as given; it is not trimmed or lower-cased here.
		return nameStartWith;
	}
}
