package com.pelvemex.vm.vcenter;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.UuidException;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.SuperBlockSvc;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.vcenter.UuidAssociation.UuidAssocRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * UUID for VmTvo objects in VCacheMount path structure: Format:
 * <filesystem_id>.<six_digit_type_code>.<filefolder_id>
 * <filesystem_id>: 36-digit ASCII string of a hexadecimal value (e.g., "5A9DA7CE-B68C-7BC4-C24C-B6D980C33C34")
 * <six_digit_type_code>: 6-digit ASCII string of decimal value for VM (e.g., "109998")
 * <filefolder_id>: 16-digit ASCII string of a hexadecimal value (e.g., 0100000000004F0D)
 */
@SuppressWarnings("serial")
public class VmPelvemexUuid extends Uuid {

    protected final static Logger logger = Logger.getLogger("vcentercache");
    protected static final PelvemexDebugLogger tlogger = PelvemexDebugLogger.getLogger("vcentercache");

    public static final long INVALID_FILE_ID = -1L;
    public static final short FILE_ID_LENGTH = 16;
    protected static final short FILE_SYSTEM_ID_LENGTH = 36;

    protected static String localFileSystemUuid;

    protected String fileSystemUuid;
    protected long configFileId;
    protected List<Long> fileIds;

    protected static FileOperations.Iface fileOperationsService;

    protected static SuperBlockSvc.Iface superblockService;

    protected static final String FileIdPerfTimerKey = "VmTintriuuid-getFileid";
    protected static PerformanceTimer getFileIdPerfTimer = new PerformanceTimer(FileIdPerfTimerKey);
    static {
        LogThrottler.register(FileIdPerfTimerKey, LogInterval.ONE_MIN);
    }

    /**
     * Sets a static, test friendly, FileOperations.Iface for use in the class. This is for testing. Do not call this in
     * prod.
     * 
     * @param testService instance to use as our 'static' FileOperations.Iface
     */
    public static void setFileOperationsService(FileOperations.Iface testService) {
        // The field is static, so this replaces the service for every instance and for all static
        // calls.
        fileOperationsService = testService;
    }

    /**
     * Unlike getFileOperationService, this does not create the service. It returns null until a
     * service is set or lazily created.
     */
    public static FileOperations.Iface getFileOperationsService() {
        return fileOperationsService;
    }

    /**
     * Sets a static, test friendly, SuperBlockSvc.Iface for use in the class. This is for testing. Do not call this in
     * prod.
     * 
     * @param testService instance to use as our 'static' SuperblockSvc.Iface
     */
    public static void setSuperblockService(SuperBlockSvc.Iface testService) {
        superblockService = testService;
    }

    public static SuperBlockSvc.Iface getSuperblockService() {
        if (superblockService == null) {
            superblockService = ServiceFactory.getSuperblockService();
        }
        return superblockService;
    }

    protected static FileOperations.Iface getFileOperationService() {
        if (fileOperationsService == null) {
            fileOperationsService = ServiceFactory.getFileOperationsService();
        }
        return fileOperationsService;
    }

    public VmPelvemexUuid() {
        super();
        this.entityTC = ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE;
    }

    public VmPelvemexUuid(String u) {
        super(u);
        this.entityTC = ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE;
    }

    public VmPelvemexUuid(VirtualMachine vm, String defaultValue) {
        this();
        if (vm == null) {
            throw new IllegalArgumentException("Argument VM is null.");
        }
        buildVmPelvemexUuid(vm, defaultValue);
    }

    @Override
    protected void validate(String value) {
        super.validate(value);
        // A value that passes the base validation must also match this class's format: a
        // 36-character file system id, the VM entity code, and a 16-digit hex file id of at least
        // 1.
        if (!isValidVmUuid(value)) {
            throw new UuidException("Invalid VM Pelvemex UUID");
        }
    }

    public String getFileSystemUuid() {
        return fileSystemUuid;
    }

    public long getConfigFileId() {
        return configFileId;
    }

    public List<Long> getFileIds() {
        return fileIds;
    }

    /**
     * Validates given parameter as a VMPelvemexUuid.
     */
    public static boolean isValidVmUuid(String arg) {
        boolean result = false;
        if (arg != null) {
            VmPelvemexUuid readBackInstance = readBackVmPelvemexUuid(arg);
            if (readBackInstance != null) {
                result = true;
                // A uuid from another file system is still valid; the mismatch is only logged.
                // This check also logs when localFileSystemUuid has not been fetched yet.
                if (!readBackInstance.fileSystemUuid.equals(localFileSystemUuid)) {
                    logger.debug("Encountered VmPelvemexUuid from a remote file system.");
                }
            }
        }
        return result;
    }

