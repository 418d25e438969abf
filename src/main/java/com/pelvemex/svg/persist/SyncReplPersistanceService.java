/*
 * Keeps two record logs per sync repl submount, one for snapshot or clone workflows and one for
 * uuid association records, inside a hidden folder, and mirrors each log in an in-memory cache
 * keyed by submount. Each append takes that submount's write lock for the log type, serializes the
 * cached records plus the new one as newline-separated XStream JSON, and sends them to the remote
 * file-operations service in one write. The write is followed by a size check that may roll the
 * log into a timestamped archive, copy surviving records back and delete the oldest archives. The
 * caches are filled from the files by the two build methods and updated after each successful
 * append, and readers of a cache take the matching read lock. Reading a log replays its records in
 * order, so a later record replaces an earlier one with the same id, and a record marked deleted
 * removes it.
 */
package com.pelvemex.svg.persist;

import com.google.common.annotations.VisibleForTesting;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.persist.exception.FileNotFoundException;
import com.pelvemex.svg.persist.exception.WriteOnSyncReplSecondaryException;
import com.pelvemex.syncrepl.SyncReplFileOpsException;
import com.pelvemex.util.CacheOutputStream;
import com.pelvemex.util.Log;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * 1. This class provides methods to create, read and update the synchronous replication workflow and uuid association log files in
 * the hidden folder of the submount that is configured for synchronous replication, and compacts them when they grow too large.
 * 2. It also maintains in-memory caches of submount to workflow id -&gt; workflow object and of submount to uuid -&gt;
 * uuidAssociation object. Submount is either primary or secondary.
 */
public class SyncReplPersistanceService {
    private static Logger logger = Logger.getLogger("persist");

    /**
     * SimpleDateFormat is not thread-safe, so every format and parse call in this class runs
     * inside synchronized (timeFormat). It stamps archive and temporary file names, and gc()
     * parses those stamps back to tell archives apart from other files.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd.hhmmssSSS");

    /**
     * Sync Repl constants
     */
    public static final String SYNC_REPL_WORKFLOW_FILE = "workflow.log";
    public static final String SYNC_REPL_UUIDASSOC_FILE = "uuidAssocRecord.log";
    public static final String SYNC_REPL_HIDDEN_FOLDER = ".pelvemex-sm";
    /**
     * The archive prefixes end with a dot, so the live log name "workflow.log" does not match
     * them, but an archive named "workflow.log.<stamp>" does.
     */
    private static final String SYNC_REPL_WORKFLOW_FILE_PREFIX = "workflow.log.";
    private static final String SYNC_REPL_UUIDASSOC_FILE_PREFIX = "uuidAssocRecord.log.";
    /**
     * Inserted between the log name and the stamp, so a temporary file looks like
     * "workflow.log.compacting.<stamp>". gc() extracts "compacting.<stamp>" from it, which fails
     * to parse as a stamp, so temporary files are never counted or deleted as archives.
     */
    private static final String TMP_SUFFIX = ".compacting";
    private static final int DEFAULT_BUF_SIZE = 1024;
    /**
     * Ends every serialized record, and readRecord() splits the byte stream on it. Empty runs
     * between separators are skipped, so consecutive separators do not yield empty records.
     */
    private static final byte RECORD_SEP = '\n';
    /**
     * The byte limit of the first read of a log file: 1024 * 1024 = 1,048,576 bytes. A longer log
     * is read again at the size that read reports.
     */
    private static final long MAX_FILE_SIZE_READ = 1024 * 1024;
    /**
     * 1024 * 1024 * 16 = 16,777,216 bytes. A workflow log at or above this size after a write is
     * compacted, and up to 3 archives are kept.
     */
    private static final long WORKFLOW_COMPACT_LIMIT = 1024 * 1024 * 16;
    private static final int WORKFLOW_FILES_LIMIT = 3;
    /**
     * The uuid association log uses the same limits as the workflow log: compaction starts at
     * 16,777,216 bytes, and up to 3 archives are kept.
     */
    private static final long UUIDASSOC_COMPACT_LIMIT = 1024 * 1024 * 16;
    private static final int UUIDASSOC_FILES_LIMIT = 3;

    /**
     * Separate locks to update submount's workflow or uuid associations.
     */
    private Map<String, ReadWriteLock> submountFileLocks = new ConcurrentHashMap<>();

    /**
     * Compaction limits (max file size and max archived file count) per sync repl log file type.
     */
    private Map<SyncReplFileType, SyncReplCompactionInfo> syncReplCompactLimitMap;

    /**
     * Sync Repl related data structures
     */
    private Map<String, Map<String, UuidAssociation.UuidAssocRecord>> syncReplSubmountToUuidMap = new ConcurrentHashMap<>();
    /**
     * Outer keys are submount paths. Inner maps are plain HashMaps, read and changed only while
     * that submount's lock for the matching file type is held. The uuid cache is keyed by pelvemex
     * uuid and the workflow cache by workflow id.
     */
    private Map<String, Map<String, Workflow>> syncReplSubmountToWorkflowMap = new ConcurrentHashMap<>();

    /**
     * Lazily created by getInstance().
     */
    private static SyncReplPersistanceService instance;
    /**
     * Static but assigned in the private constructor, so serializing or deserializing works only
     * after getInstance() has run at least once.
     */
    private static XStream xstream;

    /**
     * Limits for one log type, looked up by compact() through syncReplCompactLimitMap.
     */
    private class SyncReplCompactionInfo {
        private long fileSizeMax;
        private int fileCountMax;

        public SyncReplCompactionInfo(long fileSizeMax, int fileCountMax) {
            this.fileSizeMax = fileSizeMax;
            this.fileCountMax = fileCountMax;
        }
    }

    /**
     * Selects the log file name, the lock, the cache and the compaction limits used for a record.
     */
    public enum SyncReplFileType {
        WORKFLOW, UUID_ASSOC_RECORD
    }

    /**
     * Singleton instance.
     */
    public static synchronized SyncReplPersistanceService getInstance() {
        // The method is synchronized, so concurrent first calls still run the constructor only
        // once.
        if (SyncReplPersistanceService.instance == null) {
            SyncReplPersistanceService.instance = new SyncReplPersistanceService();
        }
        return SyncReplPersistanceService.instance;
    }

    private SyncReplPersistanceService() {
        // The Jettison driver makes toXML write JSON text, so each record is a JSON document
        // followed by RECORD_SEP.
        xstream = new SyncReplXstream(new JettisonMappedXmlDriver());
        XStream.setupDefaultSecurity(xstream);
        // After default security is set up, only types under com.pelvemex can be instantiated on
        // read. Any other type makes fromXML throw, and deserializeUpdatable() skips that record.
        xstream.allowTypesByWildcard(new String[] {"com.pelvemex.**"});
        // Filled with one entry per SyncReplFileType, and compact() relies on that. Adding a file
        // type without adding its entry here would leave compact() with no limits for it.
        syncReplCompactLimitMap = new HashMap<>();
        SyncReplCompactionInfo workFlowCompactInfo = new SyncReplCompactionInfo(WORKFLOW_COMPACT_LIMIT, WORKFLOW_FILES_LIMIT);
        SyncReplCompactionInfo uuidCompactInfo = new SyncReplCompactionInfo(UUIDASSOC_COMPACT_LIMIT, UUIDASSOC_FILES_LIMIT);
        syncReplCompactLimitMap.put(SyncReplFileType.WORKFLOW, workFlowCompactInfo);
        syncReplCompactLimitMap.put(SyncReplFileType.UUID_ASSOC_RECORD, uuidCompactInfo);
    }

