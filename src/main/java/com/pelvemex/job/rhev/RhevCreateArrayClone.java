/*
 * Creates array clones of one snapshot and can resume from the state kept in the workflow data
 * map. The IPC state under key 211 picks one of four paths: propose fresh paths, propose the next
 * batch after the suffixes already used, give new suffixes only to the conflicting entries, or
 * repeat the last call unchanged after a restart. Each of these paths stores its proposed paths
 * under key 402 and then calls ipcCall and handleResult. findVmConfig later reads those stored
 * paths to find the first .ovf file among the clone directories.
 */
package com.pelvemex.job.rhev;

import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.CreateArrayClone;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RhevCreateArrayClone extends CreateArrayClone
{

	RhevCreateArrayClone() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvemex.job.runtime.Task#execImpl(com.pelvemex.job.runtime.Workflow)
	 */
	@Override
	protected void execImpl(final Workflow context) throws Exception {
		context.updateTaskStatus(this, "start");
		owner = context;
		dataMap = context.getDataMap();

		baseName = (String) dataMap.get(207);
		start = (Integer) dataMap.get(209);
		state = (IPCState) dataMap.get(211);
		// A missing state means the first run, so a nonzero start index from the map is
		// inconsistent and is forced back to 0.
		if (state == null)
		{
			state = IPCState.IPC_NOTYET;
			if (start != 0)
			{
				logger.warn("ipc state is NOTYET but start index is " + start + " setting start=0");
				start = 0;
			}
		}
		snapshotId = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(dataMap.get(Integer.valueOf(105)));
		cloneCount = (Integer) dataMap.get(208);

		logger.debug("state:" + state + ", starting index:" + start + ", remaining:" + (cloneCount - start)
				+ ", base name:" + baseName + " clone count:" + cloneCount + ", snapshot id:" + snapshotId);

		if (state == IPCState.IPC_NOTYET)
		{
			// workflow startup
			dataMap.put(212, new Long(System.currentTimeMillis()));

			// base snapshot initialization
			initSuffixMap(baseName, 0);
			// callSize, set here, sizes both the suffix array and the path list built below.
			setCallSize();

			// allocate clone suffixes using base snapshot
			int startingSuffix = 0;
			if (cloneCount > 1)
			{
				// suffixes are only used when making more than one clone
				startingSuffix = bumpSuffix(baseName, callSize);
				logger.debug("starting suffix:" + startingSuffix);
			}
			else
			{
				logger.debug("clone count == 1, will try not to use suffix");
			}

			proposedSuffixes = new short[callSize];
			if (cloneCount > 1)
			{
				for (int i = 0; i < callSize; i++)
				{
					// For example, a starting suffix of 4 with callSize 3 gives suffixes 4, 5 and
					// 6 and the paths /base-4, /base-5 and /base-6.
					proposedSuffixes[i] = (short) (i + startingSuffix);
				}
			}
			else
			{
				// -1 marks the single-clone case, and the IPC_CALLED branch turns that marker back
				// into the unsuffixed path "/" + baseName.
				proposedSuffixes[0] = -1;
			}
			dataMap.put(214, proposedSuffixes);

			List<String> proposedPaths = new ArrayList<String>(callSize);
			if (cloneCount > 1)
			{
				for (int i = 0; i < callSize; i++)
				{
					proposedPaths.add("/" + baseName + "-" + proposedSuffixes[i]);
				}
			}
			else
			{
				proposedPaths.add("/" + baseName);
			}
			dataMap.put(402, proposedPaths);

			IPCResult result = new IPCResult();
			context.updateTaskStatus(this, "ipc starts: create clone");
			ipcCall(result, snapshotId, proposedPaths);
			context.updateTaskStatus(this, "ipc ends: create clone");
			handleResult(result);
		}
		else if (state == IPCState.IPC_RESULT_OK)
		{
			// The previous batch succeeded, so the largest suffix already used is found first and
			// the next batch starts beyond it. For example, previous suffixes {4,5,6} give
			// maxSuffix 6.
			proposedSuffixes = (short[]) dataMap.get(214);
			int maxSuffix = Integer.MIN_VALUE;
			for (short s : proposedSuffixes)
			{
				maxSuffix = Math.max(s, maxSuffix);
			}
			logger.debug("max suffix previously:" + maxSuffix);

			initSuffixMap(baseName, maxSuffix);
			setCallSize();
			int startingSuffix = bumpSuffix(baseName, callSize);
			logger.debug("starting suffix:" + startingSuffix);

			proposedSuffixes = new short[callSize];
			for (int i = 0; i < callSize; i++)
			{
				proposedSuffixes[i] = (short) (i + startingSuffix);
			}
			dataMap.put(214, proposedSuffixes);

			List<String> proposedPaths = new ArrayList<String>(callSize);
			for (int i = 0; i < callSize; i++)
			{
				proposedPaths.add("/" + baseName + "-" + proposedSuffixes[i]);
			}
			dataMap.put(402, proposedPaths);

			IPCResult result = new IPCResult();
			context.updateTaskStatus(this, "ipc starts: create clone");
			ipcCall(result, snapshotId, proposedPaths);
			context.updateTaskStatus(this, "ipc ends: create clone");
			handleResult(result);
		}
		else if (state == IPCState.IPC_RETRY)
		{
			// Only the entries listed as conflicts under key 215 get new suffixes, and the other
			// proposals keep theirs. For example, with suffixes {4,5,6} and conflicts [1], the
			// suffix map starts at 6 + 1 = 7 and only index 1 is replaced; the retry count from
			// key 216 is only logged.
			proposedSuffixes = (short[]) dataMap.get(214);
			int maxSuffix = Integer.MIN_VALUE;
			for (short s : proposedSuffixes)
			{
				maxSuffix = Math.max(s, maxSuffix);
			}

			List<Integer> conflicts = (List<Integer>) dataMap.get(215);
			int conflictSize = conflicts.size();
			int retryCount = (Integer) dataMap.get(216);
			logger.debug("conflict size previously:" + conflictSize + " current retry:" + retryCount);

			initSuffixMap(baseName, maxSuffix + conflictSize);

			int startingSuffix = bumpSuffix(baseName, conflictSize);
			logger.debug("starting suffix for conflicts:" + startingSuffix);

			for (int i = 0; i < conflictSize; i++)
			{
				proposedSuffixes[conflicts.get(i)] = (short) startingSuffix++;
			}
			// callSize is read back from key 213 rather than recomputed, so the rebuilt path list
			// has the same size as the call being retried.
			callSize = (Integer) dataMap.get(213);
			dataMap.put(214, proposedSuffixes);

			List<String> proposedPaths = new ArrayList<String>(callSize);
			for (int i = 0; i < callSize; i++)
			{
				proposedPaths.add("/" + baseName + "-" + proposedSuffixes[i]);
			}
			dataMap.put(402, proposedPaths);

			IPCResult result = new IPCResult();
			context.updateTaskStatus(this, "ipc starts: create clone");
			ipcCall(result, snapshotId, proposedPaths);
			context.updateTaskStatus(this, "ipc ends: create clone");
			handleResult(result);
		}
		else if (state == IPCState.IPC_CALLED)
		{
			// restarted in between IPC call: call again without changing the suffixes
			logger.debug("we must have been restarted in between IPC call");

			// The stored suffixes are reused unchanged so that the repeated call asks for exactly
			// the same names as the interrupted one.
			proposedSuffixes = (short[]) dataMap.get(214);
			callSize = (Integer) dataMap.get(213);
			List<String> proposedPaths = new ArrayList<String>(callSize);
			for (int i = 0; i < callSize; i++)
			{
				// The -1 marker stands for the single clone that has no suffix.
				if (proposedSuffixes[i] == -1)
				{
					proposedPaths.add("/" + baseName);
				}
				else
				{
					proposedPaths.add("/" + baseName + "-" + proposedSuffixes[i]);
				}
			}
			dataMap.put(402, proposedPaths);

			IPCResult result = new IPCResult();
			context.updateTaskStatus(this, "ipc starts: create clone");
			ipcCall(result, snapshotId, proposedPaths);
			context.updateTaskStatus(this, "ipc ends: create clone");
			handleResult(result);
		}
		else
		{
			throw new Exception("illegal state:" + state);
		}
	}

	/**
	 * Walks the paths stored under key 402 in order and returns "dir" + separator + name for the
	 * first entry ending in .ovf. Directories that return an error code or throw are skipped, and
	 * the method returns null when no directory holds such a file.
	 */
	@Override
	protected String findVmConfig(final List<CloneSnapshotFileName> cloneSnapshotNames) {
		final List<String> paths = (ArrayList<String>) dataMap.get(402);
		for (String path : paths)
		{
			try
			{
				// remove the leading /
				if (path.charAt(0) == '/')
				{
					path = path.substring(1);
				}
				FileOperationsReaddirResult result = WorkflowHelper.getFileOperationService().readdir(path);
				if (result.errorCode != FileOperationsErrorCode.NO_ERROR)
				{
					continue;
				}
				List<FileAttr> dirEntries = result.dirEntries;
				for (FileAttr fileAttr : dirEntries)
				{
					if (fileAttr.getName().endsWith(".ovf"))
					// found the config file, get out of the loop
					{
						String configFileName = fileAttr.getName();
						return path + File.separator + configFileName;
					}
				}
			}
			catch (Exception e)
			{
				logger.debug("read dir failed for " + path);
			}
		}
		return null;
	}
}