    /**
     * Validates and creates an entity object.
     * 
     * @return the entity object if the @arg is a valid UUID; return null if it is not.
     */
    public static VmPelvemexUuid readBackVmPelvemexUuid(String arg) {
        VmPelvemexUuid result = null;
        if (arg != null) {
            String eCode = Uuid.getEntityCodeInUuid(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE);
            int startCode = arg.indexOf(eCode);
            // The check is greater than zero, not -1, so the entity code must be preceded by a
            // non-empty file system id. The length checks below still require exactly 36
            // characters before the code and 16 after it.
            if (startCode > 0) {
                String fileSystemId = arg.substring(0, startCode);
                String fileId = arg.substring(startCode + eCode.length());
                long fId = INVALID_FILE_ID;
                try {
                    // Replace the leading A with 0 for synthetic shared disk VMs
                    fileId = fileId.replaceFirst("^A", "0");
                    // Ids that do not fit a signed long, such as "8000000000000000" and above,
                    // throw NumberFormatException. The empty catch turns that into a null result,
                    // the same as any other malformed input.
                    fId = Long.parseLong(fileId, 16);
                    if (fId >= 1) {
                        if (fileSystemId.length() == FILE_SYSTEM_ID_LENGTH && fileId.length() == FILE_ID_LENGTH) {
                            result = new VmPelvemexUuid();
                            result.fileSystemUuid = fileSystemId;
                            result.configFileId = fId;
                        }
                    }
                } catch (NumberFormatException nfe) {
                }
            }
        }
        return result;
    }

    public static FileOperationsAttrResult getFileId(String path, boolean isCaseInsensitive) {
        FileOperationsAttrResult result = null;
        try {
            getFileIdPerfTimer.start();
            if (isCaseInsensitive) {
                result = getFileOperationService().getattrCaseInsensitive(path);
            } else {
                result = getFileOperationService().getattr(path);
            }
        } catch (PelvemexThriftException e) {
            logger.debug("Failed to get file id for path: " + path + " error: " + e.toString());
        } catch (TException e) {
            logger.debug("Failed to get file id for path: " + path + " error: " + e.toString());
        } finally {
            // The timer stops in finally, so failed calls are also timed. The summary goes through
            // LogThrottler under the key registered for one-minute intervals.
            getFileIdPerfTimer.stop();
            LogThrottler.logDebug(logger, FileIdPerfTimerKey, getFileIdPerfTimer.toString());
        }
        return result;
    }

    /**
     * Retrieves file Id for a file/directory path
     *
     * @param path file/directory path
     * @return file id for the file, INVALID_FILE_ID in case of failure
     */
    public static long getFileId(String path) {
        long fileId = INVALID_FILE_ID;
        FileOperationsAttrResult result = getFileId(path, false);
        if (result != null && result.errorCode == FileOperationsErrorCode.NO_ERROR && result.getFileAttr() != null) {
            fileId = result.getFileAttr().getFileId();
        }
        return fileId;
    }

    /**
     * Retrieves case sensitive file path for a case insensitive file/directory path
     *
     * @param path case insensitive file/directory path
     * @return case sensitive path for the file, null in case of failure
     */
    public static String getCaseSensitiveFilePath(String path) {
        String file = null;
        FileOperationsAttrResult result = getFileId(path, true);
        if (result != null && result.errorCode == FileOperationsErrorCode.NO_ERROR && result.getFileAttr() != null) {
            file = result.getFileAttr().getPath();
        }
        return file;
    }

    /**
     * Retrieves file Id for a file
     *
     * @param file file object
     * @return file id for the file, INVALID_FILE_ID in case of failure
     */
    private static long getFileId(VirtualMachineFile file) {
        long fileId = INVALID_FILE_ID;
        boolean isCaseInsensitive = file.getIsCaseInsensitive();
        FileOperationsAttrResult result = getFileId(file.path(), isCaseInsensitive);
        // A missing stored path counts as failure even when the lookup is case sensitive and the
        // path is not used.
        if (result != null && result.errorCode == FileOperationsErrorCode.NO_ERROR && result.getFileAttr() != null && result.getFileAttr().getPath() != null) {
            // For a case-insensitive lookup, the file's path is replaced with the stored casing.
            // The path comparisons later in getDataFilesIds then see the corrected path.
            if (isCaseInsensitive) {
                try {
                    file.setPath(result.getFileAttr().getPath());
                } catch (NotImplementedException ex) {
                    logger.error("Failed to set path: " + file.path() + " error: " + ex.toString());
                }
            }
            fileId = result.getFileAttr().getFileId();
        }
        return fileId;

    }