    /**
     * Returns true when the whole hidden folder is deleted or already absent. On any other outcome
     * it falls back to unlinking the two log files and returns false, whether or not those unlinks
     * succeed.
     */
    public boolean deleteSyncReplFiles(String syncReplSubmount) {

        String hiddenDir = syncReplSubmount + File.separator + SYNC_REPL_HIDDEN_FOLDER;
        try {
            FileOperationsResult result = ServiceFactory.getFileOperationsService().recursiveDelete(hiddenDir);
            if (!result.getErrorCode().equals(FileOperationsErrorCode.NO_ERROR) &&
                    !result.getErrorCode().equals(FileOperationsErrorCode.ERROR_NOENT)) {
                // Thrown into this method's own catch so that a service error code takes the same
                // fallback path as a transport failure.
                throw new SyncReplFileOpsException(result.getErrorCode(), "Failed to recuesively delete " + hiddenDir);
            }
            return true;
        } catch (Exception e) {
            logger.debug("Failed to delete Synchronous Replication hidden folder : "
                    + hiddenDir + " attempting deletion of sm created files" + ExceptionUtils.getStackTrace(e));

            // The unlink results are not checked, and if the first unlink throws, the second is
            // not attempted.
            try {
                ServiceFactory.getFileOperationsService().unlink(hiddenDir + File.separator + SYNC_REPL_WORKFLOW_FILE);
                ServiceFactory.getFileOperationsService().unlink(hiddenDir + File.separator + SYNC_REPL_UUIDASSOC_FILE);
            } catch (Exception e1) {
                logger.debug("Failed to delete files within Synchronous Replication hidden folder : " + hiddenDir
                        + ExceptionUtils.getStackTrace(e1));
            }
            Log.log(Log.Message.SYNC_REPL_HIDDEN_DIR_DELETION_ERROR, hiddenDir);
            return false;
        }
    }

    /**
     * Creates workflow.log and uuidAssocRecord.log in the hidden folder (.pelvemex-sm ) under the submount that is
     * configured for synchronous replication
     *
     * @param syncReplSubmount
     * @throws ServiceGroupException
     */
    public void createSyncReplFiles(String syncReplSubmount) throws ServiceGroupException {
        // The workflow log is created first. If that throws, the uuid log is not attempted and the
        // exception reaches the caller.
        createFile(syncReplSubmount + File.separator + SYNC_REPL_HIDDEN_FOLDER + File.separator + SYNC_REPL_WORKFLOW_FILE);
        createFile(syncReplSubmount + File.separator + SYNC_REPL_HIDDEN_FOLDER + File.separator + SYNC_REPL_UUIDASSOC_FILE);
        logger.debug("Successfully created sync repl log files for the submount : " + syncReplSubmount);
    }

    /**
     * A blank path is a no-op. ERROR_EXIST and a null result both count as success, so calling
     * this method for a file that already exists does nothing. Any other error code or a transport
     * failure becomes a ServiceGroupException.
     */
    private void createFile(String filePath) throws ServiceGroupException {
        if (StringUtils.isBlank(filePath)) {
            return;
        }
        try {

            FileOperationsCreateResult result = ServiceFactory.getFileOperationsService().create(filePath);
            if (result != null && result.errorCode == FileOperationsErrorCode.ERROR_EXIST) {
                return;
            } else if (result != null && result.errorCode != FileOperationsErrorCode.NO_ERROR) {
                logger.error("Can not create " + filePath + " for submount. Error code : " + result.getErrorCode().toString());
                throw new ServiceGroupException("Can not create " + filePath + " in Synchronous Replication submount."
                        + " Delete the Synchronous Replication config and retry the operation.");
            }
        } catch (PelvemexThriftException | TException e) {
            logger.error("Can not create " + filePath + " for submount", e);
            throw new ServiceGroupException(e);
        }
    }

    /**
     * Any error code other than NO_ERROR, or a transport failure, becomes a ServiceGroupException.
     * A null result is treated as success.
     */
    private void renameFile(String originalFilePathName, String newFilePathName) throws ServiceGroupException {
        try {

            FileOperationsRenameResult result = ServiceFactory.getFileOperationsService().rename(originalFilePathName,
                    newFilePathName);

            if (result != null && result.errorCode != FileOperationsErrorCode.NO_ERROR) {
                logger.error("Can not rename " + originalFilePathName + " to " + newFilePathName + " Error code : "
                        + result.getErrorCode().toString());
                throw new ServiceGroupException("Can not rename " + originalFilePathName + " to " + newFilePathName + " Error code : "
                        + result.getErrorCode().toString());
            }

        } catch (PelvemexThriftException | TException e) {
            logger.error("Can not rename " + originalFilePathName + " to " + newFilePathName, e);
            throw new ServiceGroupException(e);
        }
    }

    /**
     * Same error mapping as renameFile(). A transport failure also records the
     * SYNC_REPL_DELETE_LOG_FILE message before the exception is thrown.
     */
    private void deleteFile(String filePath) throws ServiceGroupException {
        try {

            FileOperationsResult result = ServiceFactory.getFileOperationsService().unlink(filePath);
            if (result != null && result.errorCode != FileOperationsErrorCode.NO_ERROR) {
                logger.error("Can not delete file  " + filePath + " Error code : " + result.getErrorCode().toString());
                throw new ServiceGroupException("Can not delete file  " + filePath + " Error code : " + result.getErrorCode().toString());
            }
        } catch (PelvemexThriftException | TException e) {
            logger.error("Can not delete file " + filePath, e);
            Log.log(Log.Message.SYNC_REPL_DELETE_LOG_FILE, filePath);
            throw new ServiceGroupException(e);
        }
    }

    /**
     * The record is appended to the submount's uuid log and cached by its pelvemex uuid. Returns
     * null for a blank submount.
     */
    public Updatable writeUuidAssocRec(String submount, UuidAssociation.UuidAssocRecord rec) throws IOException {
        // The assert only runs with assertions enabled. Without it, a null record reaches
        // appendUpdatableInSyncReplFile(), which returns null.
        assert (rec != null) : "UUID record can't be null";
        return appendUpdatableInSyncReplFile(submount, SyncReplFileType.UUID_ASSOC_RECORD, rec);
    }

