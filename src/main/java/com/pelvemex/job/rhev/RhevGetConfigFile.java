/*
 * Reads the OVF descriptor file named at workflow data map key 228 through the file operation
 * service, capped at the configured maximum read size. It rejects empty or oversized results,
 * decodes the bytes with the platform default charset, and parses them with OvfVmReader into a VM
 * map. The map is stored at key 404, where RhevCreateNewVms reads it as baseVmConfig. Any failure
 * sets FINISHED_FAILED and rethrows.
 */
package com.pelvemex.job.rhev;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.rhev.OvfReader;
import com.pelvemex.util.rhev.OvfVmReader;
import com.pelvemex.util.rhev.XmlDocument;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

@XStreamAlias("RhevGetConfigFile")
public class RhevGetConfigFile extends Task {

    private static Logger logger = Logger.getLogger("workflow");

    /**
     * The timer is static, so every instance shares it; it times each read call, whether that call
     * succeeds or fails.
     */
    private static PerformanceTimer readFilePerfTimer = new PerformanceTimer("read-config-file");

    protected Map<Integer, Object> dataMap;

    /**
     * Refreshed on each execImpl run; it limits how much is read and also serves as the upper
     * bound in checkFileSize.
     */
    private long maxFileReadSize = 0;

    @Override
    protected void execImpl(Workflow context) throws Exception {

        context.updateTaskStatus(this, "start RhevGetConfigFile");
        dataMap = context.getDataMap();
        String configFilePath = null;
        maxFileReadSize = Constants.getFileMaxReadSize();
        try {
            configFilePath = getPathToConfigFile();
            String ovfString = readConfigFile(configFilePath, maxFileReadSize);
            // Steps run in order: read, size check, byte decoding, parsing and storing; the first
            // one that fails stops the rest.
            saveConfig(parseConfig(ovfString));
        } catch (Exception e) {
            outcome = TaskOutcome.FINISHED_FAILED;
            throw e;
        }
        outcome = TaskOutcome.FINISHED_OK;
    }

    private String getPathToConfigFile() throws Exception {
        String configFilePath = (String) dataMap.get(228);
        if ((configFilePath == null) || configFilePath.isEmpty()) {
            throw new Exception("Missing config file path");
        }
        return configFilePath;
    }

    private String readConfigFile(String configFilePath, long maxReadSize) throws Exception {
        FileOperationsResult result = readFile(configFilePath, maxReadSize);
        checkFileSize(result);
        return readConfigData(result);
    }

    /**
     * Logs and rethrows a Thrift error, which execImpl
     * still reports as FINISHED_FAILED.
     */
    private FileOperationsResult readFile(String configFilePath, long maxReadSize) throws Exception
    {
        // The result's error code is only logged here; a failed read is caught later only by the
        // size and contents checks.
        try {
            readFilePerfTimer.start();

            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "read file: " + configFilePath + ", size: " + maxReadSize);

            FileOperationsResult opResult = WorkflowHelper.getFileOperationService().read(configFilePath, maxReadSize);

            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, "read file: " + configFilePath + ", result: " + opResult.getErrorCode() +
                ", size: " + opResult.getFileSize());

            return opResult;
        } catch (PelvemexThriftException ex) {
            logger.debug("Failed to read file: " + configFilePath + ". Reason: " + ex.getMessage());
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_READ_FILE_FAIL, configFilePath, ex.getMessage());
            throw ex;
        } catch (TException ex) {
            logger.debug("Failed to read file: " + configFilePath + ". Reason: " + ex.getMessage());
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_READ_FILE_FAIL, configFilePath, ex.getMessage());
            throw ex;
        } finally {
            readFilePerfTimer.stop();
        }
    }

    /**
     * Zero is rejected and anything above the limit is rejected, while a size equal to the limit
     * passes; with a 1000-byte limit, 1000 passes and 1001 fails.
     */
    private void checkFileSize(FileOperationsResult result) throws Exception {
        long fileSize = result.getFileSize();
        if (fileSize == 0) {
            throw new Exception("OVF descriptor file size is zero");
        }
        if (fileSize > maxFileReadSize) {
            throw new Exception("OVF descriptor file size is too large");
        }
    }

    /**
     * Null or empty contents are rejected, so byteArrayToString never receives a null list from
     * this path.
     */
    private String readConfigData(FileOperationsResult readResult) throws Exception {
        List<Byte> contents = readResult.getContents();
        if ((contents == null) || (contents.isEmpty())) {
            throw new Exception("No configuration data");
        }
        return byteArrayToString(contents);
    }

    private Map<String, Object> parseConfig(String ovfString) {
        XmlDocument ovfXml = new XmlDocument();
        ovfXml.LoadXml(ovfString);
        OvfReader ovfReader = new OvfVmReader(ovfXml);
        return ovfReader.getVm();
    }

    /**
     * A null map from parseConfig stops the task here instead of storing null at key 404.
     */
    private void saveConfig(Map<String, Object> vm) throws Exception {
        if (vm == null) {
            throw new Exception("vm is null: cannot save configuration");
        }
        dataMap.put(404, vm);
    }

    /**
     * Unboxes each Byte into a primitive array; the decoded text depends on the JVM's default
     * charset.
     */
    private String byteArrayToString(List<Byte> list) {
        if (list == null) {
            return "";
        }

        byte[] array = new byte[list.size()];
        int i = 0;
        for (Byte current : list) {
            array[i] = current;
            i++;
        }
        return new String(array, Charset.defaultCharset());
    }

}