    /**
     * Retrieves all file/folder Ids related to VM.
     * @return List of file/folder Ids
     * 
     * @throws IncompleteVmException if data files are not found
     */
    public static List<Long> getFileIds(VirtualMachine vm) throws IncompleteVmException {
        if (vm == null) {
            // A null VM yields null rather than an exception. An empty result is never returned:
            // it always becomes IncompleteVmException.
            return null;
        }
        List<Long> result = new ArrayList<Long>();
        Set<Long> idSet = new HashSet<Long>();

        tlogger.debug5("getFileIds():" + vm.getFileIds());
        VirtualMachineFile vmFile = vm.getConfigurationFile();
        if (vmFile != null) {
            if (vmFile.flags().flag(VirtualMachineFileFlags.FLAG_MASTERCONFIG)) {
                tlogger.debug3(vm.uuid() + ": found config file.");
                long cfgFileId = getFileId(vmFile);
                if (cfgFileId > 0) {
                    idSet.add(cfgFileId);
                }

                // Get VMDK file Ids
                getDataFilesIds(vm, idSet);
                if (idSet.isEmpty()) {
                    throw new IncompleteVmException("Failed to find any file ids for VM " + vm.name());
                } else {
                    // Removing a missing value, including INVALID_FILE_ID when the config lookup
                    // failed, leaves the set unchanged.
                    idSet.remove(cfgFileId); // In case include the same config file
                    // The remaining ids keep HashSet iteration order and are not sorted, unlike
                    // the branches without a config file. Only position 0 has a fixed meaning.
                    result.addAll(Arrays.asList(idSet.toArray(new Long[0])));
                    if (cfgFileId > 0) {
                        result.add(0, Long.valueOf(cfgFileId)); // Always put config file as the first
                    }
                }
            } else {
                tlogger.debug3(vm.uuid() + ": no config file, checking data file");
                getDataFilesIds(vm, idSet);
                result.addAll(idSet);
                Collections.sort(result);
            }

            // This can only be reached when the config file lacks FLAG_MASTERCONFIG and no data
            // file id was found. The master branch has already thrown on an empty set.
            if (result.isEmpty()) {
                throw new IncompleteVmException("VM " + vm.name() + " does not have correct configuration file. "
                        + "Expected VM configuration file (VMX), but got " + vmFile.flags().toString());
            }
        } else {
            tlogger.debug3(vm.uuid() + ": no config file, checking data file(2)");
            getDataFilesIds(vm, idSet);
            result.addAll(idSet);
            Collections.sort(result);
        }
        tlogger.debug3(vm.uuid() + " file IDs: " + result);
        // This triggers only in the branch with no configuration file. The other branches have
        // already thrown when the result is empty.
        if (result.isEmpty()) {
            throw new IncompleteVmException("VM " + vm.name() + " does not have configuration file. ");
        }

        return result;
    }

    // Retrieves all data files related to VM.
    private static void getDataFilesIds(VirtualMachine vm, Set<Long> idSet) {
        Collection<VirtualDisk> vds = vm.disks();
        if (vds != null) {
            tlogger.debug3(vm.uuid() + " vdisk size:" + vds.size());
            for (VirtualDisk vd : vds) {
                // Data files also have some of base extent files. We don't want to have duplicate elements in the
                // idSet.
                Collection<VirtualMachineFile> baseExtentsFiles = vd.baseExtents();
                if (baseExtentsFiles == null) {
                    baseExtentsFiles = new ArrayList<VirtualMachineFile>();
                }
                Set<String> baseExtentFilePaths = new HashSet<String>();
                for (VirtualMachineFile vmf : baseExtentsFiles) {
                    baseExtentFilePaths.add(vmf.path());
                }

                Collection<VirtualMachineFile> dFiles = vd.dataFiles();
                if (dFiles != null) {
                    for (VirtualMachineFile vmf : dFiles) {
                        // Filter out base extent in case be duplicate
                        if (baseExtentFilePaths.contains(vmf.path())) {
                            continue;
                        }
                        tlogger.debug4(vmf);
                        long fileId = getFileId(vmf);
                        if (fileId > 0) {
                            idSet.add(fileId);
                        }
                    }
                }
            }
        } else {
            tlogger.debug3(vm.uuid() + " has no vdisk.");
        }

        tlogger.debug3(vm.uuid() + " vdisk file IDs: " + idSet);
    }

