package com.pelvemex.vm.hyperv.wmiwrapper;

import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * HyperV WMI common utility functions.
 */
public class WMIUtil {
    private static final Logger logger = Logger.getLogger("hyperv");

    private static final int CLONE_JOB_FINISH_S;

    static {
        // Number of one-second readdir passes getUuidFromPath makes.
        CLONE_JOB_FINISH_S = Constants.getAsInt("pelvemex.hyperv.vm.wmi.clone.finish.sec", 10);
    }

    /**
     * Returns the VM's UUID from the file path. Returns null if not able to get
     * the UUID.
     *
     * @param localPath
     *            the VM clone file path.
     * @return VM's UUID.
     */
    public static String getUuidFromPath(String localPath) throws PelvemexException {
        if (StringUtils.isBlank(localPath)) {
            return null;
        }
        // getFullPath keeps the trailing separator. A bare file name yields a blank directory, so
        // null is returned.
        String directory = FilenameUtils.getFullPath(localPath);
        if (StringUtils.isBlank(directory)) {
            return null;
        }
        final String oldBaseName = FilenameUtils.getBaseName(localPath);
        if (StringUtils.isBlank(oldBaseName)) {
            return null;
        }

        try {
            // The directory is rescanned each second, up to CLONE_JOB_FINISH_S times, so a config
            // file that appears within that window is still found. A readdir error code is not
            // fatal, and the next pass retries.
            for (int seconds = 0; seconds < CLONE_JOB_FINISH_S; seconds++) {
                final FileOperationsReaddirResult result = WorkflowHelper.getFileOperationService()
                        .readdir(directory);
                if (result.getErrorCode() == FileOperationsErrorCode.NO_ERROR) {
                    final List<FileAttr> dirEntries = result.getDirEntries();
                    for (final FileAttr fileAttr : dirEntries) {
                        // Returns the base name of the first config file, in readdir order, whose
                        // base name differs case-insensitively from the given file's. Given
                        // dir/old.x, a config file dir/new.y gives "new".
                        if (HyperVVirtualMachineFile.isConfigFile(fileAttr.getName())) {
                            final String newBaseName = FilenameUtils.getBaseName(fileAttr.getName());
                            if (!oldBaseName.equalsIgnoreCase(newBaseName)) {
                                return newBaseName;
                            }
                        }
                    }
                }
                // The sleep also follows the last pass, so a miss costs about CLONE_JOB_FINISH_S
                // seconds plus the readdir time.
                Thread.sleep(1000);
            }
        } catch (PelvemexThriftException | TException | InterruptedException ex) {
            throw new WMIFailureException(ex);
        }
        return null;
    }

    /**
     * Interface to allow passing in function as an object to be called later.
     */
    public interface Functor {
        /**
         * In this file, only used to name the call in log and timeout messages.
         */
        String method(); // Name of the method to execute

        Tuple execute(Tuple in) throws ExecutionException, PelvemexException; // perform
                                                                            // the
                                                                            // action
    }

