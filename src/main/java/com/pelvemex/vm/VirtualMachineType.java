/*
 * Lists the kinds of VM a record can have. Each constant carries a description and seven
 * capability flags, passed in the column order noted below. The instance methods read those flags
 * or combine them, and the static helpers convert between names and constants, falling back to
 * NONE.
 */
package com.pelvemex.vm;

import org.apache.commons.lang.StringUtils;

public enum VirtualMachineType {
	// Columns: description, incoming replica config, live data, remote copy, snapshot, pin, replication, QoS
	NONE(					"None",						false,	false,	false, false,false,false,false),
	LIVE(					"Live VM",					false,	true,	true,  true, true, true, true),
	DELETED(				"Snapshots only",			false,	false,	true,  false,true, true, true),
	REPLICA_INCOMING(		"Incoming replica",			true,	false,	false, false,false,false,false),
	REPLICA(				"Replica",					true,	false,	true,  false,true, true, true),
	LIVE_PLUS_REPLICA(		"Live VM with matching incoming replica.", true, true, true, true,true, true, true),
	SHARED_LIVE(			"VM with shared disk",		false,	true,	true,  true, true, true, true),
	OPENSTACK_VOLUME(		"OpenStack Cinder volume",	false,	true,	false, false,true, false, false),
	;
	
	private final String description;
	private final boolean hasIncomingReplica;
	private final boolean hasLiveData;
	private final boolean supportRemoteCopy;
	private final boolean supportSnapshot;
	private final boolean supportPin;
	private final boolean supportReplication;
	private final boolean supportQoS;
	
	private VirtualMachineType(String description, boolean hasIncomingReplica, boolean hasLiveData, boolean supportRemoteCopy,
			boolean supportSnapshot, boolean supportPin, boolean supportReplication,	boolean supportQoS) {
		this.description = description;
		this.hasIncomingReplica = hasIncomingReplica;
		this.hasLiveData = hasLiveData;
		this.supportRemoteCopy = supportRemoteCopy;
		this.supportSnapshot = supportSnapshot;
		this.supportPin = supportPin;
		this.supportReplication = supportReplication;
		this.supportQoS = supportQoS;
	}
	
	
	public String getDescription() {
		return description;
	}
	
	public boolean snapshotAllowed() {
		return supportSnapshot;
	}
	
	/**
	 * Return true if this is an independent live VM whose data can be transferred.
	 */
	public boolean isLiveVM() {
		// Both flags are needed: OPENSTACK_VOLUME has live data but no remote copy, so it is not a
		// live VM.
		return hasLiveData && supportRemoteCopy;
	}
	
	/**
	 * Return true if this is not a live VM but has an incoming replica config.
	 */
	public boolean isNonLiveSyntheticVm() {
		// REPLICA and REPLICA_INCOMING give true. LIVE_PLUS_REPLICA gives false because it counts
		// as live.
		return !isLiveVM() && hasIncomingReplicaConfig();
	}
	
	/**
	 * 	Return true if this is a live VM without an incoming replica config.
	 */
	public boolean isLiveNonSyntheticVm(){
		// LIVE and SHARED_LIVE give true. LIVE_PLUS_REPLICA gives false because it has an incoming
		// replica config.
		return isLiveVM() && !hasIncomingReplicaConfig();
	}

	public boolean displayAsSynthetic() {
		return !hasLiveData;
	}

	public boolean createFilesystemVirtualDisk() {
		return true;
	}
	
	public boolean pinAllowed() {
		return supportPin;
	}
	
	public boolean remoteCopyAllowed() {
		return supportRemoteCopy;
	}

	public boolean replicationAllowed() {
		return !hasIncomingReplica;
	}

	public boolean hasIncomingReplicaConfig() {
		return hasIncomingReplica;
	}
	
	public boolean areSnapshotsOrphaned() {
		// Only NONE and DELETED have neither live data nor an incoming replica, so only they
		// return true.
		return !hasIncomingReplica && !hasLiveData;
	}
	
	public static VirtualMachineType getType(String value) {
		VirtualMachineType result = VirtualMachineType.NONE;
		
		// A null or blank value stays NONE. valueOf is case-sensitive and matches constant names,
		// not descriptions, so "live" or "Live VM" also falls back to NONE.
		if (!StringUtils.isBlank(value)) {
			try {
				result = Enum.valueOf(VirtualMachineType.class, value);
			} catch (IllegalArgumentException e) {
				// Ignore the exception.
			}
		}
		
		return result;
	}
	
	public static String toString(VirtualMachineType t) {
		// A null type gives the name "NONE", so the result is never null.
		String result = VirtualMachineType.NONE.toString();
		
		if (t != null) {
			result = t.toString();
		}
		
		return result;
	}

	public boolean isSupportQoS() {
		return supportQoS;
	}

	public boolean isSupportReplication() {
		return supportReplication;
	}
}