    /**
     * Writes a snapshot or clone workflow to the workflow.log which is under the hidden folder in the submount which is configured
     * for sync repl. Other workflow types are ignored.
     *
     * @param wf
     * @throws IOException
     */
    public Updatable writeInWorkFlowLogForSyncReplServiceGroup(Workflow wf) throws IOException {
        // Non-snapshot and non-clone jobs return null before anything is written or cached.
        assert (wf != null) : "workflow is invalid.";
        if (wf.getJobType() != JobType.SNAPSHOT && wf.getJobType() != JobType.CLONE) {
            return null;
        }
        List<String> targetVmIds = wf.getTargetVmIds();
        if (targetVmIds == null || targetVmIds.isEmpty()) {
            logger.error("Invalid target vmId for workflow : " + wf.getId());
            Log.log(Log.Message.WF_INVALID_TARGET_VM, wf.getId());

            return null;
        }
        // Only the first target VM decides which service group, and therefore which submount,
        // receives the record.
        String targetVmId = targetVmIds.get(0);
        ServiceGroup svg = getSyncReplSvgForVm(targetVmId);
        // A group that is missing or is not a GenericServiceGroup has no sync repl submount to
        // read, so the workflow is not logged and null is returned.
        if (svg == null || !(svg instanceof GenericServiceGroup)) { // sanity check
            return null;
        }
        String submount = ((GenericServiceGroup) svg).getSyncReplSubmount();
        return appendUpdatableInSyncReplFile(submount, SyncReplFileType.WORKFLOW, wf);
    }

    /**
     * Serializes a list of <code>Updatables</code> into a list of bytes.
     *
     * @param syncReplWorkflowList List
     * @return a list of serialized bytes
     */
    public List<Byte> serializeUpdatables(List<Updatable> syncReplWorkflowList) {
        // Concatenates each record's bytes in list order. Every chunk already ends in RECORD_SEP,
        // so deserializeUpdatable() can split the result back into the same records.
        List<Byte> serializedSyncReplWorkflows = new ArrayList<Byte>();
        for (Updatable syncReplWorkFlow : syncReplWorkflowList) {
            serializedSyncReplWorkflows.addAll(serializeUpdatable(syncReplWorkFlow));
        }
        return serializedSyncReplWorkflows;
    }

    /**
     * Serializes an <code>Updatable</code> into a list of bytes.
     *
     * @param up Workflow
     * @return a list of serialized bytes
     */
    @VisibleForTesting
    public List<Byte> serializeUpdatable(Updatable up) {
        // The 1024-byte size is only the starting capacity. The stream holds the whole JSON text
        // of the object.
        CacheOutputStream buf = new CacheOutputStream(DEFAULT_BUF_SIZE);
        xstream.toXML(up, buf);
        // The separator is written after the JSON, so every record, including the last one in a
        // file, is terminated.
        buf.write(RECORD_SEP);
        byte[] byteArray = buf.toByteArray();
        // Each byte is boxed into a Byte because the file service works with List<Byte>.
        Byte[] bigByteArray = ArrayUtils.toObject(byteArray);
        return Arrays.asList(bigByteArray);
    }

    /**
     * Appends one <code>Updatable</code> in a sync repl log file.
     *
     * @param submount
     * @param type     - workflow record or uuid association record.
     * @param data
     * @return single Updatable
     * @throws IOException
     */
    private Updatable appendUpdatableInSyncReplFile(String submount, SyncReplFileType type, Updatable data) throws IOException {
        // Returns null without writing when the submount is blank or the type or data is null.
        if (StringUtils.isBlank(submount) || type == null || data == null) {
            return null;
        }
        // The id assignment and caching below apply to the clone, and the clone is what this
        // method returns. The caller's object is left as it was.
        data = (Updatable) data.clone();

        // A record with no id gets a fresh one from PersistenceService.genID(), converted with
        // long2String(), so later records can replace or delete it by id.
        if (data.getId() == null) {
            Long id = PersistenceService.genID();
            data.setId(data.long2String(id));
        }

        List<Byte> allData = new ArrayList<>();
        // The write lock covers the read of the cache, the file write and the cache update, so two
        // appends for the same submount and type cannot write interleaved contents. The nested
        // read-lock and write-lock calls made below succeed because a ReentrantReadWriteLock lets
        // the write-lock holder take either lock again.
        ReadWriteLock submountLock = getLock(submount, type);
        submountLock.writeLock().lock();
        try {
            List<Updatable> syncReplUpdatableList = null;
            String fileName = null;
            if (type == SyncReplFileType.WORKFLOW) {
                // Existing records come from the in-memory cache, not from the file, so the bytes
                // sent are exactly the cached records followed by the new one.
                syncReplUpdatableList = readUnfinishedSyncReplWorkflow(submount);
                fileName = SYNC_REPL_WORKFLOW_FILE;
            } else if (type == SyncReplFileType.UUID_ASSOC_RECORD) {
                syncReplUpdatableList = readUuidAssocRecords(submount);
                fileName = SYNC_REPL_UUIDASSOC_FILE;
            }
            // A null or empty cache contributes no bytes, so the write then carries only the new
            // record.
            if (!CollectionUtils.isEmpty(syncReplUpdatableList)) {
                logger.debug("Number of existing records in sync repl log file " + fileName + " : " + syncReplUpdatableList.size());
                allData.addAll(serializeUpdatables(syncReplUpdatableList));
            }

            List<Byte> currentUpdatableData = serializeUpdatable(data);
            assert (null != currentUpdatableData) : "Invalid serialization of the workflow object";
            allData.addAll(currentUpdatableData);
            // This may compact the log while the write lock is still held. If it throws, the cache
            // update below is skipped and the exception propagates.
            writeBytesInSyncReplFile(submount, fileName, allData, type);
            logger.debug("Successfully appended the data with id " + data.getId() + " to file " + fileName);
            // The cache changes only after the write returned without an exception, so the cache
            // never holds a record whose write failed.
            if (type == SyncReplFileType.WORKFLOW) {
                updateToSyncReplWorkflowMap(submount, (Workflow) data);
            } else if (type == SyncReplFileType.UUID_ASSOC_RECORD) {
                updateToSyncReplUuidMap(submount, (UuidAssociation.UuidAssocRecord) data);
            }
            return data;
        } finally {
            submountLock.writeLock().unlock();
        }
    }

