/*
 * Stores VmInfo records as UTF-16 JSON files, one file per key, under a per-namespace directory on
 * the file service reached through WorkflowHelper. Writers stage content under ".tmp1" names and
 * then rename it into place, either file by file or by swapping in a whole staged directory, and
 * readers such as getValues skip ".tmp1"/".tmp2" entries so they see only renamed files. Deletions
 * likewise move files into a ".tmp1" sibling directory that is then removed, and cleanNamespace
 * clears staging leftovers. All public operations go through the wrappers at the bottom, which
 * turn transport exceptions and non-success error codes into FileOperationException; rmDirOrFile
 * is the exception and only logs.
 */
package com.pelvemex.vm.generic.info;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.oms.exception.FileOperationException;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class FileBasedKeyValueStore {
    private static final Logger logger = Logger.getLogger("generic");
    /**
     * Gson type token for VmInfo, shared by putValues for serialization and getValues for parsing
     * so both sides use the same type.
     */
    private static Type VmInfoType = new TypeToken<VmInfo>() {
    }.getType();

    /**
     * Monitor used only by createNamespace, so concurrent creations in this process run one at a
     * time; no other method takes it.
     */
    private static Object globalLock = new Object();

    /**
     * Logs at info level with the full backtrace. The read methods call it before rethrowing, and
     * putValues, cleanNamespace and deleteNamespace use it for failures they swallow.
     */
    public static void logException(Throwable t) {
        logger.info(String.format("FileBasedKeyValueStore exception: %s %s", t.toString(), Log.backtrace(t)));
    }

    /**
     * Carries the service error code in causeObj so a caller can react to a particular code.
     * readFileNamesFromDir throws it only for a non-success code, while transport failures arrive
     * as plain FileOperationException.
     */
    private static class FSException extends FileOperationException {
        private Object causeObj;

        public FSException(String m, Object o) {
            super(m);
            causeObj = o;
        }

        public Object getCauseObj() {
            return causeObj;
        }

        public void setCauseObj(Object obj) {
            causeObj = obj;
        }
    }

    /**
     * Each namespace maps to a subdirectory of the fixed root, and staging siblings append ".tmp1"
     * or ".tmp2" to this name; for example, namespace "ns" gives ".pelvemex/generic-interface/ns"
     * and ".pelvemex/generic-interface/ns.tmp1".
     */
    public static String getDirNameFromNamespace(String namespace) {
        return ".pelvemex/generic-interface/" + namespace;
    }

    /**
     * Writes values.get(i) under keys.get(i) for each index, so values needs at least as many
     * entries as keys. With replaceAll, a staged directory holding exactly these keys replaces the
     * namespace content; otherwise only the listed keys' files change. Returns true on success, or
     * false after any exception once the recorded staging paths are removed.
     */
    public static boolean putValues(String namespace, List<String> keys, List<VmInfo> values, boolean replaceAll)
            throws FileOperationException {
        PhaseTimer t = new PhaseTimer(logger, "putValues");
        List<String> renameSrcs = new ArrayList<String>();
        List<String> renameDsts = new ArrayList<String>();
        String relPath = ".pelvemex/generic-interface";
        Gson gson = new Gson();
        try {
            t.nextPhase("mkDir");
            relPath = getDirNameFromNamespace(namespace);
            // The namespace directory is created in both modes, and mkDir accepts ERROR_EXIST, so
            // an existing one is fine. A failure here happens before any staging path is recorded,
            // so cleanup has nothing to remove.
            mkDir(relPath);

            // Staging layout for replaceAll: renameSrcs[0] is the "ns.tmp1" directory that
            // receives the files, renameSrcs[1] is "ns.tmp2" passed as the rename's temp, and
            // renameDsts[0] is the namespace directory. The rename step below reads them by these
            // indices.
            if (replaceAll) {
                String dst = relPath;
                renameDsts.add(dst);
                String temp2Folder = relPath + ".tmp2";
                relPath = relPath + ".tmp1";
                renameSrcs.add(relPath);
                renameSrcs.add(temp2Folder);
            }
            // Under replaceAll this creates the "ns.tmp1" staging directory; otherwise relPath is
            // still the namespace directory and this call just finds it existing.
            mkDir(relPath);
            relPath = relPath + "/";

            CrashpointManagerImpl.getInstance().debugPoint(
                    "com.pelvemex.vm.generic.info.FileBasedKeyValueStore.putValues.before.writeFile");
            t.nextPhase("writeFile");
            long time1 = System.currentTimeMillis();
            for (int i = 0; i < keys.size(); i++) {
                // For example, namespace "ns" and key "vm1" give
                // ".pelvemex/generic-interface/ns/vm1.json", written first as
                // ".../ns/vm1.json.tmp1". With replaceAll the file is written directly as
                // ".pelvemex/generic-interface/ns.tmp1/vm1.json".
                String origFname = relPath + keys.get(i) + ".json";
                // If not replaceall, we will write to file and then rename
                // the file.
                String writeFname = origFname;
                if (!replaceAll) {
                    String tmpFname = origFname + ".tmp1";
                    renameDsts.add(origFname);
                    renameSrcs.add(tmpFname);
                    writeFname = tmpFname;
                }
                // A failure partway through the loop leaves the files already staged, and the
                // catch block deletes them through renameSrcs.
                String s = gson.toJson(values.get(i), VmInfoType);
                writeFile(writeFname, s);
            }
            long time2 = System.currentTimeMillis();
            logger.debug("PutValues: Writing files took " + (time2 - time1) + " for " + keys.size());

            CrashpointManagerImpl.getInstance().debugPoint(
                    "com.pelvemex.vm.generic.info.FileBasedKeyValueStore.putValues.before.renameDirFile");
            t.nextPhase("renameDirFile");
            time1 = System.currentTimeMillis();
            // Only the rename makes new data visible. Before it, getValues either sees the old
            // files or skips the ".tmp1" names, and the staging directory is outside the namespace
            // directory.
            if (replaceAll) {
                renameDir(renameSrcs.get(0), renameDsts.get(0), renameSrcs.get(1));
                time2 = System.currentTimeMillis();
                logger.debug("PutValues: Rename directory took " + (time2 - time1) + " with " + keys.size()
                        + " objects");
            } else {
                // All per-file renames go to the service in one renameFiles call, turning each
                // "key.json.tmp1" into "key.json".
                renameFiles(renameSrcs, renameDsts);
                time2 = System.currentTimeMillis();
                logger.debug("PutValues: Rename files took " + (time2 - time1) + " for  " + keys.size() + " objects");
            }

            return true;
        } catch (Exception ex) {
            t.nextPhase("cleanup");
            logException(ex);
            // cleanup: remove the temporary files or folders that were written
            for (String fname : renameSrcs) {
                // rmDirOrFile never throws, so one failed removal does not stop the rest; under
                // replaceAll this removes both staging directories.
                rmDirOrFile(fname);
            }
            return false;
        } finally {
            t.done();
        }
    }

    /**
     * Lists the namespace directory, reads each listed file and parses it as VmInfo, keeping the
     * order readFileNamesFromDir returns. Empty files are deleted and skipped, and files that
     * parse to null are logged and skipped. A missing namespace directory surfaces as the
     * exception from readFileNamesFromDir.
     */
    public static List<VmInfo> getValues(String namespace) throws FileOperationException {
        PhaseTimer t = new PhaseTimer(logger, "getValues");
        List<VmInfo> vminfos = new ArrayList<VmInfo>();
        Gson gson = new Gson();
        try {
            t.nextPhase("readFileFromDir");
            String dname = getDirNameFromNamespace(namespace);
            List<String> fnames = readFileNamesFromDir(dname);
            for (String fname : fnames) {
                // Staging files from putValues are skipped so data not yet renamed into place is
                // not returned.
                if (fname.endsWith(".tmp1") || fname.endsWith(".tmp2")) {
                    continue;
                }
                String s = readFile(fname);
                if (s == null || s.isEmpty()) {
                    // An empty file carries no record, so it is deleted here; a failed delete is
                    // only logged by rmDirOrFile.
                    rmDirOrFile(fname);
                    logException(new Exception("Read null or empty string from " + fname));
                    continue;
                }
                // Malformed JSON makes Gson throw its runtime JsonSyntaxException, which the catch
                // below does not handle, so it propagates to the caller.
                VmInfo vminfo = gson.fromJson(s, VmInfoType);
                if (vminfo == null) {
                    logException(new Exception("Json conversion is empty for content from " + fname));
                    continue;
                }
                vminfos.add(vminfo);
            }
            return vminfos;
        } catch (FileOperationException ex) {
            logException(ex);
            throw ex;
        } finally {
            t.done();
        }
    }

    /**
     * Same scan as getValues, including the removal of empty files, but returns each file's
     * decoded text without parsing it.
     */
    public static List<String> getRawFileContents(String namespace) throws FileOperationException {
        List<String> fileContents = new ArrayList<String>();
        try {
            String dname = getDirNameFromNamespace(namespace);
            List<String> fnames = readFileNamesFromDir(dname);
            for (String fname : fnames) {
                if (fname.endsWith(".tmp1") || fname.endsWith(".tmp2")) {
                    continue;
                }
                String s = readFile(fname);
                if (s == null || s.isEmpty()) {
                    rmDirOrFile(fname);
                    logException(new Exception("Read null or empty string from " + fname));
                    continue;
                }
                fileContents.add(s);
            }
            return fileContents;
        } catch (FileOperationException ex) {
            logException(ex);
            throw ex;
        }
    }

    /**
     * Returns the raw listing, so unlike getValues it includes any ".tmp1" or ".tmp2" files still
     * present.
     */
    public static List<String> getFilenamesFromNamespace(String namespace) throws FileOperationException {
        try {
            String dname = getDirNameFromNamespace(namespace);
            return readFileNamesFromDir(dname);
        } catch (FileOperationException ex) {
            logException(ex);
            throw ex;
        }
    }

    /**
     * Ids whose ".json" file is not in the listing are ignored. When the namespace directory is
     * absent, succeedOnNamespaceAbsent set to true makes this a no-op, and false rethrows the
     * listing error.
     */
    public static void deleteKeys(String namespace, Set<String> ids, boolean succeedOnNamespaceAbsent)
            throws FileOperationException {
        // Keys are deleted by first renaming their files into a temp folder,
        // which makes them disappear from the namespace; the temp folder is
        // removed afterwards.
        List<String> renameSrcs = new ArrayList<String>();
        List<String> renameDsts = new ArrayList<String>();

        String origFolder = getDirNameFromNamespace(namespace);
        String tempFolder = origFolder + ".tmp1";

        PhaseTimer t = new PhaseTimer(logger, "deleteKeys");
        try {
            t.nextPhase("readFileFromDir");
            List<String> presentFiles = null;
            try {
                presentFiles = readFileNamesFromDir(origFolder);
            } catch (FSException e1) {
                // The cast holds because readFileNamesFromDir stores the readdir error code as the
                // cause object.
                FileOperationsErrorCode err = (FileOperationsErrorCode) e1.getCauseObj();
                if (err == FileOperationsErrorCode.ERROR_NOENT && succeedOnNamespaceAbsent) {
                    // Returning still runs the finally block, which tries to remove the temp
                    // folder even though it was not created here; rmDirOrFile only logs that
                    // failure.
                    return;
                }
                throw e1;
            }

            CrashpointManagerImpl.getInstance().debugPoint(
                    "com.pelvemex.vm.generic.info.FileBasedKeyValueStore.deleteKeys.before.rename");
            t.nextPhase("rename");
            for (String id : ids) {
                // For namespace "ns" and id "vm1" this moves
                // ".pelvemex/generic-interface/ns/vm1.json" to
                // ".pelvemex/generic-interface/ns.tmp1/vm1.tmp1". The membership test needs the
                // listing to report full paths in this same form.
                String origFname = origFolder + "/" + id + ".json";
                String tmpFname = tempFolder + "/" + id + ".tmp1";
                if (!presentFiles.contains(origFname)) {
                    continue;
                }
                renameSrcs.add(origFname);
                renameDsts.add(tmpFname);
            }
            // The temp folder must exist before the batch rename moves files into it. With no
            // matching ids, renameFiles returns at once on its two empty lists.
            mkDir(tempFolder);
            renameFiles(renameSrcs, renameDsts);
        } catch (FileOperationException ex) {
            throw ex;
        } finally {
            t.nextPhase("cleanup");
            // Runs on success, on failure and on the early return alike, discarding the moved
            // files together with the folder.
            rmDirOrFile(tempFolder);
            t.done();
        }
    }

    /**
     * Removes staging leftovers for a namespace: the ".tmp1" and ".tmp2" sibling directories and
     * any such files inside the namespace directory, while finished ".json" files stay. Errors,
     * including a missing namespace directory, are logged and not thrown.
     */
    public static void cleanNamespace(String namespace) {
        PhaseTimer t = new PhaseTimer(logger, "cleanNamespace");
        try {
            String dname = getDirNameFromNamespace(namespace);
            rmDirOrFile(dname + ".tmp1");
            rmDirOrFile(dname + ".tmp2");
            t.nextPhase("readFileNamesFromDir");
            List<String> fnames = readFileNamesFromDir(dname);
            t.nextPhase("renameDirOrFile");
            for (String fname : fnames) {
                // Only leftover temporary files are removed.
                if (!(fname.endsWith(".tmp1") || fname.endsWith(".tmp2"))) {
                    continue;
                }
                rmDirOrFile(fname);
            }
        } catch (Exception ex) {
            logException(ex);
        } finally {
            t.done();
        }
        return;
    }

    /**
     * Deletes the whole namespace directory by renaming it to its ".tmp1" sibling and then
     * removing that; failures are logged and not thrown.
     */
    public static void deleteNamespace(String namespace) {

        // first find out if the namespace folder exists
        String origFolder = getDirNameFromNamespace(namespace);
        String temp1Folder = origFolder + ".tmp1";
        String temp2Folder = origFolder + ".tmp2";
        PhaseTimer t = new PhaseTimer(logger, "deleteNamespace");
        t.nextPhase("readFileNamesFromDir");
        boolean origFolderExists = true;
        try {
            // Used only as an existence probe: any exception, whatever the error code, is taken to
            // mean the folder is absent, and then nothing is deleted.
            readFileNamesFromDir(origFolder);
        } catch (Exception ex) {
            origFolderExists = false;
        }
        t.nextPhase("renameDir");
        try {
            if (origFolderExists) {
                // The rename target is created first, as putValues also creates the destination
                // before calling renameDir.
                mkDir(temp1Folder);
                // Move the namespace folder to temp1, which is removed below
                renameDir(origFolder, temp1Folder, temp2Folder);
            }
        } catch (Exception ex) {
            logException(ex);
            return;
        } finally {
            if (origFolderExists) {
                // temp1 is removed even after a rename failure, while renameDir itself removes
                // temp2 on success.
                rmDirOrFile(temp1Folder);
            }
            t.done();
        }
    }

    /**
     * Creates the root first and then the namespace directory. Because mkDir tolerates
     * ERROR_EXIST, repeat calls succeed.
     */
    public static void createNamespace(String namespace) throws FileOperationException {
        // synchronize this function.
        synchronized (globalLock) {
            mkDir(".pelvemex/generic-interface");
            String dir = ".pelvemex/generic-interface/" + namespace;
            mkDir(dir);
        }
    }

    /**
     * Treats ERROR_EXIST as success, so callers may create the same directory repeatedly. Any
     * other code, and any TException or PelvemexThriftException, becomes a FileOperationException.
     */
    public static void mkDir(String dname) throws FileOperationException {
        FileOperationsCreateResult mkdirResult = null;
        try {
            mkdirResult = WorkflowHelper.getFileOperationService().mkdir(dname);
        } catch (TException e1) {
            throw new FileOperationException("mkDir failed for " + dname + e1.getMessage());
        } catch (PelvemexThriftException e2) {
            throw new FileOperationException("mkDir failed for " + dname + e2.getMessage());
        }
        if ((mkdirResult.errorCode != FileOperationsErrorCode.NO_ERROR)
                && (mkdirResult.errorCode != FileOperationsErrorCode.ERROR_EXIST)) {
            throw new FileOperationException("mkDir failed for " + dname + " with ErrorCode="
                    + mkdirResult.errorCode);
        }
    }

    /**
     * Returns the path field of each entry kept by the file-type filter. Callers pass these
     * results straight to readFile or rmDirOrFile and compare them with paths they build. A
     * non-success code throws FSException carrying that code, and a null entry list yields an
     * empty list.
     */
    public static List<String> readFileNamesFromDir(String dname) throws FileOperationException {
        FileOperationsReaddirResult readDirResult = null;
        try {
            readDirResult = WorkflowHelper.getFileOperationService().readdir(dname);
        } catch (TException e1) {
            throw new FileOperationException("readFileNamesFromDir failed with error " + e1.getMessage());
        } catch (PelvemexThriftException e2) {
            throw new FileOperationException("readFileNamesFromDir failed with error " + e2.getMessage());
        }
        if (readDirResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
            throw new FSException("readFileNamesFromDir failed for " + dname + " with ErrorCode="
                    + readDirResult.errorCode, readDirResult.errorCode);
        }
        List<String> ret = new ArrayList<String>();
        if (readDirResult.dirEntries == null) {
            return ret;
        }
        for (FileAttr fa : readDirResult.dirEntries) {
            // only regular files
            if (fa.fileType != 32768) {
                continue;
            }
            ret.add(fa.path);
        }
        return ret;
    }

    public static String readFile(String fname) throws FileOperationException {
        FileOperationsResult readResult = null;
        try {
            // Reads up to 5L * 1024 * 1024 = 5,242,880 bytes. At two bytes per UTF-16 code unit
            // that is 2,621,440 units, including the one unit taken by the byte-order mark.
            readResult = WorkflowHelper.getFileOperationService().read(fname, 5L * 1024 * 1024);
        } catch (TException e1) {
            throw new FileOperationException("readFromFile failed with error " + e1.getMessage());
        } catch (PelvemexThriftException e2) {
            throw new FileOperationException("readFromFile failed with error " + e2.getMessage());
        }
        if (readResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
            throw new FileOperationException("readFromFile failed for " + fname + " with ErrorCode="
                    + readResult.errorCode);
        }
        // Decoded as UTF-16 to match writeFile, whose bytes start with the byte-order mark Java
        // writes. An empty byte array yields "", which the callers treat as a file to delete.
        return new String(SnapshotUtils.toByteArray(readResult.contents), Charset.forName("UTF-16"));
    }

    /**
     * Creates the file, accepting ERROR_EXIST so an existing name can be written again, then
     * writes the whole string in one call.
     */
    public static void writeFile(String fname, String s) throws FileOperationException {
        FileOperationsCreateResult createResult = null;
        try {
            createResult = WorkflowHelper.getFileOperationService().create(fname);
        } catch (TException e1) {
            throw new FileOperationException("writeToFile create failed for " + fname + " with error "
                    + e1.getMessage());
        } catch (PelvemexThriftException e2) {
            throw new FileOperationException("writeToFile create failed for " + fname + " with error "
                    + e2.getMessage());
        }
        if ((createResult.errorCode != FileOperationsErrorCode.NO_ERROR)
                && (createResult.errorCode != FileOperationsErrorCode.ERROR_EXIST)) {
            throw new FileOperationException("writeToFile create failed for " + fname + " with ErrorCode="
                    + createResult.errorCode);
        }

        List<Byte> contents;
        FileOperationsResult writeResult;
        try {
            // Java's UTF-16 encoder prepends a big-endian byte-order mark, so "{}" becomes 6
            // bytes: 2 for the mark and 2 for each character. The bytes are boxed because the
            // service takes a List<Byte>.
            contents = Arrays.asList(ArrayUtils.toObject(s.getBytes("UTF-16")));
            writeResult = null;
        } catch (UnsupportedEncodingException e) {
            throw new FileOperationException("writeToFile failed with error " + e.getMessage());
        }

        try {
            writeResult = WorkflowHelper.getFileOperationService().write(fname, contents);
        } catch (TException e1) {
            throw new FileOperationException("writeToFile write failed for " + fname + " with error "
                    + e1.getMessage());
        } catch (PelvemexThriftException e2) {
            throw new FileOperationException("writeToFile write failed for " + fname + " with error "
                    + e2.getMessage());
        }
        if (writeResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
            throw new FileOperationException("writeToFile write failed for " + fname + " with ErrorCode="
                    + writeResult.errorCode);
        }
    }

    /**
     * Submits all pairs in one service call, pairing from.get(i) with to.get(i). Two empty lists
     * return without calling the service, and unequal sizes throw before any rename.
     */
    public static void renameFiles(List<String> from, List<String> to) throws FileOperationException {
        if (from.size() == 0 && to.size() == 0) {
            return;
        }

        if (from.size() != to.size()) {
            FileOperationException ret = new FileOperationException("from List size " + from.size()
                    + " doesnt match with to List size " + to.size());
            throw ret;
        }

        FileOperationsRenameResult renameResult = null;
        try {
            renameResult = WorkflowHelper.getFileOperationService().renameFiles(from, to);
        } catch (TException e1) {
            throw new FileOperationException("renameFile from " + from + " to " + to + " failed with "
                    + e1.getMessage());
        } catch (PelvemexThriftException e2) {
            throw new FileOperationException("renameFile from " + from + " to " + to + " failed with "
                    + e2.getMessage());
        }

        if (renameResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
            throw new FileOperationException("renameFile from " + from + " to " + to + " failed with ErrorCode="
                    + renameResult.errorCode);
        }
    }

    /**
     * Asks the service to move from onto to, passing temp along, and deletes temp only on success.
     * On failure temp is left for the caller's cleanup, which putValues and deleteNamespace
     * perform.
     */
    public static void renameDir(String from, String to, String temp) throws FileOperationException {
        FileOperationsReaddirResult readdirResult = null;
        try {
            readdirResult = WorkflowHelper.getFileOperationService().renameDirs(from, to, temp);
        } catch (TException e1) {
            throw new FileOperationException("renameDir from " + from + " to " + to + " with temp " + temp
                    + " failed with " + e1.getMessage());
        } catch (PelvemexThriftException e2) {
            throw new FileOperationException("renameDir from " + from + " to " + to + " with temp " + temp
                    + " failed with " + e2.getMessage());
        }
        if (readdirResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
            throw new FileOperationException("renameDir from " + from + " to " + to + " with temp " + temp
                    + " failed with ErrorCode=" + readdirResult.errorCode);
        }
        // Delete the temp folder
        rmDirOrFile(temp);
    }

    /**
     * Recursively deletes a file or directory and never throws: a bad error code is logged as an
     * error and exceptions go through logException. Cleanup code in catch and finally blocks can
     * therefore call it freely.
     */
    public static void rmDirOrFile(String name) {
        try {
            FileOperationsResult deleteResult = null;
            deleteResult = WorkflowHelper.getFileOperationService().recursiveDelete(name);
            if (deleteResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                logger.error("Unable to delete " + name);
            }
        } catch (Exception ex) {
            logException(ex);
        }
    }
}
