/*
 * Writes synchronous replication state for each submount into a new SyncReplLog directory under
 * the given UI directory. generateSyncReplLogReport fetches the sync-repl service groups and
 * creates SyncReplLog. For each group it then creates a subdirectory named by the group's submount
 * and fills workflow.log and uuidAssocRecord.log with bytes serialized by the shared
 * SyncReplPersistanceService. A failed file is logged and the loop carries on, and the last
 * IOException seen is rethrown after every group has been visited. Creating a directory fails when
 * it already exists, so a second run against the same UI directory writes nothing.
 */
package com.pelvemex.tps;

import com.google.common.primitives.Bytes;
import com.pelvemex.persist.Updatable;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.persist.SyncReplPersistanceService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class SyncReplReportGenerator {
    private static final Logger logger = Logger.getLogger("tps");

    public static final String SYNC_REPL_LOG_DIR_NAME = "SyncReplLog";
    public static final String SYNC_REPL_SVGS_JSON_FILENAME = SYNC_REPL_LOG_DIR_NAME + ".json";

    /**
     * Parent directory for SyncReplLog; if it is null, createDirectory returns null and generation
     * stops before any file is written.
     */
    private final File uiDirectory;

    public SyncReplReportGenerator(
            File directory
    ) {
        this.uiDirectory = directory;
    }


    public void generateSyncReplLogReport() throws IOException {

        Collection<ServiceGroup> syncReplServiceGroups = ServiceGroupHelper.getSyncReplServiceGroups();

        // With no groups, not even the SyncReplLog directory is created.
        if (CollectionUtils.isEmpty(syncReplServiceGroups)) {
            return;
        }

        // createDirectory returns null for a null parent, an existing directory or a failed mkdir,
        // and each of these ends generation here with only a debug message.
        File syncReplLogDir = createDirectory(uiDirectory, SYNC_REPL_LOG_DIR_NAME);
        if (syncReplLogDir == null) {
            logger.debug("Not able create to sync repl log directory " + uiDirectory + File
                    .separator + SYNC_REPL_LOG_DIR_NAME);
            return;
        }

        // While generating support bundle we want to log any IOException happened while
        // creating any of the two log files required and throw if any exception among them.
        IOException currentEx = null;

        for (ServiceGroup syncReplServiceGroup : syncReplServiceGroups) {
            // The assertion runs only when assertions are enabled; without them, a group of
            // another type fails at the cast below with a ClassCastException that is not caught
            // here.
            assert syncReplServiceGroup instanceof GenericServiceGroup : " Synchronous " + "" +
                    "Replication Service group is " + "not an instance of GenericServiceGroup";

            String svgSubMount = ((GenericServiceGroup) syncReplServiceGroup)
                    .getSyncReplSubmount();

            // A null or empty submount, or a subdirectory that already exists, skips this group;
            // for example, if two groups share a submount, files are written only for the first.
            File syncReplSubmountDir = createDirectory(syncReplLogDir, svgSubMount);

            if (syncReplSubmountDir == null) {
                logger.debug("Not able create to sync repl log directory " + syncReplLogDir +
                        File.separator + svgSubMount);
                continue;
            }

            //WorkFlow File
            try {
                createSyncReplWorkflowLogFile(syncReplSubmountDir, svgSubMount);
            } catch (IOException ex) {
                logger.error("Error while creating workflow log file during support bundle " +
                        "generation for the submount : " + svgSubMount, ex);
                // Later failures overwrite this, so only the most recent IOException reaches the
                // caller and earlier ones are only logged.
                currentEx = ex;
            }

            //UuidAssoc File
            try {
                createSyncReplUuidAssocLogFile(syncReplSubmountDir, svgSubMount);
            } catch (IOException ex) {
                logger.error("Error while creating uuid association log file during support " +
                        "bundle generation for the submount : " + svgSubMount, ex);
                currentEx = ex;
            }

        }

        // Thrown only after every group has been processed, so one failing submount does not stop
        // the others.
        if (currentEx != null) {
            throw currentEx;
        }
    }

    private void createSyncReplWorkflowLogFile(
            File syncReplSubmountDir,
            String svgSubMount) throws IOException {

        File syncReplSubmountWorkflowLogFile = new File(syncReplSubmountDir, "workflow.log");

        // The file is created before the query, so an empty workflow cache leaves an empty
        // workflow.log rather than no file.
        syncReplSubmountWorkflowLogFile.createNewFile();

        BufferedOutputStream wfOut = null;

        try {
            wfOut = new BufferedOutputStream(new FileOutputStream(syncReplSubmountWorkflowLogFile
                    .getAbsolutePath()));

            List<Updatable> subMountWorkflows =
                    getSyncReplPersistanceService().readUnfinishedSyncReplWorkflow(svgSubMount);

            if (CollectionUtils.isEmpty(subMountWorkflows)) {
                logger.debug("Sync repl workflow cache for the submount " + svgSubMount +
                        " is empty.");
                return;
            }

            // Serialization yields boxed bytes; Bytes.toArray unboxes them into one array, which
            // is written in a single call.
            List<Byte> serializedSyncReplWorkflows = getSyncReplPersistanceService()
                    .serializeUpdatables(subMountWorkflows);
            wfOut.write(Bytes.toArray(serializedSyncReplWorkflows));

            logger.debug("Successfully created workflow log file with " + subMountWorkflows
                            .size() + " workflows for the submount : "
                    + svgSubMount);
        } finally {
            // Closing flushes the buffered bytes to disk; the null check covers a FileOutputStream
            // that failed to open.
            if (wfOut != null) {
                wfOut.close();
            }
        }
    }

    private void createSyncReplUuidAssocLogFile(
            File syncReplSubmountDir,
            String svgSubMount) throws IOException {

        File syncReplSubmountUuidAssocLogFile =
                new File(syncReplSubmountDir, "uuidAssocRecord.log");

        // As with the workflow file, the file is created up front, so an empty record list still
        // leaves an empty uuidAssocRecord.log.
        syncReplSubmountUuidAssocLogFile.createNewFile();

        BufferedOutputStream uuidAssocOut = null;

        try {
            uuidAssocOut =
                    new BufferedOutputStream(new FileOutputStream
                            (syncReplSubmountUuidAssocLogFile
                                    .getAbsolutePath()));


            List<Updatable> subMountUuidAssocRecords =
                    getSyncReplPersistanceService().readUuidAssocRecords(svgSubMount);

            if (CollectionUtils.isEmpty(subMountUuidAssocRecords)) {
                logger.debug("Sync repl uuid association cache for the submount " + svgSubMount +
                        " is empty.");
                return;
            }

            List<Byte> serializedSubMountUuidAssocRecords = getSyncReplPersistanceService()
                    .serializeUpdatables
                            (subMountUuidAssocRecords);

            uuidAssocOut.write(Bytes.toArray(serializedSubMountUuidAssocRecords));

            logger.debug("Successfully created uuid association log file with " +
                    subMountUuidAssocRecords
                            .size() + " records for the submount : "
                    + svgSubMount);
        } finally {
            if (uuidAssocOut != null) {
                uuidAssocOut.close();
            }
        }
    }

    private File createDirectory(
            File parentDir,
            String dirName) {

        if (parentDir == null || StringUtils.isEmpty(dirName)) {
            return null;
        }

        File newDir = new File(parentDir, dirName);

        // An existing directory counts as failure, so output never lands in a directory left over
        // from an earlier run.
        if (newDir.exists()) {
            return null;
        }

        // mkdir creates only the last path element, so a missing parent also yields null.
        if (newDir.mkdir()) {
            return newDir;
        }

        return null;
    }

    /**
     * Each call looks up the singleton again; each of the two file writers calls this twice.
     */
    public SyncReplPersistanceService getSyncReplPersistanceService() {
        return SyncReplPersistanceService.getInstance();
    }
}
