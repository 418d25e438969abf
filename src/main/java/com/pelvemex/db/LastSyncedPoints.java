/*
 * Plain mutable record with public fields and no behavior: an id, a host name and a database
 * generation, plus many int and long marks whose names end in Time or SeqNum, all starting at
 * zero, so an unset mark reads as 0.
 */
package com.pelvemex.db;

public class LastSyncedPoints {

	public int id = 0;
	public String hostname = null;
	public long dbGeneration = 0;

	public int alertsSeqnum = 0;
	public long systemStatsTime = 0;
	public long vmStatsTime = 0;
	public long vdStatsTime = 0;
	public long hostStatsTime = 0;

	public long vmChangeRateTime = 0;
    public long vmDeletedTime = 0;
    public long snapshotDeletedTime = 0;
    public long persistentVmSeqNum = 0;

	public long oldVmPerfStatsTime = 0;
	public long oldVdPerfStatsTime = 0;

	public long snapshotsTime = 0;
	public long storageObjectsTime = 0;

	public long jobProgressTime = 0;

	public long phaseTimersSeqNum = 0;
	public long phaseTimerStatsSeqNum = 0;
	public long replStatsTime = 0;

	public long svgStatsTime = 0;
	public long globalVarsTime = 0;
}
