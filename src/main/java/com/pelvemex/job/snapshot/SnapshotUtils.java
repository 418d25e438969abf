/*
 * Static helpers for the snapshot workflow. They convert between byte arrays and boxed byte lists,
 * normalize clone paths and file names, validate schedule times, merge tag keywords, decode an
 * instance id into a storage location, and walk a VM directory through the file-operation service.
 * processCreateInfosResult matches each snapshot-creation result to its VM's slot in the workflow.
 * It writes the snapshot global id and an error message or null into that slot, picking the
 * message by error code and by whether the run is a clone, scheduled or manual. It also reports
 * whether a timeout calls for another attempt. sendSnapshotCreatedEvent later reads the global ids
 * from those slots. The class keeps no mutable state of its own beyond the shared logger and a
 * retry limit read once from configuration.
 */
package com.pelvemex.job.snapshot;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.event.SnapshotEventInfo;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.SnapshotCreationInfo;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.rhev.RhevBaseSnapshotWorkflow;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.DataTransferConstants;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotCloudBackupInfo;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.Util;
import com.pelvemex.util.vmware.VCenterCacheInstance;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SnapshotUtils {
   /**
    * Logs to the shared "workflow" category, so these messages appear with the rest of the
    * workflow logging rather than under this class name.
    */
   private static Logger logger = Logger.getLogger("workflow");

   /**
    * Directory prefix put in front of Hyper-V configuration file names (.xml/.vmcx) by
    * buildFileNamesFromSnapshotFilePaths, so that they cannot collide with disk file names.
    */
   public static final String HYPERV_VIRTUAL_MACHINES_FILENAME_PREFIX = "Virtual Machines".intern();
   /**
    * Directory prefix put in front of Hyper-V disk file names (.vhdx/.vhd), the counterpart of the
    * prefix above.
    */
   public static final String HYPERV_VIRTUAL_HARD_DISKS_FILENAME_PREFIX = "Virtual Hard Disks".intern();
   /**
    * Keyword that buildSnapshotMetadataForVm adds to a snapshot tag when the VM's manager is
    * missing or disconnected, meaning the snapshot reflects a stale cached VM state.
    */
   public static final String TAG_STALE_SNAPSHOT_FILES = "stale_ss_files".intern();

   /**
    * Sentinel file id: filterFileNotFound starts each lookup with this value and treats a file as
    * missing when it is still this value afterwards.
    */
   public static final long NOT_USE = -1;

   /**
    * Timeout attempts allowed before processCreateInfosResult stops asking for a retry; read once
    * at class load, defaulting to 3 when the property is absent.
    */
   private static final int tryLimit = Constants.getAsInt("pelvemex.workflow.snapshot.retry_count.max_concurrent_req_err", 3);

   /**
    * Boxes each byte in order; null and empty input both yield a new empty list, never null.
    */
   public static List<Byte> toListByte(byte[] contents) {
      List<Byte> res = new ArrayList<>();
      if (contents == null || contents.length == 0) {
         return res;
      }

      for (int i = 0; i < contents.length; i++) {
         res.add(contents[i]);
      }

      return res;
   }

   /**
    * Inverse of toListByte; null or empty input gives a zero-length array. Every element must be
    * non-null, because unboxing a null Byte throws NullPointerException.
    */
   public static byte[] toByteArray(List<Byte> contents) {
      if (contents == null || contents.size() == 0) {
         return new byte[0];
      }

      byte[] res = new byte[contents.size()];
      int count = 0;
      for (Byte b : contents) {
         res[count++] = b;
      }

      return res;
   }

   /**
    * Keeps only the low 8 bits of each char, so this is lossless only for chars up to 0xFF; for
    * example 'A' (0x41) becomes 65 and 'é' (0xE9) becomes -23. A null string throws.
    */
   public static Byte[] stringToByteArray(String s) {
      Byte[] byteArray = new Byte[s.length()];
      for (int i = 0; i < s.length(); i++) {
         byteArray[i] = (byte) s.charAt(i);
      }

      return byteArray;
   }

   /**
    * normalize cloneNames
    * i.e., remove '/' in front and back of the cloneNames
    */
   public static List<String> normalizedCloneNames(List<Tuple<Long, String>> resultList) {
      List<String> cloneNames = new ArrayList<>();
      if (resultList == null) {
         return cloneNames;
      }

      // Collects the String half (T1) of each tuple and drops the Long half, then reuses the
      // list-based normalizer.
      for (int i = 0; i < resultList.size(); i++) {
         String path = resultList.get(i).getT1();
         cloneNames.add(path);
      }

      return normalizedCloneNamesList(cloneNames);
   }

   /**
    * normalize cloneNames
    * i.e., remove '/' in front and back of the cloneNames
    *
    * @param paths can contain '/'
    */
   public static List<String> normalizedCloneNamesList(List<String> paths) {
      List<String> cloneNames = new ArrayList<>();
      if (paths == null) {
         return cloneNames;
      }

      // At most one slash is removed from each end: "/vm1/" becomes "vm1", while "//vm1" becomes
      // "/vm1". A null element throws.
      for (String path : paths) {
         if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
         }
         String cloneName;
         if (path.startsWith("/")) {
            cloneName = path.substring(1);
         } else {
            cloneName = path;
         }

         cloneNames.add(cloneName);
      }

      return cloneNames;
   }

   /**
    * Returns the part after the last '/', for example "dir/vm1" becomes "vm1". When the only slash
    * is at index 0, as in "/vm1", the test slash > 0 fails and the path is returned unchanged.
    */
   public static String getCloneNameWithoutDirectory(String path) {
      int slash = path.lastIndexOf('/');
      String cloneName;
      if (slash > 0) {
         cloneName = path.substring(slash + 1);
      } else {
         cloneName = path;
      }

      return cloneName;
   }

   /**
    * Parses a comma-separated list of times of day, e.g., "9:30am,6:15 pm,1:20 pm".
    * Spaces inside each time are removed.
    *
    * @return the normalized comma-separated times, or null if the input is empty or any time is invalid
    */
   public static String parseTimesOfDay(String input) {
      String timesOfDay = "";
      if (input == null || input.length() == 0) {
         return null;
      }

      // Empty tokens are skipped by StringTokenizer, so input made only of commas yields no tokens
      // and ends in the null return below.
      StringTokenizer stk = new StringTokenizer(input, ",");
      SimpleDateFormat format = new SimpleDateFormat("hh:mmaa");
      while (stk.hasMoreTokens()) {
         String s = stk.nextToken().trim();

         // Everything from the first space to the last space is cut out, so "6:15 pm" becomes
         // "6:15pm" to fit the hh:mmaa pattern.
         int i = s.indexOf(' ');
         int j = s.lastIndexOf(' ');
         if (i > 0) {
            s = s.substring(0, i) + s.substring(j + 1);
         }
         try {
            // A single token that fails to parse rejects the whole input; the parsed value is
            // discarded and only the normalized text is kept.
            format.parse(s);
         } catch (ParseException e) {
            return null;
         }
         // A comma is appended only when more tokens remain, so the result has no trailing comma:
         // " 9:30am, 6:15 pm" becomes "9:30am,6:15pm".
         if (stk.hasMoreTokens()) {
            timesOfDay += (s + ",");
         } else {
            timesOfDay += s;
         }
      }

      // no valid time found
      if (timesOfDay.length() == 0) {
         return null;
      }

      return timesOfDay;
   }

   public static List<String> filterFileNotFound(List<String> files) {
      List<String> notFound = new ArrayList<>();
      if (!CollectionUtils.isEmpty(files)) {
         for (String file : files) {
            // Any Throwable from the lookup is swallowed and leaves the id at NOT_USE, so a lookup
            // error counts the file as not found, the same as a missing file.
            long fileId = NOT_USE;
            try {
               fileId = VmPelvemexUuid.getFileId(file);
            } catch (Throwable t) {
            }
            if (NOT_USE == fileId) {
               notFound.add(file);
            }
         }
      }
      return notFound;
   }

   static final String VMSD_EXT = ".vmsd";
   static final String VMSN_EXT = ".vmsn";
   static final String VMDK_DELTA_EXT = "-delta.vmdk";

   /**
    * check the file paths, if it ends with
    * ".vmsd", ".vmsn", "-delta.vmdk"
    * also known as VMware snapshot files.
    */
   public static boolean hasVMwareSnapshotFiles(List<String> files) {
      if (CollectionUtils.isEmpty(files)) {
         return false;
      }

      for (String file : files) {
         // Names are trimmed before matching, and the suffix match is case-sensitive, so ".VMSD"
         // is not detected.
         file = file.trim();
         if (file.endsWith(VMSD_EXT) ||
                 file.endsWith(VMSN_EXT) ||
                 file.endsWith(VMDK_DELTA_EXT)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Take a list of full path including filename found in the delta disk information
    * in the snapshot info file (.xml or .vmcx) and the .vhdx file
    * and extract the filename from it and put it in a list to return to the caller.
    *
    * @param snapshotFilePaths
    * @return List:fileNames
    */
   public static List<String> buildFileNamesFromSnapshotFilePaths(HypervisorType hypervisorType, List<String> snapshotFilePaths, String instanceUuid) {
      assert snapshotFilePaths != null : "buildFileNamesFromSnapshotFilePaths Unable to build filenames from a null snapshotFilePaths argument from instanceUuid '" + instanceUuid + "'.";

      List<String> fileNames = new ArrayList<>();
      for (String filePath : snapshotFilePaths) {
         if (StringUtils.isNotBlank(filePath)) {
            // Only the last path component is kept, for example "/a/b/disk.vhdx" gives
            // "disk.vhdx".
            File f = new File(filePath);
            String name = f.getName();

            /*
             * For HyperV, virtual disk and configuration files are in a different path. Prepend these
             * path names to file name to guarantee uniqueness in case they hosted on the same disk.
             */
            if (hypervisorType == HypervisorType.HYPERV) {
               // For Hyper-V, the extension test ignores case but the stored name keeps its
               // original case. A file with any other extension is dropped without a warning, so
               // the output can be shorter than the input.
               if (name.toLowerCase().endsWith(".xml") || name.toLowerCase().endsWith(".vmcx")) {
                  fileNames.add(HYPERV_VIRTUAL_MACHINES_FILENAME_PREFIX + "/" + name);
               } else if (name.toLowerCase().endsWith(".vhdx") || name.toLowerCase().endsWith(".vhd")) {
                  fileNames.add(HYPERV_VIRTUAL_HARD_DISKS_FILENAME_PREFIX + "/" + name);
               }
            } else {
               fileNames.add(name);
            }
         } else {
            if (hypervisorType == HypervisorType.HYPERV) {
               logger.warn("HyperVCreateArraySnapshotList with null name from filePaths [" + StringUtils.join(snapshotFilePaths, ",") + "] on " + instanceUuid);
            } else {
               logger.warn("Unable to build a snapshot filename based off a null/blank filePath from filePaths [" + StringUtils.join(snapshotFilePaths, ",") + "] from instanceUuid '" + instanceUuid + "'.");
            }
         }
      }

      return fileNames;
   }

   public static String addKeywordToTag(String tag, String keyword) {
      // A blank tag is treated as "" and a non-blank one is trimmed before the keyword checks.
      tag = StringUtils.isNotBlank(tag) ? tag.trim() : "";
      if (StringUtils.isNotBlank(keyword)) {
         keyword = keyword.trim();
         if (!tag.contains(keyword)) {
            if (!tag.endsWith(",")) {
               tag += ",";
            }
            tag += keyword;
         } else if (tag.contains(keyword + ":")) {
            String previousKeyword = keyword + ":";
            tag = tag.replace(previousKeyword, keyword + ",");
         }
      } else {
         logger.debug("Failed to add a null/empty keyword to the tag '" + tag + "'.");
      }

      return tag;
   }

   public static String getLocalCloudBackupInfo() {
      return "";
   }

   public static String getSnapshotLocation(String instanceId) {
      if (StringUtils.isBlank(instanceId)) {
         // when there is no instanceId, returns local cloud.
         return "local";
      }

      // An instance id is expected to look like <uploader filesystem uuid><snapshot entity
      // code><repository id>, so splitting on the entity code must give exactly two non-blank
      // parts.
      String eCode = Uuid.getEntityCodeInUuid(ManagedEntity.EntityTypeCode.SNAPSHOT);
      // This split treats eCode as one whole separator, as splitByWholeSeparator does in
      // getCloudBackupInfo.
      String[] st = StringUtils.splitByWholeSeparator(instanceId, eCode);
      assert st != null && st.length == 2 : "invalid instanceId";
      String uploaderFilesystemUuid = st[0];
      String repositoryId = st[1];
      assert StringUtils.isNotBlank(uploaderFilesystemUuid) && StringUtils.isNotBlank(repositoryId) : "invalid instanceId";

      if ("local".equals(repositoryId)) {
         return "local";
      }

      // Any repository other than "local" must match a cloud replication link, and that link's
      // label names the location.
      ReplLink replLink = ReplManager.getInstance().findCloudReplLinkByRepositoryId(repositoryId);
      assert replLink != null : "invalid repositoryId found in instanceId";

      return replLink.getLabel();
   }

   /**
    * Returns an empty info for a blank id and for a local repository uploaded by this filesystem.
    * Returns null when the id does not split into two non-blank parts. Otherwise it returns an
    * info holding both parts, so "local" snapshots from another filesystem are still treated as
    * remote.
    */
   public static SnapshotCloudBackupInfo getCloudBackupInfo(String instanceId) {
      if (StringUtils.isBlank(instanceId)) {
         return new SnapshotCloudBackupInfo();
      }

      String eCode = Uuid.getEntityCodeInUuid(ManagedEntity.EntityTypeCode.SNAPSHOT);
      String[] st = StringUtils.splitByWholeSeparator(instanceId, eCode);
      if (st == null || st.length != 2) {
         return null;
      }

      String uploaderFilesystemUuid = st[0];
      String repositoryId = st[1];
      if (StringUtils.isBlank(uploaderFilesystemUuid) || StringUtils.isBlank(repositoryId)) {
         return null;
      }

      if ("local".equals(repositoryId)) {
         String myFilesystemUuid = Util.getFileSystemUUID();
         // The uuid comparison ignores case, so ids differing only in letter case count as this
         // filesystem.
         if (uploaderFilesystemUuid.equalsIgnoreCase(myFilesystemUuid)) {
            return new SnapshotCloudBackupInfo();
         } else {
            return new SnapshotCloudBackupInfo(uploaderFilesystemUuid, repositoryId);
         }
      } else {
         return new SnapshotCloudBackupInfo(uploaderFilesystemUuid, repositoryId);
      }
   }

   /*
    * Scan tag string for keywords that denotes information about the VM's current status in time.
    * Add this tag information to each snapshot taken of the VM.
    */
   public static String buildSnapshotMetadataForVm(String vmInstanceUuid) {
      // Same as the two-argument form with no existing tag, so the result is either the stale
      // keyword alone or an empty string.
      return buildSnapshotMetadataForVm(vmInstanceUuid, null);
   }

   /**
    * A blank vmInstanceUuid returns existingTag unchanged, possibly null, without checking the
    * VM's connection.
    */
   public static String buildSnapshotMetadataForVm(String vmInstanceUuid, String existingTag) {
      if (StringUtils.isBlank(vmInstanceUuid)) {
         logger.debug("Unable to build snapshot tag keywords from an blank vmInstanceUuid.");
         return existingTag;
      }

      // Parse any tag keywords from the tagNames.
      Set<String> keywordSet = new HashSet<>();

      if (StringUtils.isNotBlank(existingTag)) {
         // Get the tokens.
         String[] keywordTokens = existingTag.split(",");
         for (String keywordToken : keywordTokens) {
            keywordToken = StringUtils.isNotBlank(keywordToken) ? keywordToken.trim() : null;
            if (keywordToken != null) {
               keywordSet.add(keywordToken);
            }
         }
      }

      // Checks the vmInstanceUuid to see if the VM is available to be snapped or
      // if its last cached state is stale (vcenter not connected).
      VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getManagerForVM(vmInstanceUuid);
      // A VM with no manager is handled like one whose manager is disconnected: both mark the
      // snapshot as stale.
      if (vmm == null || !vmm.isConnected()) {

         // Vcenter isn't connected. Mark the keywords in the tag that we are taking a snapshot
         // of the last stale VM. Having this info allows us to do triage and check if
         // the user has a vcenter connectivity problem or if we have a systematic issue taking snapshots.
         keywordSet.add(TAG_STALE_SNAPSHOT_FILES);
      }

      // Concatenate the tag phrases.
      return StringUtils.join(keywordSet, ",");
   }

   /**
    * Appends into the caller's list and returns that same list, so the result aliases the
    * argument; data must be non-null.
    */
   public static List<Byte> append(List<Byte> result, byte[] data) {
      for (byte aByte : data) {
         result.add(aByte);
      }

      return result;
   }

   /**
    * Like the byte[] overload: the caller's list is changed in place and returned.
    */
   public static List<Byte> append(List<Byte> result, List<Byte> data) {
      result.addAll(data);

      return result;
   }

   /**
    * Marker written into a result slot in place of an error message when a snapshot timed out but
    * the retry limit has not yet been passed.
    */
   private static final String ERR_RETRY = "__retry__";

   public static String getDatastoreUrl(String url) {
      // ds:///vmfs/volumes/1/cloudTest/image_x32_SLES_10_SP2.vmx
      // ds://
      assert (StringUtils.isNotBlank(url));
      String targetKey = "ds://";
      int index = url.indexOf(targetKey);
      if (index <= -1) {
         logger.debug("failed to parse url: " + url);
         return null;
      }
      return url.substring(index + targetKey.length(), url.length());
   }

   /**
    * Returns null when cloneName does not occur in the path or the path is no longer than
    * cloneName.
    */
   public static String getFilePathWithoutVmDirName(FileAttr fileAttr, String cloneName) {
      String filepath = fileAttr.getPath();
      if (filepath == null) {
         assert false : "filepath is null.";
         return null;
      }
      logger.debug("before filepath: " + filepath);
      int index = filepath.indexOf(cloneName);
      if (index == -1 || filepath.length() <= cloneName.length()) {
         logger.debug("skip " + filepath);
         return null;
      }
      if (index > -1) {
         // strip path name including cloneName
         filepath = filepath.substring(cloneName.length() + 1);
      }
      return filepath;
   }

   /**
    * @param vmName                 e.g. "example-vm" or "/example-vm"
    * @param relativeMountDirectory e.g. /pelvemex/example/4/example-vm/
    */
   public static String getVmNameWithSubmount(String vmName, String relativeMountDirectory) {
      // remove /, feed a relative path to this call.
      if (vmName.startsWith("/")) {
         vmName = vmName.substring(1);
      }
      // The leading slash is removed above because the cache lookup expects a name relative to
      // relativeMountDirectory.
      String vmPath = VCenterCacheInstance.getRealFilePathForClone(vmName, relativeMountDirectory);
      return vmPath;
   }

   // recursively collect all file paths under the VM directory
   public static void readVmFiles(List<String> files, String vmPath, String vmName, Logger logger) throws Exception {
      try {
         // A non-NO_ERROR readdir result is only logged, so an unreadable directory adds nothing
         // and does not stop the walk of its siblings.
         FileOperationsReaddirResult opResult = WorkflowHelper.getFileOperationService().readdir(vmPath);
         if (FileOperationsErrorCode.NO_ERROR == opResult.getErrorCode()) {
            List<FileAttr> dirs = new ArrayList<>();
            List<FileAttr> entries = opResult.getDirEntries();
            // With a null files list nothing is collected and subdirectories are not visited.
            if (files != null) {
               for (FileAttr fileAttr : entries) {
                  logger.debug(fileAttr);
                  // skip '.' and '..'
                  if (".".equals(fileAttr.name) || "..".equals(fileAttr.name)) {
                     continue;
                  }
                  // Directories are only queued here; they are visited after all plain files of
                  // this level are added, so each level's files come before those of its
                  // subdirectories.
                  if (FILE_ATTR_DIRECTORY_TYPE == fileAttr.getFileType()) {
                     dirs.add(fileAttr);
                  } else {
                     // Stored paths are relative to the VM directory; entries whose path cannot be
                     // stripped of vmName are skipped.
                     String filepath = getFilePathWithoutVmDirName(fileAttr, vmName);
                     if (StringUtils.isBlank(filepath)) {
                        continue;
                     }
                     logger.debug(filepath);
                     files.add(filepath);
                  }
               }
               for (FileAttr fileAttr : dirs) {
                  readVmFiles(files, fileAttr.getPath(), vmName, logger);
               }
            }
         } else {
            logger.debug("result code: " + opResult.getErrorCode());
         }
      } catch (Exception ex) {
         logger.debug(Log.backtrace(ex));
         throw ex;
      }
   }

   // Process results - assumes that createInfos and workflow.snapshotResults are in the same order
   private static final long FILE_ATTR_DIRECTORY_TYPE = 16384;

   /**
    * createInfos and indexes are parallel lists: entry i describes the VM at workflow slot
    * indexes.get(i). The return value is true when any entry timed out, even if that entry has
    * passed the retry limit.
    */
   public static boolean processCreateInfosResult(int tryCount,
                                                  List<SnapshotCreationInfo> createInfos,
                                                  Set<String> successfulVMIds,
                                                  List<Integer> indexes,
                                                  RhevBaseSnapshotWorkflow workflow)
   {
      boolean retry = false;
      boolean maxSnapshotsReached = false;
      boolean cloning = workflow.isCloneOperation();
      boolean scheduled = workflow.isScheduled();

      ListMultimap<Message, String> failedSnapOnSpaceLimitVMs = ArrayListMultimap.create();
      ListMultimap<Message, String> failedSnapQuotaLimitVMs = ArrayListMultimap.create();

      for (int i = 0; i < createInfos.size(); i++) {
         // Every slot gets the returned global id, whether creation succeeded or failed.
         String vmId = workflow.getVmIds().get(indexes.get(i));
         SnapshotCreationInfo c = createInfos.get(i);
         Tuple<SnapshotGlobalIdWrapper, String> tuple = workflow.getSnapshotResult(indexes.get(i));
         tuple.setT0(new SnapshotGlobalIdWrapper(c.snapshotGlobalId));
         // The per-VM debug line is written only for batches under 32 entries, so large batches do
         // not flood the log.
         if (createInfos.size() < 32) {
            logger.debug("snapshot create for vm:" + workflow.getVmStub(indexes.get(i)) + " result:" + c.getErrorCode());
         }
         if (c.getErrorCode() != SnapshotErrorCode.NO_ERROR) {
            logger.error("error creating snapshot for vm:" + workflow.getVmStub(indexes.get(i)) + " error:" + c.getErrorCode());
            String errorMessage = "not available";
            switch (c.getErrorCode()) {
               case MAX_SNAPSHOTS:
                  maxSnapshotsReached = true;
                  if (cloning) {
                     errorMessage = Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_AUTO.getFormattedMessage(DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
                  } else if (scheduled) {
                     errorMessage = Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_SCHEDULED.getFormattedMessage(DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
                  } else {
                     errorMessage = Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_MAN.getFormattedMessage(DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
                  }
                  // Only the message is stored here; the MAX_SNAPSHOTS log entry is written once
                  // after the loop, not once per VM.
                  tuple.setT1(errorMessage);
                  break;
               case MAX_SNAPSHOTS_PER_FILE:
                  if (cloning) {
                     errorMessage = Log.log(Message.WF_SNAP_FAIL_IPC_MAX_PER_FILE_AUTO, DataTransferConstants.MAX_SNAPSHOTS_PER_FILE, workflow.getVmStub(indexes.get(i)).getT0(), workflow.getVmStub(indexes.get(i)).getT0());
                  } else if (scheduled) {
                     errorMessage = LogThrottler.logDaily(Message.WF_SNAP_FAIL_IPC_MAX_PER_FILE_SCHEDULED, DataTransferConstants.MAX_SNAPSHOTS_PER_FILE, workflow.getVmStub(indexes.get(i)).getT0(), workflow.getVmStub(indexes.get(i)).getT0());
                  } else {
                     errorMessage = Log.log(Message.WF_SNAP_FAIL_IPC_MAX_PER_FILE_MAN, DataTransferConstants.MAX_SNAPSHOTS_PER_FILE, workflow.getVmStub(indexes.get(i)).getT0(), workflow.getVmStub(indexes.get(i)).getT0());
                  }
                  tuple.setT1(errorMessage);
                  break;
               case CREATE_SNAPSHOT_TIMEOUT:
                  logger.debug("realstore indicates timeout taking snapshot for vm " + workflow.getVmStub(indexes.get(i)).getT0());
                  retry = true;

                  //Check to see if we hit our maximum limit of timeouts.  If so log a message
                  if (tryCount > tryLimit) {
                     if (cloning) {
                        errorMessage = Log.log(Message.WF_SNAP_FAIL_IPC_TIMEOUT_AUTO, workflow.getVmStub(indexes.get(i)).getT0());
                     } else if (scheduled) {
                        errorMessage = LogThrottler.logDaily(Message.WF_SNAP_FAIL_IPC_TIMEOUT_SCHEDULED, workflow.getVmStub(indexes.get(i)).getT0());
                     } else {
                        errorMessage = Log.log(Message.WF_SNAP_FAIL_IPC_TIMEOUT_MAN, workflow.getVmStub(indexes.get(i)).getT0());
                     }
                     tuple.setT1(errorMessage);
                  } else {
                     tuple.setT1(ERR_RETRY);
                  }
                  break;
               case CREATE_SNAPSHOT_DISABLED:
                  if (cloning) {
                     errorMessage = Log.log(Message.WF_SNAP_DISABLED_AUTO, workflow.getVmStub(indexes.get(i)).getT0());
                  } else if (scheduled) {
                     errorMessage = Log.log(Message.WF_SNAP_DISABLED_SCHEDULED, workflow.getVmStub(indexes.get(i)).getT0());
                  } else {
                     errorMessage = Log.log(Message.WF_SNAP_DISABLED_MAN, workflow.getVmStub(indexes.get(i)).getT0());
                  }
                  tuple.setT1(errorMessage);
                  break;
               case MAX_FILELEVEL_SNAPSHOTS:
                  if (cloning) {
                     errorMessage = Log.log(Message.WF_SNAP_FAIL_IPC_MAX_FILELEVEL_SNAPSHOT_AUTO);
                  } else if (scheduled) {
                     errorMessage = LogThrottler.logWeekly(Message.WF_SNAP_FAIL_IPC_MAX_FILELEVEL_SNAPSHOT_SCHEDULED);
                  } else {
                     errorMessage = Log.log(Message.WF_SNAP_FAIL_IPC_MAX_FILELEVEL_SNAPSHOT_MAN);
                  }
                  tuple.setT1(errorMessage);
                  break;
               case FILE_NOT_FOUND:
                  // vcenterName stays null when the VM has no manager, and that null is passed
                  // into the message.
                  String vcenterName = null;
                  VirtualMachineManager vmm = WorkflowHelper.getHypervisorMultiplexor().getManagerForVM(vmId);
                  if (vmm != null) {
                     vcenterName = vmm.managerName();
                  }

                  if (cloning) {
                     errorMessage = Log.log(Message.WF_SNAP_FAIL_IPC_FILENOTFOUND_AUTO, vcenterName, workflow.getVmStub(indexes.get(i)).getT0());
                  } else if (scheduled) {
                     errorMessage = LogThrottler.logDaily(Message.WF_SNAP_FAIL_IPC_FILENOTFOUND_SCHEDULED, vcenterName, workflow.getVmStub(indexes.get(i)).getT0());
                  } else {
                     errorMessage = Log.log(Message.WF_SNAP_FAIL_IPC_FILENOTFOUND_MAN, vcenterName, workflow.getVmStub(indexes.get(i)).getT0());
                  }
                  tuple.setT1(errorMessage);
                  break;
               case QUOTA_OUT_OF_SPACE:
                  // Service group and directory fall back to "N/A" each when they cannot be found
                  // for the VM.
                  String[] results = ServiceGroupHelper.getServiceGroupNameAndSubmountForVm(getVm(vmId), new String[]{"N/A", "N/A"});
                  Message quotaMessage;
                  if (cloning) {
                     quotaMessage = Message.WF_SNAP_FAIL_QUOTA_OUT_OF_SPACE_AUTO;
                  } else if (scheduled) {
                     quotaMessage = Message.WF_SNAP_FAIL_QUOTA_OUT_OF_SPACE_SCHEDULED;
                  } else {
                     quotaMessage = Message.WF_SNAP_FAIL_QUOTA_OUT_OF_SPACE_MAN;
                  }
                  String vmStr = workflow.getVmStub(indexes.get(i)).getT0() + " (Service group: " + results[0] + ", Directory: " + results[1] + ")";
                  errorMessage = quotaMessage.getFormattedMessage(vmStr);
                  // Quota and space failures are grouped by message so each group is logged once
                  // after the loop, with all affected VMs in one line.
                  failedSnapQuotaLimitVMs.put(quotaMessage, vmStr);
                  tuple.setT1(errorMessage);
                  break;
               case OUT_OF_SPACE:
                  Message spaceMessage;
                  if (cloning) {
                     spaceMessage = Message.WF_SNAP_FAIL_OTHERS_INTERNAL_AUTO;
                  } else if (scheduled) {
                     spaceMessage = Message.WF_SNAP_FAIL_OTHERS_INTERNAL_SCHEDULED;
                  } else {
                     spaceMessage = Message.WF_SNAP_FAIL_OTHERS_INTERNAL_MAN;
                  }
                  errorMessage = spaceMessage.getFormattedMessage(workflow.getVmStub(indexes.get(i)).getT0(), c.getErrorCode());
                  failedSnapOnSpaceLimitVMs.put(spaceMessage, workflow.getVmStub(indexes.get(i)).getT0());
                  tuple.setT1(errorMessage);
                  break;
               default:
                  if (cloning) {
                     errorMessage = Log.log(Message.WF_SNAP_FAIL_OTHERS_INTERNAL_AUTO, workflow.getVmStub(indexes.get(i)).getT0(), c.getErrorCode());
                  } else if (scheduled) {
                     errorMessage = Log.log(Message.WF_SNAP_FAIL_OTHERS_INTERNAL_SCHEDULED, workflow.getVmStub(indexes.get(i)).getT0(), c.getErrorCode());
                  } else {
                     errorMessage = Log.log(Message.WF_SNAP_FAIL_OTHERS_INTERNAL_MAN, workflow.getVmStub(indexes.get(i)).getT0(), c.getErrorCode());
                  }
                  tuple.setT1(errorMessage);
                  break;
            }
         } else {
            // A null message marks success, and only successful VMs are reported in
            // successfulVMIds.
            tuple.setT1(null);
            successfulVMIds.add(vmId);
         }
         // Writes the updated tuple back into the workflow slot this entry belongs to.
         workflow.setSnapshotResult(indexes.get(i), tuple);
      }
      // Logged once per call, whatever the number of VMs that hit the system-wide snapshot limit.
      if (maxSnapshotsReached) {
         if (cloning) {
            Log.log(Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_AUTO, DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
         } else if (scheduled) {
            Log.log(Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_SCHEDULED, DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
         } else {
            Log.log(Message.WF_SNAP_FAIL_IPC_MAX_SNAPSHOT_MAN, DataTransferConstants.MAX_SNAPSHOTS_SYSTEM);
         }
      }
      // log all the VMs which failed the snapshot on storage limit
      for (Message m : failedSnapOnSpaceLimitVMs.keySet()) {
         // log out, get all VM names
         List<String> failedVMs = failedSnapOnSpaceLimitVMs.get(m);
         if (CollectionUtils.isNotEmpty(failedVMs)) {
            // The OUT_OF_SPACE code is passed as well, matching the arguments used when the per-VM
            // message was formatted.
            Log.log(m, StringUtils.join(failedVMs, ", "), SnapshotErrorCode.OUT_OF_SPACE);
         }
      }
      // log all the VMs which failed the snapshot on quota limit
      for (Message m : failedSnapQuotaLimitVMs.keySet()) {
         // log out, get all VM names
         List<String> failedVMs = failedSnapQuotaLimitVMs.get(m);
         if (CollectionUtils.isNotEmpty(failedVMs)) {
            Log.log(m, StringUtils.join(failedVMs, ", "));
         }
      }
      return retry;
   }

   /**
    * Resolves the VM through the hypervisor multiplexor by uuid.
    */
   public static VirtualMachine getVm(String vmId) {
      return WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmId);
   }

   /**
    * The scan stops at the first slot whose global id is non-null with a creator id other than -1. The event is
    * published only for scheduled runs when such a slot exists, and it carries a copy of
    * successfulVMIds.
    */
   public static void sendSnapshotCreatedEvent(RhevBaseSnapshotWorkflow workflow, boolean scheduled, Set<String> successfulVMIds) {
      boolean atleastOne = false;
      for (int i = 0; i < workflow.getVmIds().size(); i++) {
         Tuple<SnapshotGlobalIdWrapper, String> t = workflow.getSnapshotResult(i);
         SnapshotGlobalIdWrapper globalId = t.getT0();
         // Scans every VM slot, including failed ones, because a failed entry can still carry a
         // global id.
         if (globalId != null && globalId.getCreatorSnapshotId() != -1) {
            atleastOne = true;
            break;
         }
      }
      if (atleastOne && scheduled) {
         SnapshotEventInfo eventInfo = new SnapshotEventInfo();
         eventInfo.setVmIds(new HashSet<>(successfulVMIds));
         Event event = new Event(EventType.SNAPSHOT_CREATED, eventInfo, EventPriority.LOW);
         EventService.getInstance().publish(event);
      }
   }

   /**
    * Names are joined with a trailing comma, for example ids [a, b] where only a resolves to "vmA"
    * give "vmA,b,". Ids that cannot be resolved appear as is, and an empty list gives "".
    */
   public static String vmNamesFromIds(List<String> vmIds) {
      String names = "";
      int numInString = 0;
      for (String id : vmIds) {
         // only the first 20 VMs are included
         if (numInString >= 20) {
            continue;
         }
         VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(id);
         if (vm != null) {
            names += vm.name() + ",";
         } else {
            names += id + ",";
         }
         numInString++;
      }
      return names;
   }

   public static int getCloudSnapshotMaxLimit() {
      // default to 128K snapshots
      int cloudSnapshotMax = DataTransferConstants.MAX_SNAPSHOTS_SYSTEM;
      // Falls back to DataTransferConstants.MAX_SNAPSHOTS_SYSTEM when the per-model lookup throws.
      try {
         // A missing or bad per-model value is logged as an error and the system-wide default is
         // returned.
         cloudSnapshotMax = Constants.getPerModelAsInt("pelvemex.com.cloud.snapshot.max");
      } catch (Exception e) {
         logger.error("Error getting cloud snapshot max value from environment properties.");
      }
      return cloudSnapshotMax;
   }
}
