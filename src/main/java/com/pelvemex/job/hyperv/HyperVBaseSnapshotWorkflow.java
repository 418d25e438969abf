/*
 * Abstract Hyper-V snapshot workflow built on the RHEV base, whose deprecated
 * isVmConsistentSnapshot() always returns false.
 */
package com.pelvemex.job.hyperv;

import com.pelvemex.job.rhev.RhevBaseSnapshotWorkflow;

public abstract class HyperVBaseSnapshotWorkflow extends RhevBaseSnapshotWorkflow
{
	public HyperVBaseSnapshotWorkflow()
	{

	}

	@Deprecated
	@Override
	public boolean isVmConsistentSnapshot()
	{
		return false;
	}
}
