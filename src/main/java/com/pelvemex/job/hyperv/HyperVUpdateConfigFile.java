/*
 * Rewrites the XML configuration of each cloned VM so that the clone gets its own identity, name
 * and storage paths, then moves the file into a "Virtual Machines" directory under a fresh UUID
 * file name. execImpl reads the clone paths from the workflow data map and builds each config path
 * with getPathToConfigFile. Unless an XML file already sits in the sibling "Virtual Machines"
 * directory, it runs updateConfigFile, which reads the file, checks its size and rewrites it
 * through updateFile. It then writes the file back, creates the directory if needed and renames
 * the file. updateFile reads the per-VM UUID from the newUUID field, so that field must be set
 * before each rewrite, and the clone-name-to-file map is stored back into the data map.
 */
package com.pelvemex.job.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.job.snapshot.UpdateVmConfigResult;
import com.pelvemex.job.snapshot.UpdateVmConfigResultEnum;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.Util;
import com.pelvemex.util.VirtualMachineOperationException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * XStream writes this task under the element name HyperVUpdateConfigFile and skips the transient
 * fields (dataMap, context), so newUUID, newVmsMap and maxFileReadSize are the state that gets
 * serialized.
 */
@XStreamAlias("HyperVUpdateConfigFile")
public class HyperVUpdateConfigFile extends Task {
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Static, so every instance shares one timer, and readFile starts and stops it around each
     * read.
     */
    static transient PerformanceTimer readFilePerfTimer = new PerformanceTimer("read-config-file");
    /**
     * Set from Constants at the start of execImpl. checkFileSize compares against this field
     * rather than against its caller's parameter, so the field is 0 until execImpl runs.
     */
    private long maxFileReadSize = 0;
    protected transient Map<Integer, Object> dataMap;
    private transient Workflow context = null;
    /**
     * Regenerated for each cloned VM in execImpl; updateFile writes it into the id tags, and
     * execImpl names the renamed file after it.
     */
    private UUID newUUID;
    /**
     * Maps clone VM name to config file name. As an instance field it keeps entries across loop
     * iterations, and a repeated clone name overwrites the earlier entry.
     */
    private Map<String, String> newVmsMap = new HashMap<String, String>();

    /**
     * Returns the text after the last "/", e.g. "/pelvemex/share/vm2" gives "vm2"; because
     * String.split drops trailing empty strings, "share/vm2/" also gives "vm2".
     */
    public static String getCloneVMNamefromPath(String clonePath) {
        String[] clonePathParts = clonePath.split("/");
        return clonePathParts[clonePathParts.length - 1];
    }

    /**
     * execImpl replaces both dataMap and newUUID, so these setters only matter when updateFile is
     * called directly, and that call needs both of them set first.
     */
    public void setDataMap(Map<Integer, Object> datamap) {
        this.dataMap = datamap;
    }

    public void setNewUuid(UUID uuid) {
        this.newUUID = uuid;
    }