    /**
     * Writes the bytes to the appropriate sync file repl log and compacts it if needed.
     *
     * @param submount The Submount for which the file write will be performed
     * @param fileName The name of the file to write to
     * @param data     The data in the form of a List<Byte> to be written
     * @param type     The type of the sync repl file that will be written
     */
    public void writeBytesInSyncReplFile(String submount, String fileName, List<Byte> data, SyncReplFileType type)
            throws IOException {
        try {
            // A named debug point runs before anything is written.
            CrashpointManagerImpl.getInstance().debugPoint(
                    "com.pelvemex.svg.persist.SyncReplPersistence.beforePersist");
            String file = submount + File.separator + SYNC_REPL_HIDDEN_FOLDER + File.separator + fileName;

            // This method takes no lock itself. Within this class it is reached only from
            // appendUpdatableInSyncReplFile(), directly or through compaction, and therefore with
            // that submount's write lock held.
            FileOperationsResult result = ServiceFactory.getFileOperationsService().write(file, data);
            if (result != null) {
                // A null result skips all of these checks and counts as success.
                if (result.errorCode == FileOperationsErrorCode.ERROR_NOENT) {
                    throw new FileNotFoundException(file);
                } else if (result.errorCode == FileOperationsErrorCode.ERROR_INVAL ||
                        result.errorCode == FileOperationsErrorCode.OPEN_HANDLES_CLOSE_ERROR ||
                        result.errorCode == FileOperationsErrorCode.ERROR_PERM) {
                    // ERROR_INVAL, OPEN_HANDLES_CLOSE_ERROR and ERROR_PERM are all reported as a
                    // write on a secondary, so callers can tell that case apart from other
                    // failures.
                    throw new WriteOnSyncReplSecondaryException(file);
                } else if (result.errorCode != FileOperationsErrorCode.NO_ERROR) {
                    // Any other code becomes an IOException. The catch below wraps it once more.
                    logger.debug("Can not write to workflow log file for submount " + file + ", Error code : "
                            + result.getErrorCode().toString());
                    throw new IOException("Can not write to workflow log file for submount " + file + ", Error code : "
                            + result.getErrorCode().toString());
                }
            }
            // Runs only after a write without an error code, and checks the file's new size
            // against the limit for its type.
            compact(submount, file, type);
        } catch (FileNotFoundException | WriteOnSyncReplSecondaryException e) {
            // These two are rethrown unchanged, so callers can react to a missing file or a
            // secondary separately from other failures.
            throw e;
        } catch (ServiceGroupException | PelvemexThriftException | TException | IOException e) {
            logger.error("Can not write in sync repl log for submount : " + fileName + " Error : " + ExceptionUtils.getStackTrace(e));
            // Every other failure, including errors from compaction, reaches the caller as an
            // IOException.
            throw new IOException(e);
        }
    }

    /**
     * Compacts a sync repl log file. 1. Reads the attributes of the file 2. Makes sure the size of the file is within max limit. 3.
     * Performs Garbage collection after compaction.
     *
     * @param submount -interested submount
     * @param file
     * @param type     - for workflows or associations
     * @throws ServiceGroupException
     * @throws PelvemexThriftException
     * @throws TException
     * @throws IOException
     */
    private void compact(String submount, String file, SyncReplFileType type) throws ServiceGroupException, PelvemexThriftException,
            TException, IOException {
        // The limits come from the map filled in the constructor.
        SyncReplCompactionInfo compactInfo = syncReplCompactLimitMap.get(type);
        assert (compactInfo != null) : "Compaction limit is not set for the fileType " + type;
        try {
            // If the service returns an error code for the attributes, compaction is skipped
            // quietly and the write still counts as successful.
            FileOperationsAttrResult result = ServiceFactory.getFileOperationsService().getattr(file);
            if (result != null && result.errorCode != FileOperationsErrorCode.NO_ERROR) {
                logger.error("Can not retrive attributes for the file :  " + file + ", Error code : " + result.getErrorCode().toString());
                return;
            }
            assert (result.getFileAttr() != null) : "Invalid file attributes for the file " + file;
            long currentLen = result.getFileAttr().getFileSize();

            // 1. Compare the file size with the max allowed size
            if (currentLen < compactInfo.fileSizeMax) {
                logger.debug("Current length " + currentLen + " less than max " + compactInfo.fileSizeMax);
                return;
            }
            // 1a. Create an empty file xxxx.log.compacting.{timestamp}.
            String tmpFileName;
            String rollingFileName;
            // Both names share one lock on the formatter. Each name calls new Date() separately,
            // so the two stamps may differ by a millisecond, and neither name depends on the
            // other.
            synchronized (timeFormat) {
                tmpFileName = new StringBuilder().append(file).append(TMP_SUFFIX).append(".").append(timeFormat.format(new Date())).toString();
                rollingFileName = file + "." + timeFormat.format(new Date());
            }

            // The empty temporary file is created before the live log is moved away, so the second
            // rename can put a fresh empty log in place right after the first rename.
            createFile(tmpFileName);

            // 1b. rename xxxx.log to xxxx.log.{timestamp} (i.e. archived file will be there)
            renameFile(file, rollingFileName);

            // 1c. rename xxxx.log.compacting.{timestamp} to xxxx.log

            renameFile(tmpFileName, file);

            // 1d. read xxxx.log.{timestamp} and write the non-deleted updatables to xxxx.log
            copyNonDeletedUpdatablesBeforeGc(submount, rollingFileName, type);

            // 1e. and then read all the existing archived xxxx.log.* files, remove the older files if count exceed
            // the max count and unlink them.
            String fileNamePrefix = "";
            // The prefix selects which archives gc() counts. Workflow archives and uuid archives
            // in the same folder are pruned separately.
            if (type.equals(SyncReplFileType.WORKFLOW)) {
                fileNamePrefix = SYNC_REPL_WORKFLOW_FILE_PREFIX;
            } else {
                fileNamePrefix = SYNC_REPL_UUIDASSOC_FILE_PREFIX;
            }

            // Keeps the trailing separator: "/s/.pelvemex-sm/workflow.log" gives "/s/.pelvemex-sm/".
            String dir = file.substring(0, file.lastIndexOf(File.separator) + 1);
            // Pruning runs only after the surviving records have been copied out of the newest
            // archive, so that archive is not deleted before its records are copied.
            gc(dir, fileNamePrefix, compactInfo);
        } catch (Throwable e) {
            // On any failure, the live log name is recreated if it is missing, since it may have
            // been renamed away. createFile() ignores ERROR_EXIST, so this is harmless when the
            // log is present. The original error is still rethrown.
            try {
                // If any error has happened in this method and compaction could not be completed, we should recreate xxxx.log if it does not exist
                createFile(file);
            } catch (ServiceGroupException e1) {
                logger.debug("Not able to create a file " + file + " after compaction. Error : " + Log.backtrace(e));
            }
            // propagate the exception since we don't want to consider the compaction to be successful.
            throw e;
        }
    }