    /**
     * Calculates the VM Uuid based on the VM's file ids
     */
    protected void buildVmPelvemexUuid(VirtualMachine vm, String defaultValue) {
        // Every failure path leaves the uuid at defaultValue, as does a uuidType that is handled
        // by neither case.
        uuid = defaultValue;
        try {
            boolean isSharedDiskVm = VirtualMachineType.SHARED_LIVE == vm.syntheticType();
            fileIds = getFileIds(vm);
            // getFileIds either returns a non-empty list or throws for a non-null VM, so this
            // branch is only a guard.
            if (fileIds == null || fileIds.isEmpty()) {
                Log.log(Message.VCACHE_UUID_UNABLE_TO_CREATE_PELVEMEX_UUID, defaultValue, "Could not find any file ids.");
            } else {
                populateFileSystemId();
                fileSystemUuid = localFileSystemUuid;
                switch (vm.uuidType()) {
                    case ConfigFileUuid:
                        // build it from fsid + config file id
                        configFileId = fileIds.get(0);
                        if (fileSystemUuid != null) {
                            uuid = buildVmUuid(fileSystemUuid, configFileId, isSharedDiskVm);
                        }
                        break;
                    case JavaUuid:
                        // A new random value is produced on every call, so rebuilding the same VM
                        // with this type never gives the same uuid twice.
                        uuid = "VIM-" + java.util.UUID.randomUUID().toString().toUpperCase();
                        break;
                    default:
                        break;
                }
            }
        } catch (IncompleteVmException e) {
            Log.log(Message.VCACHE_UUID_UNABLE_TO_CREATE_PELVEMEX_UUID, defaultValue, e.toString());
        }
    }

    protected void populateFileSystemId() {
        // The file system UUID is fetched once and cached statically for all instances. If the
        // fetch fails, it stays null and is tried again on the next call.
        if (localFileSystemUuid == null) {
            try {
                localFileSystemUuid = getSuperblockService().getFilesystemUUID();
            }catch(Exception e) {
                Log.log(Message.VCACHE_UUID_UNABLE_TO_CREATE_PELVEMEX_UUID, "", e.toString());
            }
        }
        logger.debug("buildVmPelvemexUuidFromVmxFilePath fileId: " + configFileId + " fileSystemUuid: " + localFileSystemUuid);
    }

    /**
     * Build VM UUID with given file system and its VMX file id
     */
    public static String buildVmUuid(String fileSystemId, long vmxFileId) {
        return buildVmUuid(fileSystemId, vmxFileId, false);
    }

    /**
     * Build VM UUID with given file system and its VMX file id
     */
    protected static String buildVmUuid(String fileSystemId, long vmxFileId, boolean sharedSyntheticVm) {
        String fileIdInHex = long2HexadecimalLeftPadded(vmxFileId, FILE_ID_LENGTH);
        if (sharedSyntheticVm) {
            // Rewrite the file/directory ID to start with 'A' for shared disk VMs so their UUID is distinct from the
            // base VM
            fileIdInHex = fileIdInHex.replaceFirst("0", "A");
        }
        return buildVmUuid(fileSystemId, fileIdInHex);
    }

    /**
     * Build VM UUID with given file system id and unique file or directory reference
     */
    protected static String buildVmUuid(String fileSystemId, String fileOrDirRef) {
        // fileSystemId must be non-null. It is upper-cased but not checked for length, so validity
        // depends on the caller passing 36 characters.
        StringBuilder sb = new StringBuilder();
        sb.append(fileSystemId.toUpperCase());
        sb.append(getEntityCodeInUuid(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE));
        sb.append(fileOrDirRef);
        return sb.toString();
    }

    /**
     * Builds a "valid" string that is distinct from others that can be built with this class
     */
    public static String buildDummyStr() {
        // A random UUID string is 36 characters, which matches FILE_SYSTEM_ID_LENGTH. buildVmUuid
        // upper-cases it.
        return buildDummyStr(UUID.randomUUID().toString());
    }

