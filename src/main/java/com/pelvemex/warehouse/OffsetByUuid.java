package com.pelvemex.warehouse;

/**
 * Offset object. OffsetByUuid is an artificial anchor which helps calculating page number for the object with the given Uuid.
 */
public class OffsetByUuid  implements OffsetBy <String>{
	private String uuid;
	
	public OffsetByUuid(String uuid) {
		super();
		this.uuid = uuid;
	}
	
	@Override
	public String getOffset() {
		// Returned as given, with no format check on the uuid.
		return uuid;
	}
}