    @Override
    protected void execImpl(Workflow context) throws Exception {
        // Kept in a field so that readFile can reach the file operation service outside execImpl.
        this.context = context;
        context.updateTaskStatus(this, "start HyperVUpdateConfigFile");

        dataMap = context.getDataMap();
        String configFilePath = null;
        maxFileReadSize = Constants.getFileMaxReadSize();

        try {
              // Invoke updateConfigFile for every VMs cloned.
            List<String> proposedPaths = (List<String>)dataMap.get(702);

            // A missing list skips the loop, but newVmsMap is still stored under key 705 below.
            if(proposedPaths != null) {
            for (String path : proposedPaths) {

                UpdateVmConfigResult result;
                // A fresh UUID is made for each VM and is set before updateConfigFile runs,
                // because updateFile reads this field.
                newUUID = UUID.randomUUID();

                boolean virtualMachinesDirCreated = false;
                boolean moveOnToNextVm = false;
                configFilePath = getPathToConfigFile(path);

                // check if Virtual Machine directory and UUID xml file already exists
                String[] configFilePathParts = configFilePath.split("/");
                // Replacing the last component gives the sibling directory, e.g.
                // "share/vm2/cfg.xml" becomes "share/vm2/Virtual Machines".
                configFilePathParts[configFilePathParts.length - 1] = "Virtual Machines";
                
                FileOperationsReaddirResult readDirResult = context.getFileOperationService().readdir(StringUtils.join(configFilePathParts, "/"));
                // Success means the directory exists. If it holds no entry ending in "xml", the VM
                // is still rewritten, but the mkdir below is skipped.
                if (readDirResult.errorCode == FileOperationsErrorCode.NO_ERROR) {
                    virtualMachinesDirCreated = true;
                    List<FileAttr> dirEntries = readDirResult.dirEntries;
                    for (FileAttr fileAttr : dirEntries) {
                        if (fileAttr.getName().toLowerCase().endsWith("xml")) {
                            String[] xmlFileNameParts = fileAttr.getName().split("\\.");
                            // Records the name before the first dot, e.g. "abc.xml" gives "abc",
                            // and treats the VM as already done, so its config is not rewritten or
                            // moved again.
                            newVmsMap.put(getCloneVMNamefromPath(path), xmlFileNameParts[0]);
                            moveOnToNextVm = true;
                            break;
                        }
                    }
                }

                if (moveOnToNextVm) {
                    continue;
                }

                // update UUID and storage path(s) in xml file
                result = updateConfigFile(configFilePath, maxFileReadSize, path);
                FileOperationsResult opResult = context.getFileOperationService().write(configFilePath, result.getData());
                if (opResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                    String msg = "Failed to write updated contents to config file " + configFilePath + ".";
                    logger.debug(msg + " result: " + opResult.getErrorCode());
                    throw new Exception(msg);
                }

                // create Virtual Machines directory 
                if (!virtualMachinesDirCreated) {
                    // This directory is created through WorkflowHelper's file service, not through
                    // the context's.
                    FileOperationsCreateResult mkdirResult = WorkflowHelper.getFileOperationService().mkdir(StringUtils.join(configFilePathParts, "/"));
                    if (mkdirResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                        String msg = "Creating Virtual Machines directory failed for vm UUID " + newUUID.toString();
                        logger.debug(msg + " result: " + mkdirResult.getErrorCode());
                        throw new Exception(msg);
                    }
                }

                // rename xml file to new UUID.xml
                String newConfigFilePath = StringUtils.join(configFilePathParts, "/");
                // For example, "share/vm2/Virtual Machines" becomes "share/vm2/Virtual
                // Machines/<uuid>.xml".
                newConfigFilePath = newConfigFilePath + "/" + newUUID.toString() + ".xml";

                FileOperationsRenameResult renameResult = context.getFileOperationService().rename(configFilePath, newConfigFilePath);
                if (renameResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                    String msg = "Renaming config file " + configFilePath + " to " + newConfigFilePath + " failed.";
                    logger.debug(msg + " result: " + renameResult.getErrorCode());
                    throw new Exception(msg);
                }
                // Unlike the skip path above, the value stored here keeps the ".xml" suffix.
                newVmsMap.put(getCloneVMNamefromPath(path), newUUID.toString()+".xml");
              }
            }
        } catch (Exception e) {
            // The task is marked failed before the exception is rethrown; entries already added to
            // newVmsMap are not put under key 705.
            outcome = TaskOutcome.FINISHED_FAILED;
            throw e;
        }

        // store the new ID with its VM name in datamap
        dataMap.put(705, newVmsMap);

        outcome = TaskOutcome.FINISHED_OK;
    }

    /*
     * Get the path to the VM config file.
     */
    private String getPathToConfigFile(String proposedPath) throws Exception {
        // Key 228 holds the config file name relative to each clone path.
        String configFilePath = (String) dataMap.get(228);
        configFilePath = proposedPath + "/" + configFilePath;
        // Removes the first "/pelvemex/" wherever it occurs. For example, "/pelvemex/share/vm2" plus
        // "cfg.xml" gives "share/vm2/cfg.xml".
        configFilePath = configFilePath.replaceFirst("/pelvemex/", "");

        if (configFilePath == null || configFilePath.isEmpty()) {
            throw new Exception("Missing config file path");
        }
        return configFilePath;
    }

    /*
     * Update the config file.
     * 
     * 1. Read the file.
     * 2. Replace VM specific data with destination VM data.
     */
    private UpdateVmConfigResult updateConfigFile(String configFilePath, long maxReadSize, String proposedPath) throws Exception {
        FileOperationsResult result = readFile(configFilePath, maxReadSize);
        // The size is validated before the contents are inspected, so an empty or oversized read
        // fails here.
        checkFileSize(result);
        // A named crashpoint sits between reading the file and rewriting it.
        CrashpointManagerImpl.getInstance().debugPoint("UpdateConfigXmlfile");
        return updateConfigData(result, proposedPath);
    }