    /**
     * Builds a "valid" string that is distinct from others that can be built with this class
     */
    public static String buildDummyStr(String fileSystemId) {
        // The current time in milliseconds serves as the file id. It is positive and fits in 16
        // hex digits, so the result passes readBackVmPelvemexUuid. Two calls with the same file
        // system id in the same millisecond return the same string.
        return buildVmUuid(fileSystemId, System.currentTimeMillis());
    }

    /**
     * Builds an entry to persist/preserve a newly generated VM Pelvemex UUID dependent on the properties passed in.
     * 
     * @param vmPathDir path of the vm directory containing this vm's files.
     * @param targetPelvemexUuidToPreserve the new pelvemex uuid that will replace the current one for a vm
     * @param optionalInstanceUuid a known optional instance uuid used ONLY if one is not found in the uuid entity hash
     * @param uuidAssocGenType the uuid association type
     * @param userInvoked whether this service was called via user intervention, or programmtic deduction
     * @return a newly built UUID association record to be persisted if proper paramaters/properties have been met.
     * @throws Exception if there was a property missing or other processing error
     */
    public static UuidAssocRecord buildUuidAssocRecordToPreserve(String vmPathDir, String targetPelvemexUuidToPreserve,
            String optionalInstanceUuid, UuidAssocRecord.GenerationType uuidAssocGenType, boolean userInvoked) throws Exception {

        // First and foremost, make sure input params have been provided
        if (StringUtils.isBlank(targetPelvemexUuidToPreserve) || StringUtils.isBlank(vmPathDir)) {
            // When userInvoked is true, Log.log records the message and its text also becomes the
            // exception message. Otherwise the message is only formatted and goes into the
            // exception.
            String error = userInvoked ? Log.log(Message.UUID_PERSERVATION_FAILED_INVALID_PROPERTIES, vmPathDir, targetPelvemexUuidToPreserve)
                    : Message.UUID_PERSERVATION_FAILED_INVALID_PROPERTIES.getFormattedMessage(vmPathDir, targetPelvemexUuidToPreserve);
            throw new Exception(error);
        } else {
            // next, search for a files that relate to a vm - check existence of vm dir and files
            FileOperationsReaddirResult readdirResult = getFileOperationService().readdir(vmPathDir);

            // if the directory doesn't exist, or it's empty, the specified vm does not exist
            if (readdirResult == null || CollectionUtils.isEmpty(readdirResult.dirEntries)) {
                String error = userInvoked ? Log.log(Message.UUID_PRESERVATION_FAILED_NO_FILE_IDS, targetPelvemexUuidToPreserve)
                        : Message.UUID_PRESERVATION_FAILED_NO_FILE_IDS.getFormattedMessage(targetPelvemexUuidToPreserve);
                throw new Exception(error);
            } // otherwise, directory listing was obtained, so parse out the entries and ids (directories and files)
            else {
                List<FileAttr> dirEntries = readdirResult.dirEntries;
                List<Long> fileIdList = new ArrayList<Long>();

                // build list of fileids of items under the vm directory
                for (FileAttr fileAttr : dirEntries) {
                    // Both files and subdirectories of the VM directory contribute ids; only
                    // entries with a blank name are skipped.
                    if (StringUtils.isNotBlank(fileAttr.name)) {
                        fileIdList.add(fileAttr.fileId);
                    }
                }

                // if no files were found under the vm dir, relay an error back
                if (CollectionUtils.isEmpty(fileIdList)) {
                    String error = userInvoked ? Log.log(Message.UUID_PRESERVATION_FAILED_NO_FILE_IDS, targetPelvemexUuidToPreserve)
                            : Message.UUID_PRESERVATION_FAILED_NO_FILE_IDS.getFormattedMessage(targetPelvemexUuidToPreserve);
                    throw new Exception(error);
                } else {
                    // try to pull an instance uuid from the hash based on the preserved pelvemex uuid first.
                    String instanceUuid = UuidAssociation.getInstance().getInstanceUuid(targetPelvemexUuidToPreserve);
                    UuidAssocRecord uuidAssocRecord = null;

                    // hash found an instance uuid, so use it
                    if (StringUtils.isNotBlank(instanceUuid)) {
                        uuidAssocRecord = new UuidAssocRecord(targetPelvemexUuidToPreserve, instanceUuid, fileIdList, uuidAssocGenType);
                    } else {
                        // no instance uuid found in hash for this preserved pelvemex uuid so use optional one provided
                        if (StringUtils.isNotBlank(optionalInstanceUuid)) {
                            uuidAssocRecord = new UuidAssocRecord(targetPelvemexUuidToPreserve, optionalInstanceUuid, fileIdList, uuidAssocGenType);

                            // report that the hash had no instance uuid for this preserved pelvemex uuid
                            if (userInvoked) {
                                Log.log(Message.UUID_PERSERVATION_CREATE_UUID_REC_ERROR, instanceUuid, targetPelvemexUuidToPreserve);
                            } else {
                                logger.debug(Message.UUID_PERSERVATION_CREATE_UUID_REC_ERROR.getFormattedMessage(instanceUuid,
                                        targetPelvemexUuidToPreserve));
                            }
                        } else {
                            // relay an exception if an instance uuid couldn't be found for this preserved pelvemex uuid
                            String error = userInvoked ? Log.log(Message.UUID_PERSERVATION_FAILED_NO_INSTANCE_UUID_FOUND,
                                    targetPelvemexUuidToPreserve)
                                    : Message.UUID_PERSERVATION_FAILED_NO_INSTANCE_UUID_FOUND.getFormattedMessage(targetPelvemexUuidToPreserve);
                            throw new Exception(error);
                        }
                    }
                    return uuidAssocRecord;
                }
            }
        }
    }