    /**
     * Runs f.execute on every input in a fixed pool and returns the outputs in input order, one
     * per input, with null allowed. If any task threw, the whole call fails with
     * ExecutionException and the other results are discarded.
     */
    public static List<Tuple> makeParallelAPICalls(List<Tuple> inputs, final Functor f,
            int maxThreads, final int requestedWaitTime) throws ExecutionException {
        if (maxThreads < 1) {
            maxThreads = 1;
        }

        // Will be populated with results. There must be exactly one per input.
        final List<Tuple> outputs = new ArrayList<Tuple>();

        // Empty or null input returns an empty list without creating a pool.
        if (CollectionUtils.isEmpty(inputs)) {
            return outputs;
        }

        // Never more threads than inputs. maxThreads below 1 was raised to 1 above.
        ExecutorService service = Executors.newFixedThreadPool(Math.min(maxThreads, inputs.size()));

        final List<Future<Tuple>> futures = new ArrayList<Future<Tuple>>();

        for (final Tuple input : inputs) {
            // Create a task invoking the requested function on each element of
            // data.
            Callable<Tuple> callable = new Callable<Tuple>() {

                @Override
                public Tuple call() throws Exception {
                    return f.execute(input);
                }

            };
            futures.add(service.submit(callable));
        }

        // Checked only when assertions are enabled.
        assert futures.size() == inputs.size();

        // shutdown stops new submissions but lets queued tasks run; awaitTermination can only
        // return true after it.
        service.shutdown();
        int counter = 0;

        try {
            // awaitTermination runs before the counter test, so at least one 10-second slice
            // passes unless every task finishes sooner. The limit rounds up: a requestedWaitTime
            // of 25 allows slices at counter 0, 10, 20 and 30, up to 40 seconds.
            while (!service.awaitTermination(10, TimeUnit.SECONDS) && (counter < requestedWaitTime)) {
                logger.debug("Waited " + counter + " seconds for " + f.method() + " to finish.");
                counter = counter + 10;

            }

            if (counter > 0) {
                logger.debug("Waited a total of " + counter + " seconds to " + f.method());
            }
        } catch (InterruptedException ex) {
            logger.debug("Failed to " + f.method() + " in allotted time with interrupted exception.");
            // shutdownNow interrupts running tasks before the interruption is rethrown.
            service.shutdownNow();
            throw new ExecutionException(ex);
        }

        // On timeout, running tasks are interrupted and no partial results are returned.
        if (!service.isTerminated()) {
            logger.debug("Failed to " + f.method() + " in allotted time.");
            service.shutdownNow();
            throw new ExecutionException("Hyper-V: Time out in makeParallelAPICalls",
                    new Throwable("Time out setting:" + requestedWaitTime + " seconds."));
        }

        for (int i = 0; i < futures.size(); i++) {
            Future<Tuple> future = futures.get(i);
            try {
                if (future.isDone()) {
                    // get wraps an exception thrown by f.execute in ExecutionException, and a null
                    // returned by f.execute is added as is.
                    outputs.add(future.get(500L, TimeUnit.MILLISECONDS));
                } else {
                    if (inputs.get(i) != null) {
                        logger.debug("Failed to retrieve makeParallelAPICalls data while "
                                + inputs.get(i).debugInput() + " during " + f.method());
                    }
                    outputs.add(null);
                }
            } catch (Exception ex) {
                if (inputs.get(i) != null) {
                    logger.debug("Exception: Failed to retrieve makeParallelAPICalls data while "
                            + inputs.get(i).debugInput() + " during  " + f.method());
                }

                WMIWrapper.logException("makeParallelAPICalls", ex);
                // The cause's message is preferred, so the caller sees the task's own error text
                // rather than the wrapper's.
                if (ex.getCause() != null && ex.getCause().getMessage() != null) {
                    throw new ExecutionException(ex.getCause().getMessage(), ex);
                } else {
                    throw new ExecutionException(ex.getMessage(), ex);
                }
            }
        }

        return outputs;
    }

    /**
     * Crashpoint for recovery checkpoints usage
     * 
     * @param vms
     */
    public static void processRecoveryCheckpointVMs(Collection<VM> vms) {
        // Ignore default value 0
        boolean detectedRecoveryCheckpoints = false;
        // VMs are scanned only when this crashpoint's delay point is nonzero.
        if (CrashpointManagerImpl.getInstance().getDelayPoint(
                "com.pelvemex.vm.hyperv.wmiwrapper.WMIUtil.After.DetectRecoveryCheckpoints") == 0) {
            return;
        }
        for (VM vm : vms) {
            // vm item is null if unable to retrieve information about a VM
            if (vm != null && vm.hasRecoveryCheckpoint()) {
                detectedRecoveryCheckpoints = true;
                break;
            }
        }
        // The debug point fires at most once per call, however many VMs have recovery checkpoints.
        if (detectedRecoveryCheckpoints) {
            CrashpointManagerImpl.getInstance().debugPoint(
                    "com.pelvemex.vm.hyperv.wmiwrapper.WMIUtil.After.DetectRecoveryCheckpoints");
        }
    }

    /**
     * Example error message format:
     * ...<br>
     * <b>{"ErrorDescription":"Exception from HRESULT: 0x37896446"</b>,"<code>
     * ErrorSource":"","ErrorCode":46072435,"StatusCode":2147763700,"Type":1}
     * </code>
     * 
     * @param errorMessage
     * @return A parsable description from the error message.
     * @throws JSONException
     */
    public static String getErrorDescription(String errorMessage) throws JSONException {
        // errorMessage must not be null. Text without '{' is returned unchanged. Otherwise
        // everything from the first '{' must parse as a JSON object with ErrorDescription, or
        // JSONException propagates. Example: 'Failed {"ErrorDescription":"Disk
        // full","ErrorCode":5}' returns "Disk full".
        int index = errorMessage.indexOf("{");
        if (index == -1) {
            return errorMessage;
        }
        String jsonString = errorMessage.substring(errorMessage.indexOf("{"));
        JSONObject json = new JSONObject(jsonString);
        String message = json.getString("ErrorDescription");
        if (message != null) {
            return message;
        }
        return errorMessage;
    }

