/*
 * Keeps the vm_pinned and vd_pinned tables consistent in one database transaction. Each public
 * method stores its request in fields, sets the Function and calls execute(), whose executeImpl
 * runs the matching private method. Stored states are 0 (not pinned), 1 (pinned) and 2 (mixed). A
 * VM's state is derived from its disks, and a pinned VM pushes pinned onto its disks. Each
 * single-row write selects first, then updates or inserts and stamps sample_ts. pinnedVm and
 * pinnedVd write with collectionTime, which is the instance's creation time unless an earlier
 * updateAll replaced it.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.collector.CollectorVirtualMachine;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.vm.VirtualMachineUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class SetPinned extends DatabaseTransaction {

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger("transactions");

	/**
	 * Selects which private implementation executeImpl runs. Each public method sets it before
	 * calling execute().
	 */
	private enum Function {
		UPDATE_ALL, SET_PINNED_VM, SET_PINNED_VD,
	};

	private Function function = Function.UPDATE_ALL;
	private String vmUuid = null;
	private Collection<String> vdUuids = null;
	/**
	 * Default is the moment the instance was created. Only updateAll replaces it, and only with a
	 * non-null value.
	 */
	private Date collectionTime = new Date();
	private int pinned = -1;
	private String vdUuidTarget = null;
	/**
	 * Set only by updateAll and read only by updateAllImpl.
	 */
	private Collection<CollectorVirtualMachine> virtualMachines;

    /**
	 * Change the pinned status for all VM's that have a pinned vdisk or set
	 * again a pinned vdisk that has a not-pinned parent. Given set of VM's
	 * shall be complete with all their vdisks
	 */
    public void updateAll(Date collectionTime, Collection<CollectorVirtualMachine> virtualMachines)
	        throws PersistenceException {
		function = Function.UPDATE_ALL;
		// An empty collection returns before execute(), so no statement runs and virtualMachines
		// keeps any earlier value.
		if (virtualMachines.isEmpty())
			return;
		this.virtualMachines = virtualMachines;
		this.collectionTime = collectionTime != null ? collectionTime : this.collectionTime;
		execute();
	}

	/**
	 * Works in two passes over the stored states read up front. Pass one pushes pinned onto the
	 * disks of every VM stored as 1. Pass two folds each VM's disk states from the updated map
	 * into one VM state and writes it only when it differs. Last, sample_ts is refreshed for VMs
	 * stored as non-zero and for disks that are non-zero after pass one.
	 */
	private void updateAllImpl() throws SQLException, PersistenceException {
        // A duplicate VM uuid keeps the last VM in the collection.
        HashMap<String, CollectorVirtualMachine> vmUuidsMap = new HashMap<>();
		// The TreeSets drop duplicates and hand the uuids to updateTimestamps in sorted order.
		TreeSet<String> vmsToUpdate = new TreeSet<>();
		TreeSet<String> vdsToUpdate = new TreeSet<>();
		// -- build map & list indexed on uuid
		for (CollectorVirtualMachine vm : virtualMachines) {
			String vmUUID = vm.vm().uuid();
			vmUuidsMap.put(vmUUID, vm);
		}
		HashMap<String, Integer> vmPinnedMap = getVmsPinned(vmUuidsMap.keySet());
		// The keys are "vmUuid/vdUuid", so disks with the same uuid under different VMs stay
		// apart.
		HashMap<String, Integer> vdsPinnedMap = getVdsPinned(vmUuidsMap.keySet());
		// update all VD's belonging to pinned VM's, if we set a VD again to
		// non-pinned we lose the original state, but we don't care
		for (String vmUuid : vmUuidsMap.keySet()) {
			Integer vmPinned = vmPinnedMap.get(vmUuid);
			if (vmPinned != null) {
				if (vmPinned != 0) // set timestamp of pinned vm's
					vmsToUpdate.add(vmUuid);
				if (vmPinned == VM_PINNED) {
					Collection<String> vdUuids = VirtualMachineUtil.virtualDiskUuids(vmUuidsMap.get(vmUuid)
					        .vm());
					for (String vdUuid : vdUuids) {
						Integer vdPinned = vdsPinnedMap.get(vmUuid + "/" + vdUuid);
						// A disk with no row counts as not pinned and gets an INSERT. A disk
						// already stored as 1 or 2 is left as it is.
						if (vdPinned == null || vdPinned == 0) {
							vdPinnedState(collectionTime, vmUuid, vdUuid, PINNED);
							// Updating the map lets pass two see the newly pinned disk without
							// querying again.
							vdsPinnedMap.put(vmUuid + "/" + vdUuid, PINNED);
						}
					}
				}
			}
		}
		// try to turn VM to pinned if VD's are pinned and update recursively VM
		// flags if VD pinned differs
		for (String vmUuid : vmUuidsMap.keySet()) {
            Collection<String> vdUuids = VirtualMachineUtil.virtualDiskUuids(vmUuidsMap.get(vmUuid)
					.vm());
			Integer vmPinned = vmPinnedMap.get(vmUuid);
			if (vmPinned == null)
				vmPinned = NOT_PINNED;
			if (!vdUuids.isEmpty()) {
				// The value -1 means no disk has been seen yet. For example, disks 1,1 give 1;
				// disks 1,0 give 2; disks 0,0 give 0.
				int vmTemp = -1;
				for (String vdUuid : vdUuids) {
					Integer vdPinned = vdsPinnedMap.get(vmUuid + "/" + vdUuid);
					if (vdPinned == null)
						vdPinned = NOT_PINNED;
					if (vdPinned != NOT_PINNED) // set timestamp of resp. pinned
												// vd's
						vdsToUpdate.add(vmUuid + "/" + vdUuid);
					if (vmTemp != -1) {
						if (vmTemp != vdPinned)
							vmTemp = MIXED_PINNED;
					} else
						vmTemp = vdPinned;
				}
				// The VM row is written only on a change. A VM with no row counts as 0, so
				// all-zero disks write nothing. If it is stored as 0 and all its disks are 1, the
				// row becomes 1.
				if (vmPinned != vmTemp)
					vmPinnedState(collectionTime, vmUuid, vmTemp);
			} else {
				// A VM without disks drops only the mixed state; a stored 0 or 1 is kept.
				if (vmPinned == MIXED_PINNED)
					vmPinnedState(collectionTime, vmUuid, NOT_PINNED);
			}
		}
		// Runs after both passes. Rows written during the passes already carry collectionTime, so
		// stamping them again changes nothing.
		updateTimestamps(collectionTime, vmsToUpdate, vdsToUpdate);
	}

	/**
	 * Change the pinned status for all vdisks and vm's of a given vm
	 */
	public void pinnedVm(String vmUuid, Collection<String> vdUuids, int pinned) throws PersistenceException {
		function = Function.SET_PINNED_VM;
		this.vmUuid = vmUuid;
		this.vdUuids = vdUuids;
		this.pinned = pinned;
		execute();
	}

	/**
	 * The VM row is written first because updateVDisksStateFromVm reads it back. With UseAlways, a
	 * state of 1 or 0 is copied to every listed disk, and any other value leaves the disks
	 * untouched.
	 */
	private void pinnedVmImpl() throws SQLException, PersistenceException {
		vmPinnedState(collectionTime, vmUuid, pinned);
		updateVDisksStateFromVm(collectionTime, vmUuid, vdUuids, UseVmValue.UseAlways);
	}

	/**
	 * Change the pinned status for this vdisk
	 */
	public void pinnedVd(String vdUuidTarget, String vmUuid, Collection<String> vdUuids, int pinned)
	        throws PersistenceException {
		function = Function.SET_PINNED_VD;
		this.vmUuid = vmUuid;
		this.vdUuids = vdUuids;
		this.pinned = pinned;
		this.vdUuidTarget = vdUuidTarget;
		execute();
	}

	/**
	 * The target disk is written first, and then the VM state is recomputed from vdUuids. The
	 * target's new state therefore counts only if vdUuids contains it.
	 */
	private void pinnedVdImpl() throws SQLException, PersistenceException {
		vdPinnedState(collectionTime, vmUuid, vdUuidTarget, pinned);
		updateVmStateFromVDisks(collectionTime, vmUuid, vdUuids);
	}

	@Override
	protected Object executeImpl() throws SQLException, PersistenceException {
		switch (function) {
		case UPDATE_ALL:
			updateAllImpl();
			break;
		case SET_PINNED_VM:
			pinnedVmImpl();
			break;
		case SET_PINNED_VD:
			pinnedVdImpl();
			break;
		default:
			throw new RuntimeException("SetPinned: invalid function " + function);
		}
		// No value is returned; every result lives in the tables.
		return null;
	}

	private static final int NOT_PINNED = 0;

	private static final int PINNED = 1;

	private static final int MIXED_PINNED = 2;

	private static final int VM_PINNED = PINNED;

	/**
	 * Uses the same fold as the second pass of updateAllImpl, but reads each disk from the
	 * database and always writes the VM row. With an empty list, only a mixed VM changes, and it
	 * becomes not pinned.
	 */
	private void updateVmStateFromVDisks(Date timestamp, String vmUuid, Collection<String> updateVDiskUuids)
	        throws SQLException, PersistenceException {
		if (!updateVDiskUuids.isEmpty()) {
			// For example, disks read as 0,1,1 give 0, then 2, then 2 stays, so the VM is written
			// as mixed.
			int vmPinned = -1;
			for (String vdUuid : updateVDiskUuids) {
				int vdPinned = vdPinnedState(vmUuid, vdUuid);
				if (vmPinned != -1) {
					if (vmPinned != vdPinned)
						vmPinned = MIXED_PINNED;
				} else
					vmPinned = vdPinned;
			}
			vmPinnedState(timestamp, vmUuid, vmPinned);
		} else {
			if (vmPinnedState(vmUuid) == MIXED_PINNED)
				vmPinnedState(timestamp, vmUuid, NOT_PINNED);
		}
	}

	/**
	 * UseOnlyIfPinned copies only a pinned VM state to the disks; UseAlways also copies not
	 * pinned.
	 */
	enum UseVmValue {
		UseAlways, UseOnlyIfPinned
	};

	private void updateVDisksStateFromVm(Date timestamp, String vmUuid, Collection<String> vdiskUuids,
	        UseVmValue useval) throws SQLException {
		// A VM with no row reads as NOT_PINNED.
		int pinned = vmPinnedState(vmUuid);
		if (pinned == PINNED || (useval == UseVmValue.UseAlways && pinned == NOT_PINNED)) {
			for (Iterator<String> vdUuidIter = vdiskUuids.iterator(); vdUuidIter.hasNext();) {
				String vdUuid = vdUuidIter.next();
				vdPinnedState(timestamp, vmUuid, vdUuid, pinned);
			}
		}
	}

	/**
	 * Returns NOT_PINNED when the disk has no row.
	 */
	private int vdPinnedState(String vmUuid, String vdUuid) throws SQLException {
		int vdPinned = NOT_PINNED;
		StringBuilder statement = new StringBuilder();
		statement.append("SELECT pinned FROM vd_pinned WHERE vdisk_uuid = ? AND vcenter_uuid = ?");
		PreparedStatement ps = prepareStatement(statement.toString());
		int pos = 1;
		ps.setString(pos++, vdUuid);
		ps.setString(pos++, vmUuid);

		ResultSet rs = ps.executeQuery();
		if (rs.next())
			vdPinned = rs.getInt("pinned");
		return vdPinned;
	}

	private int vmPinnedState(String vmUuid) throws SQLException {
		int vmPinned = NOT_PINNED;
		StringBuilder statement = new StringBuilder();
		statement.append("SELECT pinned FROM vm_pinned WHERE vcenter_uuid = ?");
		PreparedStatement ps = prepareStatement(statement.toString());
		ps.setString(1, vmUuid);
		ResultSet rs = ps.executeQuery();
		if (rs.next())
			vmPinned = rs.getInt("pinned");
		return vmPinned;
	}

	/**
	 * The SELECT only decides between UPDATE and INSERT, so the method works whether or not the VM
	 * already has a row.
	 */
	private void vmPinnedState(Date timestamp, String vmUuid, int pinned) throws SQLException {
		StringBuilder statement = new StringBuilder();
		statement.append("SELECT pinned FROM vm_pinned WHERE vcenter_uuid = ?");
		PreparedStatement ps = prepareStatement(statement.toString());
		ps.setString(1, vmUuid);
		ResultSet rs = ps.executeQuery();
		statement = new StringBuilder();
		if (rs.next()) {
			statement.append("UPDATE vm_pinned SET sample_ts = ?, pinned = ? WHERE vcenter_uuid = ?");
		} else {
			statement.append("INSERT INTO vm_pinned (sample_ts, pinned, vcenter_uuid) VALUES (?, ?, ?)");
		}
		ps = prepareStatement(statement.toString());
		int pos = 1;
		ps.setTimestamp(pos++, new Timestamp(timestamp.getTime()));
		ps.setInt(pos++, pinned);
		ps.setString(pos++, vmUuid);
		ps.executeUpdate();
	}

	private void vdPinnedState(Date timestamp, String vmUuid, String vdUuid, int pinned) throws SQLException {
		StringBuilder statement = new StringBuilder();
		statement.append("SELECT pinned FROM vd_pinned WHERE vcenter_uuid = ? AND vdisk_uuid = ?");
		PreparedStatement ps = prepareStatement(statement.toString());
		ps.setString(1, vmUuid);
		ps.setString(2, vdUuid);
		ResultSet rs = ps.executeQuery();
		statement = new StringBuilder();
		if (rs.next()) {
			statement
			        .append("UPDATE vd_pinned SET sample_ts = ?, pinned = ? WHERE vcenter_uuid = ? AND vdisk_uuid = ?");
		} else {
			statement
			        .append("INSERT INTO vd_pinned (sample_ts, pinned, vcenter_uuid, vdisk_uuid) VALUES (?, ?, ?, ?)");
		}
		ps = prepareStatement(statement.toString());
		int pos = 1;
		ps.setTimestamp(pos++, new Timestamp(timestamp.getTime()));
		ps.setInt(pos++, pinned);
		ps.setString(pos++, vmUuid);
		ps.setString(pos++, vdUuid);
		ps.executeUpdate();
	}

	private void updateTimestamps(Date collectionTime, Collection<String> vmUuids, Collection<String> vmVdUuids)
	        throws SQLException {
		Timestamp ts = new Timestamp(collectionTime.getTime());
		if (vmUuids != null && !vmUuids.isEmpty()) {
			StringBuilder statement = new StringBuilder();
			// The timestamp goes into the SQL text in its toString form, and only the uuids are
			// bound as parameters.
			statement.append("UPDATE vm_pinned SET sample_ts = '" + ts.toString() + "' WHERE vcenter_uuid IN ");
			statement.append(" ( ");
			for (String vmUuid : vmUuids) {
				statement.append("?,");
			}
			// Removes the trailing comma, so three uuids give "( ?,?,? )". The non-empty check
			// above keeps this from cutting into " ( ".
			statement.deleteCharAt(statement.length() - 1);
			statement.append(" ) ");
			PreparedStatement ps = prepareStatement(statement.toString());
			int pos = 1;
			for (String vmUuid : vmUuids) {
				ps.setString(pos++, vmUuid);
			}
			ps.executeUpdate();
		}
		if (vmVdUuids != null && !vmVdUuids.isEmpty()) {
			StringBuilder statement = new StringBuilder();
			statement.append("UPDATE vd_pinned SET sample_ts = ? WHERE vcenter_uuid = ? AND vdisk_uuid = ?");
			for (Iterator<String> iter = vmVdUuids.iterator(); iter.hasNext();) {
				String vmVdUuid = iter.next();
				// Splits the composite key built in updateAllImpl back into the VM uuid and the
				// disk uuid.
				String[] array = vmVdUuid.split("/");
				String vmUuid = array[0];
				String vdUuid = array[1];
				PreparedStatement ps = prepareStatement(statement.toString());
				int pos = 1;
				ps.setTimestamp(pos++, ts);
				ps.setString(pos++, vmUuid);
				ps.setString(pos++, vdUuid);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Maps each VM uuid that has a row to its pinned value. VMs without a row are absent, and
	 * callers treat them as NOT_PINNED. Null or empty input gives an empty map without a query.
	 */
	private HashMap<String, Integer> getVmsPinned(Collection<String> vmUuids) throws SQLException,
	        PersistenceException {
		// only fetch uuid's and flags
		StringBuilder statement = new StringBuilder();
		HashMap<String, Integer> uuidPinnedMap = new HashMap<>();
		// return empty map of no vm uuids
		if (vmUuids != null && !vmUuids.isEmpty()) {
			// preparing select statement for DB fetch
			statement.append("SELECT vcenter_uuid, pinned FROM vm_pinned  WHERE vcenter_uuid IN ");
			statement.append(" ( ");
			for (String vmUuid : vmUuids) {
				statement.append("?,");
			}
			statement.deleteCharAt(statement.length() - 1);
			statement.append(" ) ");
			// -- executing fetch statement
			PreparedStatement st = prepareStatement(statement.toString());
			int pos = 1;
			for (String vmUuid : vmUuids) {
				st.setString(pos++, vmUuid);
			}
			ResultSet rs = st.executeQuery();
			// -- putting the values from a resultset into a map
			while (rs.next()) {
				uuidPinnedMap.put(rs.getString("vcenter_uuid"), new Integer(rs.getInt("pinned")));
			}
			return uuidPinnedMap;
		} else
			return uuidPinnedMap;
	}

	/**
	 * Returns the pinned value of every disk row belonging to the given VMs, keyed
	 * "vmUuid/vdUuid". This includes disks the caller's VM objects no longer list.
	 */
	private HashMap<String, Integer> getVdsPinned(Collection<String> vmUuids) throws SQLException,
	        PersistenceException {
		// only fetch uuid's and flags
		StringBuilder statement = new StringBuilder();
		HashMap<String, Integer> uuidPinnedMap = new HashMap<>();
		// return empty map of no vm uuids
		if (vmUuids != null && !vmUuids.isEmpty()) {
			// preparing select statement for DB fetch
			statement.append("SELECT vcenter_uuid, vdisk_uuid, pinned FROM vd_pinned WHERE vcenter_uuid IN ");
			statement.append(" ( ");
			for (String vmUuid : vmUuids) {
				statement.append("?,");
			}
			statement.deleteCharAt(statement.length() - 1);
			statement.append(" ) ");
			// -- executing fetch statement
			PreparedStatement st = prepareStatement(statement.toString());
			int pos = 1;
			for (String vmUuid : vmUuids) {
				st.setString(pos++, vmUuid);
			}
			ResultSet rs = st.executeQuery();
			// -- putting the values from a resultset into a map
			while (rs.next()) {
				uuidPinnedMap.put(rs.getString("vcenter_uuid") + "/" + rs.getString("vdisk_uuid"), new Integer(
                        rs.getInt("pinned")));
			}
			return uuidPinnedMap;
		} else
			return uuidPinnedMap;
	}
}