    /**
     * Keeps at most info.fileCountMax archives for one prefix in dir and deletes the oldest ones
     * by creation time. If readdir returns an error code, it stops without deleting anything.
     */
    private void gc(String dir, String prefix, SyncReplCompactionInfo info) throws PelvemexThriftException, TException, ServiceGroupException {

        FileOperationsReaddirResult result = ServiceFactory.getFileOperationsService().readdir(dir);

        if (result != null && result.errorCode != FileOperationsErrorCode.NO_ERROR) {
            logger.error("Can not read directory :  " + dir + ", Error code : " + result.getErrorCode().toString());
            return;
        }
        // Only entries whose suffix after the prefix parses as a timestamp are collected, so the
        // live log and temporary files are never candidates.
        List<FileAttr> validLogFiles = new ArrayList<>();
        for (FileAttr file : result.getDirEntries()) {
            String fileName = file.getName();
            try {
                // A null or empty suffix means the name is not an archive of this log type, and
                // the entry is skipped.
                String timeStamp = isValidFileNameFormat(fileName, prefix);
                if (StringUtils.isEmpty(timeStamp)) {
                    continue;
                }
                // See if it is a valid timestamp value
                synchronized (timeFormat) {
                    // The parse only validates the suffix, and its Date value is not used.
                    // Ordering comes from the file creation time below, not from the stamp.
                    timeFormat.parse(timeStamp);
                }
                validLogFiles.add(file);
            } catch (ParseException e) {
                logger.trace("FileName does not have valid format " + fileName);
                continue;
            }
        }

        // With 3 or fewer archives under a limit of 3, nothing is deleted.
        if (validLogFiles.size() <= info.fileCountMax) {
            return;
        }

        // Sorted in ascending order of creation time, so the oldest archives come first.
        // Collections.sort is stable, so archives with equal times keep their readdir order.
        Collections.sort(validLogFiles, new Comparator<FileAttr>() {
            @Override
            public int compare(FileAttr file1, FileAttr file2) {
                long file1CreationTime = file1.getFileCreationTime();
                long file2CreationTime = file2.getFileCreationTime();
                if (file1CreationTime > file2CreationTime) {
                    return 1;
                } else if (file1CreationTime < file2CreationTime) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        logger.debug("Deleting expired " + prefix + " files. The count of the files to delete : "
                + (validLogFiles.size() - info.fileCountMax));
        // list is already sorted in an assending order, so deleting the first x number of files
        // where x = (validLogFiles.size() - info.fileCountMax).
        for (int i = 0; i < validLogFiles.size() - info.fileCountMax; i++) {
            // For example, with 5 archives and a limit of 3, indexes 0 and 1, the two oldest, are
            // deleted.
            FileAttr oldFile = validLogFiles.get(i);
            // deleteFile() throws on the first failure, which leaves the remaining older archives
            // in place.
            deleteFile(oldFile.getPath());
            logger.trace("Deleted the archive file " + oldFile.getPath());
        }
    }

    /**
     * Returns the text after the first occurrence of prefix, or null if the prefix does not
     * appear. For "uuidAssocRecord.log.<stamp>" with the uuid prefix the result is "<stamp>", and
     * for the live "uuidAssocRecord.log" it is null.
     */
    private String isValidFileNameFormat(String fileName, String prefix) {
        int index = fileName.indexOf(prefix);
        if (index == -1) {
            return null;
        }
        return fileName.substring(index + prefix.length());
    }

    /**
     * - Iterate over all the service groups whose synchronous replication is set up - For each such submount that is not a
     * secondary, reads the unfinished synchronous replication workflows. - Creates a list of all these workflows and returns it.
     *
     * @return list of all the unfinished synchronous replication workflows
     */
    public List<Updatable> readUnfinishedSyncReplWorkflows() {
        // Returns null when no sync repl service groups exist. Otherwise it returns a list, which
        // may be empty.
        Collection<ServiceGroup> syncReplServiceGroups = ServiceGroupHelper.getSyncReplServiceGroups();
        if (CollectionUtils.isEmpty(syncReplServiceGroups)) {
            return null;
        }
        List<Updatable> allUnfinishedSyncReplWorkflows = new ArrayList<Updatable>();
        for (ServiceGroup syncReplServiceGroup : syncReplServiceGroups) {
            assert (syncReplServiceGroup instanceof GenericServiceGroup) : " Synchronous Replication Service group is not an instance of GenericServiceGroup";
            // The records come from each submount's in-memory cache through
            // readUnfinishedSyncReplWorkflow(), not from the files.
            String svgSubMount = ((GenericServiceGroup) syncReplServiceGroup).getSyncReplSubmount();
            if (ServiceGroupHelper.isSyncReplSecondary(svgSubMount)) {
                continue; // Skip replication workflow for replication destination.
            }
            List<Updatable> subMountWorkflows = readUnfinishedSyncReplWorkflow(svgSubMount);
            if (!CollectionUtils.isEmpty(subMountWorkflows)) {
                allUnfinishedSyncReplWorkflows.addAll(subMountWorkflows);
            }
        }
        return allUnfinishedSyncReplWorkflows;
    }

    /**
     * Returns null when the submount has no cached records. The returned list is new, but its
     * elements are the same record objects held in the cache.
     */
    public List<Updatable> readUuidAssocRecords(String submount) {

        ReadWriteLock submountLock = getLock(submount, SyncReplFileType.UUID_ASSOC_RECORD);
        submountLock.readLock().lock();
        try {
            Map<String, UuidAssociation.UuidAssocRecord> tuuidToRecMap = syncReplSubmountToUuidMap.get(submount);
            if (MapUtils.isEmpty(tuuidToRecMap)) {
                return null;
            }
            List<Updatable> uuidAssocRecordList = new ArrayList<>();
            for (UuidAssociation.UuidAssocRecord uuidAssocRecord : tuuidToRecMap.values()) {
                uuidAssocRecordList.add(uuidAssocRecord);
            }
            return uuidAssocRecordList;
        } finally {
            submountLock.readLock().unlock();
        }
    }

    /**
     * Reads the uuid log file under the read lock. A failed read gives an empty list, while a file
     * that reads back empty gives null from deserializeUpdatable().
     */
    public List<Updatable> readUuidAssocRecordsFromFile(String submount) {
        ReadWriteLock readLock = getLock(submount, SyncReplFileType.UUID_ASSOC_RECORD);
        try {
            readLock.readLock().lock();
            List<Byte> contents = readBytesFromSyncReplLogFile(submount + File.separator + SYNC_REPL_HIDDEN_FOLDER + File.separator
                    + SYNC_REPL_UUIDASSOC_FILE);
            if (contents != null) {
                return deserializeUpdatable(contents);
            }
            return Collections.emptyList();
        } finally {
            readLock.readLock().unlock();
        }
    }

    /**
     * Returns unfinished workflows currently running in the system from memory.
     *
     * @param syncReplSubmount The synchronous replication submount
     */
    public List<Updatable> readUnfinishedSyncReplWorkflow(String syncReplSubmount) {
        // Served from the cache under the read lock. Returns null when nothing is cached, and
        // otherwise a new list holding the cached workflow objects themselves.
        ReadWriteLock readLock = getLock(syncReplSubmount, SyncReplFileType.WORKFLOW);
        readLock.readLock().lock();
        try {
            Map<String, Workflow> workflowMap = syncReplSubmountToWorkflowMap.get(syncReplSubmount);
            if (MapUtils.isEmpty(workflowMap)) {
                return null;
            }

            List<Updatable> workflowRecordList = new ArrayList<>();
            for (Workflow workflow : workflowMap.values()) {
                workflowRecordList.add(workflow);
            }
            return workflowRecordList;
        } finally {
            readLock.readLock().unlock();
        }
    }

    /**
     * Reads unfinished workflows from serialized file.
     *
     * @param submount The synchronous replication submount
     */
    public List<Updatable> readUnfinishedSyncReplWorkflowFromFile(String submount) {
        // Reads and replays the workflow file, so the result holds only the latest version of each
        // workflow that was not deleted. A failed read or an empty file gives null.
        List<Byte> serializedSyncReplWorkflows = readUnfinishedSyncReplSerializedWorkflow(submount);
        return deserializeUpdatable(serializedSyncReplWorkflows);
    }

    /**
     * Returns the serialized unfinished syncRepl workflows from the log file. If the read fails, it just logs and returns null.
     *
     * @param syncReplSubmount The submount for which the serialized workflows are to be returned.
     * @return List<Byte>
     */
    public List<Byte> readUnfinishedSyncReplSerializedWorkflow(String syncReplSubmount) {
        // The file is read under the workflow read lock for this submount, so it is not read while
        // an append holds the write lock.
        ReadWriteLock readLock = getLock(syncReplSubmount, SyncReplFileType.WORKFLOW);
        try {
            readLock.readLock().lock();
            return readBytesFromSyncReplLogFile(syncReplSubmount + File.separator + SYNC_REPL_HIDDEN_FOLDER + File.separator
                    + SYNC_REPL_WORKFLOW_FILE);
        } finally {
            readLock.readLock().unlock();
        }
    }

    /**
     * Deserializes a list of <code>Bytes</code> into a list of <code>Updatables</code>.
     *
     * @param data List
     * @return List<Updatable>
     */
    public List<Updatable> deserializeUpdatable(List<Byte> data) {
        // Null or empty input returns null rather than an empty list.
        if (CollectionUtils.isEmpty(data)) {
            return null;
        }
        Byte[] bigByteArray = data.toArray(new Byte[data.size()]);
        byte[] byteArray = ArrayUtils.toPrimitive(bigByteArray);
        Map<String, Updatable> updatableMap = new HashMap<String, Updatable>();
        List<String> objectIds = new ArrayList<String>();
        List<Updatable> updatableList = new ArrayList<Updatable>();

        // An in-memory stream, so available() reports exactly the bytes still unread, and
        // readRecord() relies on that to find the end.
        try (ByteArrayInputStream byteStream = new ByteArrayInputStream(byteArray);
             BufferedInputStream in = new BufferedInputStream(byteStream)) {
            ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(DEFAULT_BUF_SIZE);
            InputStream bufIn;
            // Records are applied in file order. Putting ids 1, 2, 1, then a deleted record for id
            // 2, gives the order [1] holding the second version of 1. Re-putting id 1 moves it to
            // the end, giving [2, 1], and the deletion then removes 2.
            while ((bufIn = readRecord(in, buffer)) != null) {
                Updatable updatable;
                try {
                    // A record that fails to deserialize, including one of a type outside
                    // com.pelvemex, is logged and skipped, and the remaining records are still
                    // read.
                    updatable = (Updatable) xstream.fromXML(bufIn);
                } catch (Throwable tx) {
                    logger.error("object deserialization:" + tx.getClass().getSimpleName() + ":" + tx.toString());
                    Log.log(Log.Message.WF_SYNC_REP_DESERIALIZATION_ERROR);
                    continue;
                }
                // A deleted marker removes the id from both the map and the order list.
                if (updatable.getDeleted() == 1) {
                    updatableMap.remove(updatable.getId());
                    objectIds.remove(updatable.getId());
                } else {
                    // Removing the id before adding it again keeps each id once in objectIds, at
                    // the position of its latest record.
                    updatableMap.put(updatable.getId(), updatable);
                    objectIds.remove(updatable.getId());
                    objectIds.add(updatable.getId());
                }
            }
            // The result list is filled only after the whole stream has been read, so an exception
            // while reading leaves it empty.
            for (String id : objectIds) {
                Updatable wf = updatableMap.get(id);
                assert (wf != null);
                updatableList.add(wf);
            }
        } catch (Exception e) {
            // The exception is logged without its details, and the caller gets whatever the list
            // holds at that point.
            logger.error("Error occured while deserializing workflow objects");
        }

        return updatableList;
    }

    /**
     * Returns the next record as a stream, or null when no bytes remain. The returned stream wraps
     * the buffer's backing array, which the next call clears and overwrites, so each record has to
     * be fully consumed before readRecord() is called again.
     */
    private InputStream readRecord(InputStream in, ChannelBuffer buffer) throws IOException {
        // clear() resets the indexes to zero, so the record always starts at index 0 of
        // buffer.array().
        buffer.clear();
        int recordLen = -1;
        int available = in.available();
        // Reads one byte at a time until the separator that ends a non-empty record, or until the
        // input runs out.
        while (available > 0) {
            int b = in.read();
            // A separator seen while the buffer is still empty sets recordLen to 0 and does not
            // stop the loop, so leading separators are skipped.
            if (b == RECORD_SEP) {
                recordLen = buffer.readableBytes();
                if (recordLen > 0) {
                    break;
                }
            }
            // Separators are never copied into the record.
            if (b != RECORD_SEP) {
                buffer.writeByte(b);
            }
            available = in.available();
        }

        // Bytes left at the end with no terminating separator are still returned as a record.
        if (buffer.readableBytes() > 0) {
            // The warning fires only when no separator was seen during this call. For input "cd"
            // with no trailing newline, recordLen stays -1 and the warning is logged. For "\ncd",
            // the leading separator sets recordLen to 0, so no warning is logged.
            if (recordLen == -1) {
                logger.warn("unable to determine record length, possible corruption");
                Log.log(Log.Message.WF_SYNC_REP_DESERIALIZATION_ERROR);
            }
            // The buffer's backing array may be longer than the record, so only readableBytes()
            // bytes are exposed.
            byte[] array = buffer.array();
            return new ByteArrayInputStream(array, 0, buffer.readableBytes());
        }

        return null;
    }

    /**
     * Reads the file and converts the contents to a list of Bytes
     *
     * @param fileName The fully qualified file path to read
     * @return List<Byte>
     */
    private List<Byte> readBytesFromSyncReplLogFile(String fileName) {
        // Null when the read fails or returns an error code. A file longer than MAX_FILE_SIZE_READ
        // is read again whole.
        List<Byte> contents = null;
        // For example, for a file of 3,000,000 bytes, the first read is capped at 1,048,576 bytes.
        // The result reports a size of 3,000,000, so the file is read again with that size.
        try {
            FileOperationsResult readResult = ServiceFactory.getFileOperationsService().read(fileName,
                    MAX_FILE_SIZE_READ);
            if (readResult != null && readResult.getFileSize() > MAX_FILE_SIZE_READ) {
                readResult = ServiceFactory.getFileOperationsService().read(fileName, readResult.getFileSize());
            }
            if (readResult != null && FileOperationsErrorCode.NO_ERROR == readResult.getErrorCode()) {
                contents = readResult.getContents();
            }
        } catch (PelvemexThriftException | TException e) {
            logger.error("Can not read log file : " + fileName, e);
        }
        return contents;
    }

    /**
     * One lock per submount and file type, keyed by their concatenation, for example "/s" +
     * WORKFLOW giving "/sWORKFLOW". The whole lookup is synchronized, so two threads cannot both
     * create a lock for the same key. Locks are never removed from the map.
     */
    private ReadWriteLock getLock(String subMount, SyncReplFileType fileType) {
        String key = subMount + fileType;
        synchronized (submountFileLocks) {
            ReadWriteLock lock = submountFileLocks.get(key);
            if (lock == null) {
                lock = new ReentrantReadWriteLock();
                submountFileLocks.put(key, lock);
            }
            return lock;
        }
    }

    /**
     * Replays the archived log and writes only the current records that are not deleted into the
     * live log. An empty or unreadable archive writes nothing.
     */
    public void copyNonDeletedUpdatablesBeforeGc(String submount, String rolledOverFileName, SyncReplFileType type) throws IOException {

        List<Byte> serializedSyncReplUpdatables = readBytesFromSyncReplLogFile(rolledOverFileName);
        List<Updatable> nonDeletedSyncReplUpdatables = deserializeUpdatable(serializedSyncReplUpdatables);

        if (CollectionUtils.isEmpty(nonDeletedSyncReplUpdatables)) {
            return;
        }

        List<Byte> serializedNonDeletedSyncReplWorkflows = serializeUpdatables(nonDeletedSyncReplUpdatables);

        String fileName = null;
        if (type == SyncReplFileType.WORKFLOW) {
            fileName = SYNC_REPL_WORKFLOW_FILE;
        } else {
            fileName = SYNC_REPL_UUIDASSOC_FILE;
        }

        // The copy goes through writeBytesInSyncReplFile(), so the new live log is checked against
        // the size limit again.
        writeBytesInSyncReplFile(submount, fileName, serializedNonDeletedSyncReplWorkflows, type);
    }

    /**
     * Builds in memory cache for synchronous replication UUID to associations
     */
    public void buildSyncReplUuidCache() {
        // Does nothing, and leaves the cache unchanged, when there are no sync repl service
        // groups.
        Collection<GenericServiceGroup> svgs = getServiceGroupManager().getSyncReplServiceGroups();
        if (CollectionUtils.isNotEmpty(svgs)) {
            // Starts with every submount currently cached. Each configured submount is taken off
            // this list, and whatever remains is dropped from the cache at the end.
            List<String> keyTobeCleared = new ArrayList<>();
            keyTobeCleared.addAll(syncReplSubmountToUuidMap.keySet());
            for (GenericServiceGroup svg : svgs) {
                String submount = svg.getSyncReplSubmount();
                ReadWriteLock submountLock = getLock(submount, SyncReplFileType.UUID_ASSOC_RECORD);
                submountLock.writeLock().lock();
                try {
                    if (svg != null) {
                        // Runs under the write lock. The file read takes the read lock on the same
                        // ReentrantReadWriteLock, which the write-lock holder is allowed to do.
                        List<Updatable> uuids = readUuidAssocRecordsFromFile(submount);
                        if (CollectionUtils.isNotEmpty(uuids)) {
                            Map<String, UuidAssociation.UuidAssocRecord> uuidMap = new HashMap<String, UuidAssociation.UuidAssocRecord>();
                            for (Updatable rec : uuids) {
                                // deserializeUpdatable() has already dropped deleted records, so
                                // this check is a second filter. Entries are keyed by pelvemex
                                // uuid.
                                if (rec == null || rec.getDeleted() != 1) {
                                    uuidMap.put(((UuidAssociation.UuidAssocRecord) rec).getPelvemexUuid(), (UuidAssociation.UuidAssocRecord) rec);
                                    logger.debug("Adding to uuidAssoc to submount " + svg.getSyncReplSubmount() + " cache: " + rec);
                                }
                            }
                            syncReplSubmountToUuidMap.put(svg.getSyncReplSubmount(), uuidMap);
                        }
                        // The submount is kept even when its file yields no records, so an earlier
                        // cache entry for it stays in place. The workflow cache handles this case
                        // differently.
                        keyTobeCleared.remove(submount);
                    }
                } finally {
                    submountLock.writeLock().unlock();
                }

            }
            for (String keyToClear : keyTobeCleared) {
                removeFromUUIDMap(keyToClear);
            }
            logger.debug("Size of the sync repl uuid association cache  is : " + syncReplSubmountToUuidMap.size());
        }
    }

    /**
     * Builds in memory cache for synchronous replication unfinished workflows
     */
    public void buildSyncReplWorkflowCache() {
        // Does nothing when there are no sync repl service groups, so the cache is then left
        // unchanged.
        Collection<GenericServiceGroup> svgs = getServiceGroupManager().getSyncReplServiceGroups();
        if (CollectionUtils.isNotEmpty(svgs)) {
            List<String> keyTobeCleared = new ArrayList<>();
            keyTobeCleared.addAll(syncReplSubmountToWorkflowMap.keySet());
            for (GenericServiceGroup svg : svgs) {
                if (svg != null) {
                    String submount = svg.getSyncReplSubmount();
                    ReadWriteLock submountLock = getLock(submount, SyncReplFileType.WORKFLOW);
                    submountLock.writeLock().lock();
                    try {
                        // Reads the file under the write lock. The nested read lock is allowed
                        // because this thread already holds the write lock.
                        List<Updatable> workflows = readUnfinishedSyncReplWorkflowFromFile(submount);
                        if (CollectionUtils.isNotEmpty(workflows)) {
                            Map<String, Workflow> workflowMap = new HashMap<String, Workflow>();
                            for (Updatable rec : workflows) {
                                if (rec == null || rec.getDeleted() != 1) {
                                    workflowMap.put(rec.getId(), (Workflow) rec);
                                }
                            }
                            syncReplSubmountToWorkflowMap.put(submount, workflowMap);
                            // Only submounts whose file yields records are kept. A configured
                            // submount with an empty or unreadable workflow file loses its cache
                            // entry in the clean-up below.
                            keyTobeCleared.remove(submount);
                        }
                    } finally {
                        submountLock.writeLock().unlock();
                    }
                }
            }
            for (String keyToClear : keyTobeCleared) {
                removeFromWorkflowMap(keyToClear);
            }
            logger.debug("Size of sync repl workflow cache is " + syncReplSubmountToWorkflowMap.size());
        }
    }

    /**
     * Matches by pelvemex uuid only; other fields of rec are not compared.
     */
    public boolean existsInSubmountMap(UuidAssociation.UuidAssocRecord rec, String submount) {
        // Returns false for an empty submount or a submount with no cached records.
        if (StringUtils.isEmpty(submount)) {
            return false;
        }
        ReadWriteLock submountLock = getLock(submount, SyncReplFileType.UUID_ASSOC_RECORD);
        submountLock.readLock().lock();
        try {
            Map<String, UuidAssociation.UuidAssocRecord> tuuidToRecMap = syncReplSubmountToUuidMap.get(submount);
            if (MapUtils.isEmpty(tuuidToRecMap)) {

                return false;
            }
            UuidAssociation.UuidAssocRecord r = tuuidToRecMap.get(rec.getPelvemexUuid());

            return r != null;
        } finally {
            submountLock.readLock().unlock();
        }
    }

    /**
     * Returns the cache's own inner map, not a copy. The read lock covers only the lookup, not the
     * caller's later use of the map.
     */
    @VisibleForTesting
    public Map<String, UuidAssociation.UuidAssocRecord> getSubmountUuidMapForSubmount(String submount) {
        ReadWriteLock submountLock = getLock(submount, SyncReplFileType.UUID_ASSOC_RECORD);
        submountLock.readLock().lock();
        try {
            return syncReplSubmountToUuidMap.get(submount);
        } finally {
            submountLock.readLock().unlock();
        }
    }

    /**
     * Cleanup synchronous replication workflow and UUID cache.
     *
     * @param submount The synchronous replication submount that is being removed
     */
    public void removeSubmountForSyncRepl(String submount) {
        // Only the cache entries are dropped. The log files and the entries in submountFileLocks
        // stay.
        removeFromWorkflowMap(submount);
        removeFromUUIDMap(submount);
    }

    private void removeFromUUIDMap(String submount) {
        ReadWriteLock writeUUIDLock = getLock(submount, SyncReplFileType.UUID_ASSOC_RECORD);
        writeUUIDLock.writeLock().lock();
        try {
            syncReplSubmountToUuidMap.remove(submount);
        } finally {
            writeUUIDLock.writeLock().unlock();
        }
    }

    private void removeFromWorkflowMap(String submount) {
        ReadWriteLock writeWorkflowLock = getLock(submount, SyncReplFileType.WORKFLOW);
        writeWorkflowLock.writeLock().lock();
        try {
            syncReplSubmountToWorkflowMap.remove(submount);
        } finally {
            writeWorkflowLock.writeLock().unlock();
        }
    }

    /**
     * Adds a uuidAssocRec to the submount's cache, or removes it if it is marked deleted.
     *
     * @param submount
     * @param rec
     */
    public void updateToSyncReplUuidMap(String submount, UuidAssociation.UuidAssocRecord rec) {
        // Updates are ignored when the submount has no sync repl state, so unconfigured submounts
        // never gain a cache entry. Entries are keyed by pelvemex uuid.
        SyncReplConfigState s = getServiceGroupManager().getSyncReplStateForSubmount(submount);
        // A null state means the submount is not configured for sync repl, and nothing is cached.
        if (s != null) {
            ReadWriteLock submountLock = getLock(submount, SyncReplFileType.UUID_ASSOC_RECORD);
            submountLock.writeLock().lock();
            try {
                if (StringUtils.isNotBlank(submount)) {
                    Map<String, UuidAssociation.UuidAssocRecord> tuuidToRecMap = syncReplSubmountToUuidMap.get(submount);
                    if (tuuidToRecMap == null) {
                        tuuidToRecMap = new HashMap<String, UuidAssociation.UuidAssocRecord>();
                        syncReplSubmountToUuidMap.put(submount, tuuidToRecMap);
                    }
                    // A record not marked deleted is stored under its pelvemex uuid, replacing any
                    // earlier record with that uuid. A deleted record removes the entry for its
                    // uuid.
                    if (rec == null || rec.getDeleted() != 1) {
                        tuuidToRecMap.put(rec.getPelvemexUuid(), rec);
                        logger.debug("Adding uuidAssoc to submount: " + submount + " cache: " + rec);
                    } else {
                        tuuidToRecMap.remove(rec.getPelvemexUuid());
                        logger.debug("Removing uuidAssoc to submount: " + submount + " cache: " + rec);
                    }
                }
            } finally {
                submountLock.writeLock().unlock();
            }

        }
    }

    /**
     * Adds a workflow to the submount's cache, or removes it if it is marked deleted.
     *
     * @param submount
     * @param rec
     */
    public void updateToSyncReplWorkflowMap(String submount, Workflow rec) {
        // Gated on the submount's sync repl state in the same way as the uuid cache. The inner map
        // is created when first needed and is keyed by workflow id.
        SyncReplConfigState s = getServiceGroupManager().getSyncReplStateForSubmount(submount);
        if (s != null) {
            ReadWriteLock writeLockLock = getLock(submount, SyncReplFileType.WORKFLOW);
            try {
                writeLockLock.writeLock().lock();
                if (StringUtils.isNotBlank(submount)) {
                    Map<String, Workflow> workflowMap = syncReplSubmountToWorkflowMap.get(submount);
                    if (workflowMap == null) {
                        workflowMap = new HashMap<String, Workflow>();
                        syncReplSubmountToWorkflowMap.put(submount, workflowMap);
                    }
                    // A workflow marked deleted is removed from the cache, and any other workflow
                    // is stored under its id, replacing an earlier version.
                    if (rec != null && rec.getDeleted() == 1) {
                        workflowMap.remove(rec.getId());
                        logger.debug("Removing workflow from submount: " + submount + " cache: " + rec);
                    } else {

                        workflowMap.put(rec.getId(), rec);
                        logger.debug("Adding workflow to submount: " + submount + " cache: " + rec);
                    }
                }
            } finally {
                writeLockLock.writeLock().unlock();
            }
        }
    }

    /**
     * Every service group lookup made for the caches goes through this method.
     */
    public ServiceGroupManagerImpl getServiceGroupManager() {
        return ServiceGroupManagerImpl.getInstance();
    }

    /**
     * XStream that skips members declared in Object.
     */
    private static class SyncReplXstream extends XStream {

        /**
         * A subclass of XStream with the default driver.
         */
        public SyncReplXstream() {
            super();
        }

        /**
         * The constructor used by this class, with the JSON driver.
         */
        public SyncReplXstream(HierarchicalStreamDriver driver) {
            super(driver);
        }

        @Override
        protected MapperWrapper wrapMapper(MapperWrapper next) {
            // Wraps the default mapper so that field filtering happens before XStream serializes
            // any field.
            return new MapperWrapper(next) {
                @Override
                public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                    // Fields declared in Object are never written. Every other field follows the
                    // default mapper's decision.
                    return (definedIn == Object.class) ? false : super.shouldSerializeMember(definedIn, fieldName);
                }
            };
        }
    }

    /**
     * Used by writeInWorkFlowLogForSyncReplServiceGroup() to map a workflow's first target VM to
     * its sync repl service group.
     */
    public ServiceGroup getSyncReplSvgForVm(String vmId) {
        return ServiceGroupHelper.getSyncReplSvgForVm(vmId);
    }
}
