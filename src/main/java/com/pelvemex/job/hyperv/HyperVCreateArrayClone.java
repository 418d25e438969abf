/*
 * Creates Hyper-V clones from an array snapshot. It resolves a destination SMB share to a local
 * path, proposes clone directory paths under that path, and sends them through ipcCall. Its
 * progress is kept in the workflow's dataMap, and a run picks its branch from the stored IPC
 * state. NOTYET proposes fresh suffixes; RESULT_OK starts a new batch above the highest earlier
 * suffix; RETRY gives new suffixes only to the conflicting indexes; CALLED resends the stored
 * suffixes. handleResult records the VM config file name from the returned file map and then hands
 * the result to the base class.
 */
package com.pelvemex.job.hyperv;

import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.datastore.SmbSetting;
import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.CreateArrayClone;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HyperVCreateArrayClone extends CreateArrayClone
{

    HyperVCreateArrayClone()
    {

    }

    /**
     * Returns "" for null. Otherwise the leading "/pelvemex/" is removed and the rest is looked up
     * with VmPelvemexUuid. A non-null match is prefixed with "/pelvemex/" again; with no match, the
     * input comes back unchanged. replaceFirst takes a regex, but "/pelvemex/" has no special
     * characters.
     */
    public static String caseInsensitivePath(String localSharePath)
    {
        if (localSharePath == null) {
            return "";
        }

        String localSharePathCaseSensitive = VmPelvemexUuid.getCaseSensitiveFilePath(localSharePath.replaceFirst("/pelvemex/", ""));
        if (localSharePathCaseSensitive != null) {
            localSharePath = "/pelvemex/" + localSharePathCaseSensitive;
        }
        return localSharePath;
    }

    @Override
    protected void execImpl(Workflow context) throws Exception
    {
        HyperVCloneWorkflow wf = (HyperVCloneWorkflow) context;

        context.updateTaskStatus(this, "start");

        owner = context;
        dataMap = context.getDataMap();
        String localSharePath = null;
        // When no destination parameter is stored, the clone directory under key 207 must have the
        // form share\name. For example, "clones\vm1" becomes the share \\host\clones with baseName
        // "vm1".
        CloneDestParam dest = (CloneDestParam) dataMap.get(235);
        if (dest == null) {
            // Adding to inventory needs a destination parameter, so it is rejected on this path.
            if (wf.addToInventory) {
                throw new IllegalArgumentException("Cannot add to inventory for restore operation");
            }
            String cloneDir = (String) dataMap.get(207);

            if (!cloneDir.contains("\\")) {
                throw new IllegalArgumentException("Invalid destination directory: " + cloneDir);
            }
            // The regex matches a single backslash, so "a\b\c" yields three parts and is rejected.
            String[] cloneDirParts = cloneDir.split("\\\\");
            if (cloneDirParts.length != 2) {
                throw new IllegalArgumentException("Invalid destination directory: " + cloneDir);
            }

            SmbSetting setting = RbacManagerImpl.getInstance().getSmbConfig();
            String smbHostName = setting.getSmbHostName();
            String sharePath = "\\\\" + smbHostName + "\\" + cloneDirParts[0];
            localSharePath = WMIWrapper.getLocalSharePath(sharePath);
            if (localSharePath == null) {
                throw new IllegalArgumentException("Invalid destination directory");
            }

            baseName = cloneDirParts[1];
        } else {
            String shareName = dest.getDatastoreName();
            localSharePath = WMIWrapper.getLocalSharePath(shareName);
            if (localSharePath == null) {
                throw new IllegalArgumentException("Invalid destination directory");
            }

            baseName = (String) dataMap.get(207);

            // This checks for two consecutive backslashes. All backslashes become slashes and
            // File.getName keeps the last part, so \\srv\share\vm1 becomes "vm1". The short name
            // is written back to key 207 so later runs read it directly.
            if (baseName != null && baseName.contains("\\\\")) {
                baseName = baseName.replace("\\", "/");
                File file = new File(baseName);
                baseName = file.getName();
                dataMap.put(207, baseName);
            }
        }

        // The assert runs only when assertions are enabled; otherwise a null baseName goes
        // further.
        assert (baseName != null) : "baseName should not be null";

        systemRestart = (Boolean) dataMap.get(219);
        // The restart flag is cleared in dataMap, so a later run of this task is not treated as a
        // restart again.
        if (systemRestart) {
            logger.debug("starting task from a system restart or failover");
            dataMap.put(219, false);
        }

        start = (Integer) dataMap.get(209);

        state = (IPCState) dataMap.get(211);

        // No stored state means no IPC call has happened yet, so any non-zero start index is reset
        // to 0.
        if (state == null) {
            state = IPCState.IPC_NOTYET;

            if (start != 0) {
                logger.warn("ipc state is NOTYET but start index is " + start + " setting start=0");
                start = 0;
            }
        }

        snapshotId = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(dataMap.get(105));
        cloneCount = (Integer) dataMap.get(208);

        logger.debug("state:" + state + ", starting index:" + start +
                ", remaining:" + (cloneCount - start) + ", base name:" + baseName +
                " clone count:" + cloneCount + ", snapshot id:" + snapshotId);

        CrashpointManagerImpl.getInstance().debugPoint("BeforeCloneThriftCall");

        if (state == IPCState.IPC_NOTYET) {
            // The call start time is stored under key 212. The suffix map is seeded at 0, and
            // setCallSize fixes how many paths this batch proposes.
            dataMap.put(212, new Long(System.currentTimeMillis()));
            initSuffixMap(baseName, 0);
            setCallSize();
            int startingSuffix = 0;
            if (cloneCount > 1) {
                startingSuffix = bumpSuffix(baseName, callSize);
                logger.debug("starting suffix:" + startingSuffix);
            } else {
                logger.debug("clone count == 1, will try not to use suffix");
            }

            proposedSuffixes = new short[callSize];
            // More than one clone gets consecutive suffixes from startingSuffix: for example, 3
            // with callSize 3 gives 3, 4, 5 and the paths base-3, base-4, base-5. A single clone
            // uses -1 as a marker for the unsuffixed path base.
            if (cloneCount > 1) {
                for (int i = 0; i < callSize; i++) {
                    proposedSuffixes[i] = (short) (startingSuffix + i);
                }
            } else {
                proposedSuffixes[0] = -1;
            }

            // The suffixes are stored so a restart in the CALLED state can rebuild the same paths.
            dataMap.put(214, proposedSuffixes);

            List<String> proposedPaths = new ArrayList<String>(callSize);

            if (cloneCount > 1) {
                for (int i = 0; i < callSize; i++) {
                    proposedPaths.add(caseInsensitivePath(localSharePath + "/" + baseName + "-" + proposedSuffixes[i]));
                }
            } else {
                proposedPaths.add(caseInsensitivePath(localSharePath + "/" + baseName));
            }

            dataMap.put(702, proposedPaths);

            IPCResult result = new IPCResult();
            context.updateTaskStatus(this, "ipc starts: create clone: " + proposedPaths);
            ipcCall(result, snapshotId, proposedPaths);
            context.updateTaskStatus(this, "ipc ends: create clone");
            ((HyperVCloneWorkflow) context).setCloneResult(result.getInfo());
            handleResult(result);
        } else if (state == IPCState.IPC_RESULT_OK) {
            // The next batch's suffix map is seeded with the largest earlier suffix, so new
            // suffixes start above it. For example, earlier suffixes [3,4,5] give a seed of 5.
            proposedSuffixes = (short[]) dataMap.get(214);
            int maxSuffix = Integer.MIN_VALUE;
            for (short s : proposedSuffixes) {
                maxSuffix = Math.max(s, maxSuffix);
            }
            logger.debug("max suffix previously:" + maxSuffix);
            initSuffixMap(baseName, maxSuffix);
            setCallSize();
            int startingSuffix = bumpSuffix(baseName, callSize);
            logger.debug("starting suffix:" + startingSuffix);

            proposedSuffixes = new short[callSize];
            for (int i = 0; i < callSize; i++) {
                proposedSuffixes[i] = (short) (startingSuffix + i);
            }

            dataMap.put(214, proposedSuffixes);

            List<String> proposedPaths = new ArrayList<String>(callSize);
            for (int i = 0; i < callSize; i++) {
                proposedPaths.add(caseInsensitivePath(localSharePath + "/" + baseName + "-" + proposedSuffixes[i]));
            }
            dataMap.put(702, proposedPaths);

            IPCResult result = new IPCResult();
            context.updateTaskStatus(this, "ipc starts: create clone");
            ipcCall(result, snapshotId, proposedPaths);
            context.updateTaskStatus(this, "ipc ends: create clone");
            ((HyperVCloneWorkflow) context).setCloneResult(result.getInfo());
            handleResult(result);
        } else if (state == IPCState.IPC_RETRY) {
            proposedSuffixes = (short[]) dataMap.get(214);
            int maxSuffix = Integer.MIN_VALUE;
            for (short s : proposedSuffixes) {
                maxSuffix = Math.max(s, maxSuffix);
            }
            // Key 215 holds indexes into proposedSuffixes whose paths conflicted, and only those
            // indexes are reassigned. The map is seeded at maxSuffix + conflictSize. For example,
            // [3,4,5] with conflicts [1] gives a seed of 6, and if bumpSuffix returns 7 the
            // suffixes become [3,7,5]. The retry count is only logged here.
            @SuppressWarnings("unchecked")
            List<Integer> conflicts = (List<Integer>) dataMap.get(215);
            int conflictSize = conflicts.size();
            int retryCount = (Integer) dataMap.get(216);
            logger.debug("conflict size previously:" + conflictSize + " current retry:" + retryCount);
            initSuffixMap(baseName, maxSuffix + conflictSize);
            int startingSuffix = bumpSuffix(baseName, conflictSize);
            logger.debug("starting suffix for conflicts:" + startingSuffix);
            for (int i = 0; i < conflictSize; i++) {
                proposedSuffixes[conflicts.get(i)] = (short) (startingSuffix++);
            }
            dataMap.put(214, proposedSuffixes);

            List<String> proposedPaths = new ArrayList<String>(callSize);
            for (int i = 0; i < callSize; i++) {
                proposedPaths.add(caseInsensitivePath(localSharePath + "/" + baseName + "-" + proposedSuffixes[i]));
            }
            dataMap.put(702, proposedPaths);
            IPCResult result = new IPCResult();
            context.updateTaskStatus(this, "ipc starts: create clone");
            ipcCall(result, snapshotId, proposedPaths);
            ((HyperVCloneWorkflow) context).setCloneResult(result.getInfo());
            context.updateTaskStatus(this, "ipc ends: create clone");
            handleResult(result);
        } else if (state == IPCState.IPC_CALLED) {
            // After a restart during the IPC call, the stored suffixes and callSize (key 213) are
            // reused without recomputing, so the same paths are sent again. A -1 suffix maps back
            // to the unsuffixed base path.
            logger.debug("we must have been restarted in between IPC call");

            proposedSuffixes = (short[]) dataMap.get(214);
            callSize = (Integer) dataMap.get(213);
            List<String> proposedPaths = new ArrayList<String>(callSize);
            for (int i = 0; i < callSize; i++) {
                if (proposedSuffixes[i] != -1) {
                    proposedPaths.add(caseInsensitivePath(localSharePath + "/" + baseName + "-" + proposedSuffixes[i]));
                } else {
                    proposedPaths.add(caseInsensitivePath(localSharePath + "/" + baseName));
                }
            }
            dataMap.put(702, proposedPaths);
            IPCResult result = new IPCResult();
            context.updateTaskStatus(this, "ipc starts: create clone");
            ipcCall(result, snapshotId, proposedPaths);
            ((HyperVCloneWorkflow) context).setCloneResult(result.getInfo());
            context.updateTaskStatus(this, "ipc ends: create clone");
            handleResult(result);
        } else {
            // Any other stored state fails the task.
            throw new Exception("illegal state:" + state);
        }
    }

    /**
     * Returns only the file name of the first new name that is a config file, or null if none is.
     */
    @Override
    protected String findVmConfig(List<CloneSnapshotFileName> names)
    {
        for (CloneSnapshotFileName name : names) {
            if (HyperVVirtualMachineFile.isConfigFile(name.getNewName())) {
                File file = new File(name.getNewName());
                return file.getName();
            }
        }
        return null;
    }

    @Override
    protected void handleResult(IPCResult result) throws Exception
    {
        CrashpointManagerImpl.getInstance().debugPoint("AfterCloneThriftCall");
        // The config name is recorded only for a non-null result whose errCode is NO_ERROR.
        // super.handleResult runs in every case, including a null result.
        if (result != null && result.getInfo() != null) {
            logger.debug("result from clone is: [" + result.getInfo() + "]");
            if (result.getInfo().errCode == SnapshotErrorCode.NO_ERROR) {
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) dataMap.get(705);
                if (map != null && map.entrySet() != null) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();

                        // For each entry whose value is a config file, the last "/" segment of its
                        // key goes to key 228; for example, "a/b/vm.xml" gives "vm.xml". If
                        // several entries match, the one visited last wins.
                        if (HyperVVirtualMachineFile.isConfigFile(value)) {
                            String configFileName = null;
                            if (key.contains("/")) {
                                String[] configFileNameParts = key.split("/");
                                configFileName = configFileNameParts[configFileNameParts.length - 1];
                            } else
                                configFileName = key;
                            dataMap.put(228, configFileName);
                        }
                    }
                }
            }

        }
        super.handleResult(result);
    }
}