    /**
     * Rethrows when the Thrift call throws, after logging. The shared timer is stopped on
     * every path.
     */
    private FileOperationsResult readFile(String configFilePath, long maxReadSize) throws Exception {
        try {
            readFilePerfTimer.start();
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, new Object[]{"read file: " + configFilePath + ", size: " + maxReadSize});
            FileOperationsResult opResult = context.getFileOperationService().read(configFilePath, maxReadSize);
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_TRACE, new Object[]{"read file: " + configFilePath + ", result: "
                    + opResult.getErrorCode() + ", size: " + opResult.getFileSize()});
            return opResult;
        } catch (PelvemexThriftException ex) {
            logger.debug("Failed to read file: " + configFilePath + ". Reason: " + ex.getMessage());
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_READ_FILE_FAIL, new Object[]{configFilePath, ex.getMessage()});
            throw ex;
        } catch (TException ex) {
            logger.debug("Failed to read file: " + configFilePath + ". Reason: " + ex.getMessage());
            Log.log(Log.Message.WF_CLONE_UPDATE_VM_CONFIG_READ_FILE_FAIL, new Object[]{configFilePath, ex.getMessage()});
            throw ex;

        } finally {
            readFilePerfTimer.stop();
        }
    }

    private void checkFileSize(FileOperationsResult result) throws Exception {
        long fileSize = result.getFileSize();
        // Both a zero size and a size above the limit abort the VM, and execImpl then fails the
        // whole task.
        if (fileSize == 0) {
            throw new Exception("Config xml file size is zero");
        } else if (fileSize > maxFileReadSize) {
            throw new Exception("Config xml file size is too large");
        }
    }

    private UpdateVmConfigResult updateConfigData(FileOperationsResult readResult, String proposedPath) throws Exception {
        List<Byte> contents = readResult.getContents();
        // The reported size alone is not trusted; a null or empty byte list also fails.
        if (contents == null || contents.isEmpty()) {
            throw new Exception("No config data");
        }
        return updateFile(contents, proposedPath);
    }

    /*
     * Handle UTF-16 encoded config files.
     */
    UpdateVmConfigResult  updateFile(List<Byte> contents, String proposedPath) throws Exception {

         // Key 235 holds the clone destination, and its datastore name becomes the first segment
         // of every rewritten storage path.
         CloneDestParam dest = (CloneDestParam)dataMap.get(235);
         String shareName = dest.getDatastoreName();
         String configFilePath = null;
         try {
	     // Recomputes the same path that execImpl built, so the directory name below matches the
	     // file being rewritten.
	     configFilePath = getPathToConfigFile(proposedPath);
         } catch (Exception e) {
             outcome = TaskOutcome.FINISHED_FAILED;
             throw e;
         }
         String[] configFilePathParts = configFilePath.split("/");
         // Takes the parent directory name, e.g. "share/vm2/cfg.xml" gives "vm2"; it becomes both
         // the VM name and the folder in new storage paths.
         String dir = configFilePathParts[configFilePathParts.length-2];

        // Java's UTF-16 decoder uses a byte order mark when present and assumes big-endian when
        // there is none.
        String contentsStr = new String(SnapshotUtils.toByteArray(contents),Charset.forName("UTF-16"));
        StringBuilder updatedContentsBuilder = new StringBuilder();
        // Accepts both CRLF and LF endings; String.split drops any trailing empty lines.
        String[] lines = contentsStr.split("\\r?\\n");

        String updatedContents;
        if (lines == null) {
            String configFileDisplayPath = shareName + "\\" + dir + "\\"+ configFilePathParts[configFilePathParts.length-1]; 
            throw new VirtualMachineOperationException("Failed to parse the configuration file " + configFileDisplayPath);
        }
        for (String line : lines) {  
            updatedContents = line;
            // Each line gets at most one kind of rewrite, and a line that matches nothing is
            // copied unchanged.
            if ((updatedContents.length() > 0) && ((updatedContents.contains("<global_id type=\"string\">")) || (updatedContents.contains("<logical_id type=\"string\">")))) { 
                  Pattern pattern = null;
                  // logical_id is checked first, so a line holding both tags uses the logical_id
                  // pattern.
                  if (updatedContents.contains("<logical_id type=\"string\">")) {
                      // Group 1 is the opening tag, group 2 is the text up to the next "<", and
                      // group 3 is the rest of the line; (.+) needs at least one character after
                      // the value.
                      pattern = Pattern.compile("(<logical_id[^\\>]+>)([^<]*)(.+)");
                  } else {
                      pattern = Pattern.compile("(<global_id[^\\>]+>)([^<]*)(.+)");
                  }
                  Matcher match = Util.findAllMatches(pattern, updatedContents);
                  assert match.groupCount() == 3;
                  // For example, <global_id type="string">old-id</global_id> keeps its tags and
                  // gets newUUID as its text; an empty value is left unchanged.
                  if (match.group(2) != null && !match.group(2).isEmpty()) {    
                     StringBuilder replacementContents = new StringBuilder();
                     replacementContents.append(match.group(1));
                     replacementContents.append(newUUID.toString());
                     replacementContents.append(match.group(3));
                     updatedContents = replacementContents.toString();
                  }    
            } else if ((updatedContents.length() > 0) && (updatedContents.contains("<name type=\"string\">"))) {
                   // For example, <name type="string">Old VM</name> with dir "vm2" becomes <name
                   // type="string">vm2</name>.
                   Pattern pattern = Pattern.compile("(<name[^\\>]+>)([^<]*)(.+)");
                   Matcher match = Util.findAllMatches(pattern, updatedContents);
                   assert match.groupCount() == 3;
                   if (match.group(2) != null && !match.group(2).isEmpty()) {    
                       StringBuilder replacementContents = new StringBuilder();
                       replacementContents.append(match.group(1));
                       replacementContents.append(dir);
                       replacementContents.append(match.group(3));
                       updatedContents = replacementContents.toString();
                   }    
	    } else if ((updatedContents.length() > 0) && ((updatedContents.contains("<pathname type=\"string\">")) ||
                    (updatedContents.contains("<slp_data_root type=\"string\">")) ||
                    (updatedContents.contains("<data_root type=\"string\">")))) {

                      Pattern pattern = null;
                      if (updatedContents.contains("<pathname type=\"string\">")) {
                          pattern = Pattern.compile("(<pathname[^\\>]+>)([^<]*)(.+)");
                      } else if (updatedContents.contains("<slp_data_root type=\"string\">")) {
                          pattern = Pattern.compile("(<slp_data_root[^\\>]+>)([^<]*)(.+)");
                      } else {
                          pattern = Pattern.compile("(<data_root[^\\>]+>)([^<]*)(.+)");
                      }

                      assert pattern != null;
                      Matcher match = Util.findAllMatches(pattern, updatedContents);
                      assert match.groupCount() == 3;
                      // Values ending in vfd or iso, matched case-insensitively, keep their
                      // original path.
                      if (match.group(2) != null && !match.group(2).isEmpty() && 
                          !match.group(2).toLowerCase().endsWith("vfd") && 
                          !match.group(2).toLowerCase().endsWith("iso")) {

                          StringBuilder replacementContents = new StringBuilder();
                          // The regex "\\\\" matches a single backslash, so the last part is the
                          // file name of a Windows-style path.
                          String[] vhdnameparts = match.group(2).split("\\\\");
                          String newPath = null;

                          // Both checks are needed because "vhdx" does not end with "vhd". With
                          // share "ds1" and dir "vm2", "C:\VMs\old\disk.vhdx" becomes
                          // "ds1\vm2\disk.vhdx", while "C:\VMs\old" becomes "ds1\vm2".
                          if (!match.group(2).toLowerCase().endsWith("vhd") && !match.group(2).toLowerCase().endsWith("vhdx")) {
                              newPath = shareName + "\\"+ dir;
                          } else {
                              newPath = shareName + "\\" + dir + "\\" + vhdnameparts[vhdnameparts.length-1];
                          }
                          replacementContents.append(match.group(1));
                          replacementContents.append(newPath); 
                          replacementContents.append(match.group(3));
                          updatedContents = replacementContents.toString();
                      }
             }
             updatedContentsBuilder.append(updatedContents);
             // Every line, including the last, ends with CRLF whatever its original ending was.
             updatedContentsBuilder.append("\r\n");
        }
        List<Byte> resultContents= new ArrayList<Byte>();
        
        // Java's UTF-16 encoder writes big-endian bytes with a leading byte order mark, so the
        // output byte order can differ from a little-endian input. The bytes are boxed one by one
        // into the List<Byte> that write takes.
        for(byte aByte : updatedContentsBuilder.toString().getBytes(Charset.forName("UTF-16"))) {
       		   resultContents.add(aByte);
        }
                
        return new UpdateVmConfigResult(resultContents, UpdateVmConfigResultEnum.OK);
    }
}