    /**
     * Production Checkpoint output is in two JSON result formats.
     * 
     * 1st Format: An inner result of VirtualSystemSettingData. [{"__type":
     * "VirtualSystemSettingData:#TT_ManagedProvider.wmi",
     * "ElementName":"Pelvemex Production Checkpoint",
     * "InstanceId":"Microsoft:76AF855F-9918-45E6-B1E9-80BE9D21765C\\F13E74ED-FWMI2-...\\10584F4D-5B30-4D3D-B7AF-BF50517E7257"
     * , "ConfigurationDataRoot": "\\\\?\\UNC\\...\\{76AF855F-9918-45E6-B1E9-80BE9D21765C}",
     * "ConfigurationFile": "10584F4D-5B30-4D3D-B7AF-BF50517E7257.vmcx",
     * "IntegrationServicesVersion": "10.0.16299.503",
     * "SnapshotDataRoot": "\\\\?\\UNC\\...\\{76AF855F-9918-45E6-B1E9-80BE9D21765C}\\Snapshots",
     * "SuspendDataRoot": "\\\\?\\UNC\\...\\{76AF855F-9918-45E6-B1E9-80BE9D21765C}\\ 76af855f-9918-45e6-b1e9-80be9d21765c.vmrs",
     * "VMDataStoreLegacyVersion": 0, "VirtualSystemIdentifier":
     * "{6a4e0f1a-8984-4b1b-90f5-19c25d83329f}\\{47806e48-617e-432b-99d7-262fedc5cc9d}"
     * }]
     * 
     * 2nd Format: A TT_ManagedProvider result. { "__type":
     * "TtResult:#TT_ManagedProvider", "Result": { "__type":
     * "CW_RESULT:#TT_ManagedProvider", "CommandResult": "SUCCESS (Compatible)",
     * "ErrorCode": 0, "Message":
     * "{6a4e0f1a-8984-4b1b-90f5-19c25d83329f}\\47806e48-617e-432b-99d7-262fedc5cc9d: Checkpoint creation failed: successful"
     * } }
     * 
     * @param result
     * @return map of VM id to its checkpoint result
     * @throws JSONException
     */
    public static Map<String, Tuple> getProductionCheckpointResults(String result)
            throws JSONException {
        // Keys are VM ids. A success entry carries InstanceId in systemDefinitionFile, and a
        // failure entry carries errorString.
        Map<String, Tuple> ret = new HashMap<String, Tuple>();
        JSONObject json = new JSONObject(result);
        // Inner results will be a list of results. One for each VM.
        if (json.has("InnerResults") && !json.isNull("InnerResults")) {
            JSONArray innerResults = json.getJSONArray("InnerResults");
            for (int i = 0; i < innerResults.length(); i++) {
                JSONObject innerResult = innerResults.getJSONObject(i);
                // Any other __type aborts the whole parse with JSONException, discarding entries
                // already read.
                String type = innerResult.getString("__type");
                String vmId = null;
                Tuple tuple = new Tuple();
                String checkpointName = null;
                if ("VirtualSystemSettingData:#TT_ManagedProvider.wmi".equals(type)) {
                    checkpointName = innerResult.getString("ElementName");
                    vmId = innerResult.getString("VirtualSystemIdentifier");
                    // Only a checkpoint with exactly this name counts as success. Any other name
                    // yields an error entry for the same VM id.
                    if (checkpointName != null
                            && "Pelvemex Production Checkpoint".equals(checkpointName)) {
                        tuple.systemDefinitionFile = innerResult.getString("InstanceId");
                    } else {
                        tuple.errorString = "Failed to take Pelvemex Production Checkpoint. " + checkpointName
                                + " is taken instead.";
                        logger.error(tuple.errorString);
                    }
                } else if ("TtResult:#TT_ManagedProvider".equals(type)) {
                    JSONObject object = innerResult.getJSONObject("Result");
                    String message = object.getString("Message");
                    // The VM id is the text before the first ": " in Message. This tuple has
                    // neither field set.
                    String[] messageParts = message.split(": ");
                    vmId = messageParts[0];
                } else {
                    throw new JSONException("Unsupported type: " + type);
                }
                ret.put(vmId, tuple);
            }
        }

        // Inner exceptions will be a list of exceptions. One for each failed VM.
        if (json.has("InnerExceptions") && !json.isNull("InnerExceptions")) {
            JSONArray innerExceptions = json.getJSONArray("InnerExceptions");
            for (int i = 0; i < innerExceptions.length(); i++) {
                JSONObject innerException = innerExceptions.getJSONObject(i);
                String message = innerException.getString("Message");
                // "message":
                // "c70f2e7c-33c7-42e3-bb6c-d31b7a326c42: Cannot create a checkpoint for virtual machine 'user-21'. The integration services for the virtual machine do not support production checkpoints."
                logger.error("Production Checkpoint exception: " + message);
                String[] messageParts = null;
                if (message.contains(": Checkpoint creation failed: failed: ")) {
                    // messageParts[0] = "vmId" (e.g ea5425d6-93a6-4623-89dd-b2f50583527b)
                    // messageParts[1] = error message: e.g. (0x80070070)". Provider error: The disk size is too large
                    // e.g. Hyper-V: Production checkpoint failure on 4 VMs.
                    // 9e8e79f4-7483-4e65-a8f2-9d99f743a6fc: 
                    //     Checkpoint creation failed: failed: (0x80070070). Provider error: There is not enough space on the disk.,
                    //     2792ea17-7d59-4cfe-bf2b-f938a39e8463:
                    //     Checkpoint creation failed: failed: (0x80070070). Provider error: There is not enough space on the disk.,
                    //     81675c1f-1f41-46ca-a399-1ab5eafe99a1:
                    //     Checkpoint creation failed: failed: (0x80070070). Provider error: There is not enough space on the disk.,
                    //     b06e9158-ce5f-4641-8d36-cf496c080b07:
                    //     Checkpoint creation failed: failed: (0x80070070). Provider error: There is not enough space on the disk.
                    messageParts = message.split(": Checkpoint creation failed: failed: ");
                } else {
                    // messageParts[0] = "vmId" (e.g ea5425d6-93a6-4623-89dd-b2f50583527b)
                    // messageParts[1] = error message. e.g.
                    // The Production checkpoint failed for vm: ...\\7f280f87-2511-4f12-abe2-10be353ba545. Recovery checkpoint type is not supported...\\7f280f87-2511-4f12-abe2-10be353ba545.
                    // e.g. Hyper-V: Production checkpoint failure on 4 VMs.
                    // 9e8e79f4-7483-4e65-a8f2-9d99f743a6fc: The Production checkpoint failed for vm: ...\\9e8e79f4-7483-4e65-a8f2-9d99f743a6fc. Recovery checkpoint type is not supported...\\9e8e79f4-7483-4e65-a8f2-9d99f743a6fc.
                    //     2792ea17-7d59-4cfe-bf2b-f938a39e8463: The Production checkpoint failed for vm: ...\\2792ea17-7d59-4cfe-bf2b-f938a39e8463. Recovery checkpoint type is not supported...\\2792ea17-7d59-4cfe-bf2b-f938a39e8463.
                    //     81675c1f-1f41-46ca-a399-1ab5eafe99a1: The Production checkpoint failed for vm: ...\\81675c1f-1f41-46ca-a399-1ab5eafe99a1. Recovery checkpoint type is not supported...\\81675c1f-1f41-46ca-a399-1ab5eafe99a1.
                    //     b06e9158-ce5f-4641-8d36-cf496c080b07: The Production checkpoint failed for vm: ...\\b06e9158-ce5f-4641-8d36-cf496c080b07. Recovery checkpoint type is not supported...\\b06e9158-ce5f-4641-8d36-cf496c080b07.
                    messageParts = message.split(": ", 2);
                }
                // Message must contain the separator, or indexing [1] throws
                // ArrayIndexOutOfBoundsException. With the plain ": " split, everything after
                // the first ": " is kept, so "id: A: B" gives "A: B".
                String vmId = messageParts[0];
                String errorString = messageParts[1]; 
                Tuple tuple = new Tuple();
                // A blank description falls back to the whole message.
                tuple.errorString = getErrorDescription(errorString);
                if (StringUtils.isBlank(tuple.errorString)) {
                    tuple.errorString = message;
                }
                ret.put(vmId, tuple);
            }
        }
        return ret;
    }
}
