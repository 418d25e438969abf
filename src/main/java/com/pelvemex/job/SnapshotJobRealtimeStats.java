/*
 * Extends the per-type running count for snapshot workflows: besides the count kept by
 * JobStatistics, it tallies running workflows by snapshot consistency, overall and per target VM.
 * workflowStart and workflowCompleted are meant to be called in pairs for the same workflow; both
 * hold the inherited lock across the base update and their own, so readers see all counters change
 * together.
 */
package com.pelvemex.job;

import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnapshotJobRealtimeStats extends JobStatistics {

	/**
	 * Counts of running snapshots touching one VM, split by consistency; the outer class changes
	 * them under its lock.
	 */
	public class SnapshotConsistentStats {
		int vmConsistentCount;
		int crashConsistentCount;
		
		public int getVmConsistentCount() {
			return vmConsistentCount;
		}

		public int getCrashConsistentCount() {
			return crashConsistentCount;			
		}	
	}
	
	/**
	 * VM id to its counts; entries are added on start and removed on completion once both counts
	 * reach zero.
	 */
	Map<String,SnapshotConsistentStats > vmIdSnapshotConsistentMap = new HashMap<String, SnapshotConsistentStats >();
	int activeVmConsistentCount; 
	int activeCrashConsistentCount; 
	
	public SnapshotJobRealtimeStats() {
		super(JobType.SNAPSHOT);
	}

	public int getActiveVmConsistentCount() {
		synchronized(lock) {
			return activeVmConsistentCount;
		}
	}

	public int getActiveCrashConsistentCount() {
		synchronized(lock) {
			return activeCrashConsistentCount;
		}
	}

	/**
	 * Returns the live stats object, or null when no entry exists for vmId.
	 */
	public SnapshotConsistentStats getConsistencyStatsByVmId(String vmId) {
		synchronized(lock) {
			return vmIdSnapshotConsistentMap.get(vmId);
		}
	}

	@Override
	public void workflowStart(Workflow wf) {
		synchronized(lock) {
			// Java monitors are reentrant, so the base method can lock the same object again while
			// this lock is held.
			super.workflowStart(wf);
			
			// A workflow that is not a BaseSnapshotWorkflow fails here with ClassCastException
			// after the base count has already gone up.
			BaseSnapshotWorkflow snapshotWf = (BaseSnapshotWorkflow) wf;

			SnapshotConsistency consistentType = snapshotWf.getConsistency();
			if (consistentType == SnapshotConsistency.CRASH_CONSISTENT) {
				activeCrashConsistentCount++;
			} else if (consistentType == SnapshotConsistency.VM_CONSISTENT) {
				activeVmConsistentCount++;
			}

			List<String> vmIds = snapshotWf.getTargetVmIds();
			// Each target VM gets an entry even when consistency is neither kind; its counts then
			// stay at zero until completion removes it.
			for (String vmId : vmIds) {
				SnapshotConsistentStats stat = vmIdSnapshotConsistentMap.get(vmId);
				if (stat == null) {
					stat = new SnapshotConsistentStats();
					vmIdSnapshotConsistentMap.put(vmId, stat);
				}
				if (consistentType == SnapshotConsistency.VM_CONSISTENT) {
					stat.vmConsistentCount++;
				} else if (consistentType == SnapshotConsistency.CRASH_CONSISTENT) {
					stat.crashConsistentCount++;
				}
			}

		}
	}

	@Override
	public void workflowCompleted(Workflow wf) {
		synchronized(lock) {
			super.workflowCompleted(wf);

			BaseSnapshotWorkflow snapshotWf = (BaseSnapshotWorkflow) wf;
			SnapshotConsistency consistentType = snapshotWf.getConsistency();
			if (consistentType == SnapshotConsistency.CRASH_CONSISTENT) {
				activeCrashConsistentCount--;
				if (activeCrashConsistentCount < 0) {
					logger.error(String.format("Total activeCrashConsistentCount value %d is incorrect. Value will be set to 0.",
							activeCrashConsistentCount));
					activeCrashConsistentCount = 0;
				}
			} else if (consistentType == SnapshotConsistency.VM_CONSISTENT) {
				activeVmConsistentCount--;
				if (activeVmConsistentCount < 0) {
					logger.error(String.format("Total activeVmConsistentCount value %d is incorrect. Value will be set to 0 ",
							activeVmConsistentCount));
					activeVmConsistentCount = 0;
				}
			}

			List<String> vmIds = snapshotWf.getTargetVmIds();
			for (String vmId : vmIds) {
				SnapshotConsistentStats stat = vmIdSnapshotConsistentMap.get(vmId);
				if (stat != null) {
					
					if (consistentType == SnapshotConsistency.VM_CONSISTENT) {
						stat.vmConsistentCount--;
						// Here the entry is removed before the reset, so later reads return null
						// for this VM.
						if (stat.vmConsistentCount < 0) {
							vmIdSnapshotConsistentMap.remove(vmId);
							logger.error(String.format("vmConsistentCount value %d for vm %s is incorrect.",
									stat.vmConsistentCount, vmId));
							stat.vmConsistentCount = 0;
						}
					} else if (consistentType == SnapshotConsistency.CRASH_CONSISTENT) {
						stat.crashConsistentCount--;
						if (stat.crashConsistentCount < 0) {
							logger.error(String.format("crashConsistentCount value %d for vm %s is incorrect.",
									stat.crashConsistentCount, vmId));
							stat.crashConsistentCount = 0;							
						}
					}

					// For example, a VM with counts 1 and 1 keeps its entry after a VM_CONSISTENT
					// completion (0 and 1) and loses it after the crash-consistent one (0 and 0).
					if (stat.vmConsistentCount <= 0 && stat.crashConsistentCount <= 0) {
						vmIdSnapshotConsistentMap.remove(vmId);
					}

				} else {
					logger.error("Cannot find stats for vm " + vmId);
				}
			}
		}
	}

	@Override
	public void clear() {
		synchronized(lock) {
			super.clear();
			vmIdSnapshotConsistentMap.clear();
			activeVmConsistentCount = 0;
			activeCrashConsistentCount = 0;
		}
	}

	@Override
	public String toString() {
		// Reports the number of VMs in the map rather than its entries.
		return "SnapshotJobRealtimeStats [vmIdSnapshotConsistentMap="
				+ vmIdSnapshotConsistentMap.size() + ", activeVmConsistentCount="
				+ activeVmConsistentCount + ", activeCrashConsistentCount="
				+ activeCrashConsistentCount + ", " + super.toString() + "]";
	}
	
}