    /**
     * Regenerate VM Pelvemex UUID with file system UUID and the file id of a newly created temporary file
     */
    public void regenerateVmPelvemexUuid(VirtualMachine vm, String defaultValue) {
        uuid = defaultValue;
        try {
            boolean isSharedDiskVm = VirtualMachineType.SHARED_LIVE == vm.syntheticType();
            fileIds = getFileIds(vm);
            // The new uuid comes from the temp file's id, not from fileIds. fileIds is still
            // refreshed, and if the VM is incomplete, the exception leaves the uuid at
            // defaultValue before any temp file is created.
            Long fileId = getRegeneratedFileId();
            if (fileId == null) {
                Log.log(Message.VCACHE_UUID_UNABLE_TO_CREATE_PELVEMEX_UUID, defaultValue, "Could not find any file ids.");
            } else {
                populateFileSystemId();
                fileSystemUuid = localFileSystemUuid;
                if (fileSystemUuid != null) {
                    uuid = buildVmUuid(fileSystemUuid, fileId, isSharedDiskVm);
                }
            }
        } catch (IncompleteVmException e) {
            Log.log(Message.VCACHE_UUID_UNABLE_TO_CREATE_PELVEMEX_UUID, defaultValue, e.toString());
        }
    }

    private Long getRegeneratedFileId() {
        Long fileId = null;
        String tempFileDir = ".pelvemex-sm/.pelvemex-uuidTemp";
        String tempFilePath = "";
        try {
            // Create a temporary file to obtain a new file id; if its directory does not exist, create it and retry.
            tempFilePath = tempFileDir + "/." + System.nanoTime() + ".tmp";
            FileOperationsCreateResult result = getFileOperationService().create(tempFilePath);
            logger.debug("getRegeneratedFileId() creating the temp file : " + tempFilePath + " result from FS is: " + result.toString());
            // ERROR_NOENT is taken to mean the temp directory is missing. The mkdir result itself
            // is not checked; only the result of the second create decides success.
            if ((result != null) && (FileOperationsErrorCode.ERROR_NOENT == result.errorCode)) {
                result = getFileOperationsService().mkdir(tempFileDir);
                logger.debug("getRegeneratedFileId() creating dir : " + tempFilePath + " result from FS is: " + result.toString());

                // Now try creating the file again
                result = getFileOperationService().create(tempFilePath);
                logger.debug("getRegeneratedFileId() creating the temp2 file : " + tempFilePath + " result from FS is: " + result.toString());
            }
            if (result != null && result.errorCode == FileOperationsErrorCode.NO_ERROR) {
                fileId = result.getFileId();
                getFileOperationsService().recursiveDelete(tempFilePath);
            }
        } catch (PelvemexThriftException e) {
            logger.debug("Failed to get file id for path: " + tempFilePath + " error: " + e.toString());
        } catch (TException e) {
            logger.debug("Failed to get file id for path: " + tempFilePath + " error: " + e.toString());
        }
        return fileId;
    }
}
