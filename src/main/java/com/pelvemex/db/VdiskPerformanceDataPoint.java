/*
 * Extends the shared performance sample with a vdisk UUID, which is added as the last column and
 * the last bound parameter.
 */
package com.pelvemex.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.lang.ArrayUtils;

public class VdiskPerformanceDataPoint extends VxPerformanceDataPoint {
	public String vdisk_uuid = "";
    protected transient int pos;

	public boolean equals(VdiskPerformanceDataPoint dp) {
		return (super.equals(dp) && vdisk_uuid.equals(dp.vdisk_uuid));
	}	
	
	@Override
	public String[] columns() {
		String[] vdisk_uuid = { "vdisk_uuid" };
		return (String[])ArrayUtils.addAll(ALL_COLUMNS, vdisk_uuid);
	}	
	
	@Override
	public int populatePreparedStatement(PreparedStatement ps) throws SQLException {
	    // The superclass returns its next free parameter index; vdisk_uuid is bound there, and the
	    // index returned is one past it.
	    pos = super.populatePreparedStatement(ps);
        ps.setString(pos++, vdisk_uuid);
        return pos;
	}

}
