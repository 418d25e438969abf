/*
 * Reads pinned states and sample times for VMs and vDisks from the vm_pinned and vd_pinned tables
 * into raw HashMaps. Each public method sets uuid, vd_uuid and the two flags, then calls execute;
 * executeImpl picks one of four queries from timeReq and vDisk. Pinned-state queries map a key to
 * the pinned value as an Integer, and time queries map the VM UUID to the sample timestamp. Values
 * go into the SQL text only after escapeLiteral has doubled any single quote.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Get pinned vm and vDisk states.
 */
public class GetPinned extends DatabaseOperation< HashMap> {
	private String tableName;
	private String uuidColumnName;
	private String uuid;
    private String vd_uuid;
	/**
	 * vDisk chooses vd_pinned over vm_pinned, and timeReq chooses the sample time query over the
	 * pinned-state query; every public method sets both flags.
	 */
	private boolean vDisk = false;
	private boolean timeReq = false;
	
	public GetPinned() {
        tableName = null;
        uuidColumnName = null;
        uuid = null;
        vd_uuid = null;
    }
	
    public HashMap pinnedVd(String uuid, String vd_uuid) throws PersistenceException {
        this.uuid = uuid;
        this.vd_uuid = vd_uuid;
        this.vDisk = true;
        this.timeReq = false;
        return this.execute();
    }
    
	public HashMap pinnedVm(String uuid) throws PersistenceException {
		this.uuid = uuid;
		this.vDisk = false;
		this.timeReq = false;
		return this.execute();
	}
    
    public HashMap vmTime(String uuid) throws PersistenceException {
        this.uuid = uuid;
        this.vDisk = false;
        this.timeReq = true;
        return this.execute();
    }
    
    
    public HashMap vdTime(String vmUuid, String vdUuid) throws PersistenceException {
        this.uuid = vmUuid;
        this.vd_uuid = vdUuid;
        this.vDisk = true;
        this.timeReq = true;
        return this.execute();
    }

	@Override
	protected HashMap executeImpl() throws SQLException, PersistenceException {
        // Time queries are checked first, and vDisk then decides which table is read.
        if (this.timeReq) {
	        if (this.vDisk) { return this.getVdTime(); }
	        return this.getVmTime();
	    } else if (this.vDisk) {
		    return executeImplVd();
        } else {
            return executeImplVm();
        }
	}
	
    private HashMap executeImplVm() throws SQLException, PersistenceException {
        StringBuilder statement = new StringBuilder();
        statement.append ("SELECT vcenter_uuid, pinned FROM vm_pinned");
        // With a null uuid there is no WHERE clause, and every VM row is returned.
        if (uuid != null) {
            statement.append (" WHERE vcenter_uuid = '" + escapeLiteral(uuid) + "'");
        }
        PreparedStatement st = prepareStatement(statement.toString());
        ResultSet rs = st.executeQuery();
        HashMap uuidPinnedMap = new HashMap();
        while (rs.next()) {
            uuidPinnedMap.put (rs.getString ("vcenter_uuid"), new Integer (rs.getInt("pinned")));
        }
        return uuidPinnedMap;                
    }
    
    private HashMap executeImplVd() throws SQLException, PersistenceException {
        StringBuilder statement = new StringBuilder();
        statement.append ("SELECT vcenter_uuid, vdisk_uuid, pinned FROM vd_pinned");
        // The filter is added only when both UUIDs are given; if either is null, every vDisk row
        // is returned.
        if (uuid != null && vd_uuid != null) {
            statement.append (" WHERE vcenter_uuid = '" + escapeLiteral(uuid) + "' and vdisk_uuid = '" + escapeLiteral(vd_uuid) + "'");
        }
        PreparedStatement st = prepareStatement(statement.toString());
        ResultSet rs = st.executeQuery();
        HashMap uuidPinnedMap = new HashMap();
        while (rs.next()) {
            // Keys join the two UUIDs with a slash, so VM v1 and vDisk d1 give the key v1/d1.
            uuidPinnedMap.put (rs.getString ("vcenter_uuid") + "/" + rs.getString ("vdisk_uuid"), new Integer (rs.getInt("pinned")));
        }
        return uuidPinnedMap;                
    }
    
    private HashMap getVmTime() throws SQLException {
        StringBuilder statement = new StringBuilder();
        statement.append ("SELECT vcenter_uuid, sample_ts FROM vm_pinned WHERE vcenter_uuid = '" + escapeLiteral(this.uuid) + "'");
        PreparedStatement st = prepareStatement(statement.toString());
        ResultSet rs = st.executeQuery();
        HashMap res = new HashMap();
        // Only the first row is read, so the map holds at most one entry, and it is empty when no
        // row matches.
        if (rs.next()) {
            res.put (rs.getString ("vcenter_uuid"), rs.getTimestamp("sample_ts"));
        }
        return res;                
    }

    private HashMap getVdTime() throws SQLException {
        StringBuilder statement = new StringBuilder();
        statement.append ("SELECT vcenter_uuid, vdisk_uuid, sample_ts FROM vd_pinned WHERE vcenter_uuid = '" + escapeLiteral(this.uuid) + "' AND vdisk_uuid = '" + escapeLiteral(this.vd_uuid) + "'");
        PreparedStatement st = prepareStatement(statement.toString());
        ResultSet rs = st.executeQuery();
        HashMap res = new HashMap();
        if (rs.next()) {
            // The key is the VM UUID alone, not combined with the vDisk UUID as it is in
            // executeImplVd.
            res.put (rs.getString ("vcenter_uuid"), rs.getTimestamp("sample_ts"));
        }
        return res;                
    }

    // Doubles single quotes so a value cannot end the SQL string literal it is placed in.
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
