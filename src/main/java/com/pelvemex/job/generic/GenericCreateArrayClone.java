/*
 * Makes the clone directory for a GenericCloneWorkflow through one IPC call and stores the
 * returned info on the workflow. execImpl reads the destination, base name, snapshot id and IPC
 * state from the workflow's data map, then picks a suffix according to that state. tryIpcCall
 * builds the single proposed path, makes the call, saves the info and passes the result to
 * handleGenericResult. GenericCloneWorkflow uses the static name builders too, so the file paths
 * it records use the same directory name.
 */
package com.pelvemex.job.generic;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.TaskException;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.CreateArrayClone;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates one array clone from the snapshot in key 105 under "/.pelvemex-smb/<datastore>". Progress
 * is kept in the data map (IPC state in key 211, suffixes in key 214), so a rerun after a restart
 * resumes instead of starting over.
 */
@XStreamAlias("GenericCreateArrayClone")
public class GenericCreateArrayClone extends CreateArrayClone {

    private static final long serialVersionUID = 1L;

    GenericCreateArrayClone() {
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        GenericCloneWorkflow wf = (GenericCloneWorkflow) context; // could throw class cast
                                                                  // exception, that is expected
        wf.updateTaskStatus(this, "start");

        // Stores the workflow and its map in inherited fields before the suffix and IPC helpers
        // below run.
        owner = context;
        dataMap = wf.getDataMap();

        // Clone paths sit under this share, one directory per datastore: datastore "ds1" gives
        // "/.pelvemex-smb/ds1".
        String localSharePath = "/.pelvemex-smb";
        CloneDestParam dest = (CloneDestParam) dataMap.get(235);
        assert dest != null : "dest fileshare should not be null";

        localSharePath = localSharePath + "/" + dest.getDatastoreName();

        baseName = (String) dataMap.get(207);
        assert baseName != null : "baseName should not be null";

        // Key 219 marks a run after a restart or failover; it is cleared at once, so later runs of
        // the task start without it.
        Boolean systemRestart = (Boolean) dataMap.get(219);

        if (systemRestart == null) {
            systemRestart = false;
        }

        if (systemRestart) {
            logger.debug("starting task from a system restart or failover");
            dataMap.put(219, Boolean.FALSE);
        }

        // The IPC state saved in key 211; if the key is absent, the call has not yet been
        // attempted.
        state = (IPCState) dataMap.get(211);
        if (state == null) {
            state = IPCState.IPC_NOTYET;
        }

        snapshotId = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(dataMap
                .get(105));

        logger.debug("state:" + state + ", base name:" + baseName + ", localsharepath: "
                + localSharePath + ", snapshot id:" + snapshotId);

        // The requested count is only logged; exactly one clone is proposed, with suffix 0.
        int cloneCount = wf.getCloneCount();
        logger.debug("requst clone count: " + cloneCount + ", default to 1 for this release.");

        if (state == IPCState.IPC_NOTYET) {
            // Key 212 gets the start time. The suffixes go into key 214 before the call, so a run
            // that resumes in IPC_CALLED repeats the same path.
            dataMap.put(212, new Long(
                    System.currentTimeMillis()));
            short startingSuffix = 0;
            int numClones = 1;

            proposedSuffixes = new short[numClones];
            proposedSuffixes[0] = startingSuffix;
            dataMap.put(214, proposedSuffixes);
            initSuffixMap(baseName, startingSuffix);

            tryIpcCall(context, localSharePath, proposedSuffixes[0]);

        } else if (state == IPCState.IPC_CALLED) {
            logger.debug("we must have been restarted in between IPC call");

            // Reuses the stored suffix, so the repeated call proposes the path chosen before the
            // restart.
            proposedSuffixes =
                    (short[]) dataMap.get(214);

            tryIpcCall(context, localSharePath, proposedSuffixes[0]);

        } else if (state == IPCState.IPC_RETRY) { // retry stage, supports only one clone
            proposedSuffixes =
                    (short[]) dataMap.get(214);

            // Starts from the largest stored suffix: with {0} and one conflict, initSuffixMap gets
            // 0 + 1 = 1. The suffix from bumpSuffix replaces entry 0 and is saved back to key 214
            // before the call.
            int maxSuffix = Integer.MIN_VALUE;

            for (short s : proposedSuffixes) {
                maxSuffix = Math.max(s, maxSuffix);
            }

            int conflict = 0; // assume 1 conflict
            int conflictSize = 1;
            // The retry count from key 216 only appears in the debug log.
            Integer retryCountObj = (Integer) dataMap.get(216);
            int retryCount = (retryCountObj != null) ? retryCountObj : 0;

            int startingSuffix = bumpSuffix(baseName, conflictSize);
            initSuffixMap(baseName, maxSuffix + conflictSize);

            logger.debug("starting suffix for conflicts:" + startingSuffix + "current retry"
                    + retryCount);

            proposedSuffixes[conflict] = (short) startingSuffix;
            dataMap.put(214, proposedSuffixes);

            tryIpcCall(context, localSharePath, proposedSuffixes[conflict]);

        } else {
            // Any other state is recorded as the last known exception and thrown, which fails the
            // task.
            TaskException te =
                    new TaskException(
                            "Unable to complete the clone workflow, received an illegal IPC state: "
                                    + state);
            this.setLastKnownException(te);

            throw te;
        }
    }

    protected void tryIpcCall(Workflow context, String localSharePath, short proposedSuffix)
            throws Exception {

        CrashpointManagerImpl.getInstance().debugPoint(
                "com.pelvemex.job.generic.GenericCreateArrayClone.BeforeCloneThriftCall");

        GenericCloneWorkflow wf = (GenericCloneWorkflow) context; // could throw class cast
                                                                  // exception, that is expected

        List<String> proposedPaths = new ArrayList<String>();
        // One path per call, built from the proposed suffix.
        proposedPaths.add(buildCloneDir(localSharePath, baseName, proposedSuffix));
        logger.debug(proposedPaths);
        IPCResult result = new IPCResult();

        context.updateTaskStatus(this, "ipc starts: create clone: " + proposedPaths);
        ipcCall(result, snapshotId, proposedPaths);

        // store the clone info returned by the IPC call in the workflow
        wf.setCloneResult(result.getInfo());

        context.updateTaskStatus(this, "ipc ends: create clone");

        CrashpointManagerImpl.getInstance().debugPoint(
                "com.pelvemex.job.generic.GenericCreateArrayClone.AfterCloneThriftCall");
        // The result reaches the inherited handler only after the clone info is stored and the
        // status is updated.
        handleGenericResult(result);
    }

    /**
     * Both branches give the same path: "/.pelvemex-smb/ds1", "web" and 3 give
     * "/.pelvemex-smb/ds1/web-3"; suffix 0 gives "/.pelvemex-smb/ds1/web".
     */
    public static String buildCloneDir(String localSharePath, String basename, short proposedSuffix) {
        if (proposedSuffix > 0) {
            return localSharePath + "/" + buildBaseName(basename, proposedSuffix);
        }
        return localSharePath + "/" + buildBaseName(basename, proposedSuffix);
    }

    public static String buildBaseName(String basename, short proposedSuffix) {
        // A negative suffix also gives the bare base name. saveModifiedFilesData calls this with
        // the first stored suffix, so the paths it records match the directory proposed here.
        if (proposedSuffix > 0) {
            return basename + "-" + proposedSuffix;

        }
        return basename;
    }
}
