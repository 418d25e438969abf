/*
 * Declares the per-task data that RHEV snapshot workflows must keep beyond BaseSnapshotWorkflow:
 * file name lists, a VM stub pair and a snapshot result pair. Each is read and written by an
 * integer task index.
 */
package com.pelvemex.job.rhev;

import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;

import java.util.List;

public abstract class RhevBaseSnapshotWorkflow extends BaseSnapshotWorkflow {
	
	public abstract List<String> getFileNames(int index);

	public abstract void setFileNames(int taskIndex, List<String> fileNames);
	
	public abstract Tuple<String, Boolean> getVmStub(int index);
	
	public abstract void setVmStub(int taskIndex, Tuple<String, Boolean> value);
	
	public abstract Tuple<SnapshotGlobalIdWrapper, String> getSnapshotResult(int index);
	
	public abstract void setSnapshotResult(int taskIndex, Tuple<SnapshotGlobalIdWrapper, String> result);
}
