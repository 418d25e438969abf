/*
 * Holds a description of one virtual machine (name, id, disks, loose files and display attributes)
 * and checks it before use. Name and id go through the Utils checks as they are set, and the id
 * must start with the namespace read from the manager passed to the constructor, so that namespace
 * fixes which ids are accepted. validate() runs after the object is filled: it collects files from
 * every disk plus the loose files, reports duplicate paths and snapshot paths, requires one shared
 * data protocol, and throws every problem together. Display keeps display-only attributes, with
 * string fields kept non-null.
 */
package com.pelvemex.vm.generic.info;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexError;
import com.pelvemex.fs.file.DataProtocol;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.generic.model.GenericVirtualMachineManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class VmInfo {
    private static final Logger logger = Logger.getLogger("generic");

    private String name;
    private String id;
    private List<FileInfo> files;
    private List<DiskInfo> disks;
    private Display display;
    /**
     * Captured once at construction; setId compares every id against it, so ids are checked
     * against the manager the object was built for.
     */
    private String namespace;

    public static void logException(Throwable e) {
        logger.warn(String.format("VmInfo exception: %s %s", e.toString(), Log.backtrace(e)));
    }

    /**
     * gvmm must be non-null, because its namespace is read right away; the lists and Display start
     * empty so adders and getters never see null.
     */
    public VmInfo(GenericVirtualMachineManager gvmm) {
        assert (gvmm != null);
        disks = new ArrayList<DiskInfo>();
        files = new ArrayList<FileInfo>();
        display = new Display();
        namespace = gvmm.getNamespace();
    }

    /**
     * Null or empty is checked before length so the length check never receives null; on failure
     * the previous name is kept.
     */
    public void setName(String name) throws Utils.ObjValidationExceptionList {
        Utils.checkForNullorEmpty(name, "VmInfo: Name");
        Utils.checkForMaxLength(name, Constants.FS_VMM_NAME_MAX_LENGTH, "VmInfo: Name");
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Checks run in order empty, length, namespace, and the first failure throws, so at most one
     * error is reported per call and the old id stays.
     */
    public void setId(String id) throws Utils.ObjValidationExceptionList {
        Utils.checkForNullorEmpty(id, "VmInfo: id");
        Utils.checkForMaxLength(id, Constants.FS_VMM_IDENTIFIER_MAX_LENGTH, "VmInfo: id");
        Utils.checkForNamespace(id, namespace, "VmInfo: id");
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Copies the elements into the list this object owns, so the caller's list is never kept; null
     * just leaves it empty.
     */
    public void setFiles(List<FileInfo> files) {
        this.files.clear();
        if (files == null) {
            return;
        }
        this.files.addAll(files);
    }

    /**
     * Returns the live list, so changes by the caller affect what validate() later checks.
     */
    public List<FileInfo> getFiles() {
        return this.files;
    }

    public void addFile(FileInfo f) {
        this.files.add(f);
    }

    public void setDisks(List<DiskInfo> disks) {
        this.disks.clear();
        if (disks == null) {
            return;
        }
        this.disks.addAll(disks);
    }

    public List<DiskInfo> getDisks() {
        return disks;
    }

    public void addDisk(DiskInfo disk) {
        disks.add(disk);
    }

    /**
     * Gathers every problem before throwing, so one call reports all duplicates and the protocol
     * mismatch together; it returns normally only when none were found.
     */
    public void validate() throws Utils.ObjValidationExceptionList {
        // Disk files are added before loose files, which sets the order in which duplicate errors
        // are raised.
        List<FileInfo> allFiles = new ArrayList<FileInfo>();
        for (DiskInfo d : this.disks) {
            allFiles.addAll(d.getFiles());
        }
        allFiles.addAll(this.files);

        //validate
        Utils.ObjValidationExceptionList eL = new Utils.ObjValidationExceptionList("VmInfo:Validate");
        Set<DataProtocol> s = new HashSet<DataProtocol>();
        Set<String> pathMap = new HashSet<String>();
        Set<String> snapshotPathMap = new HashSet<String>();
        for (FileInfo f : allFiles) {
            s.add(f.getDataProtocol());

            // Paths are compared through the case-sensitive-appropriate form FileInfo gives, so a
            // duplicate is whatever maps to the same string; a path seen three times yields two
            // errors.
            String p = f.getCaseSensitiveAppropriatePath();
            if (pathMap.contains(p)) {
                PelvemexError err = new PelvemexError(Utils.ObjValidationErrorCode.OBJ_DUPLICATE.toString(),
                        "Duplicate file in instance object.");
                err.setTargetId(getId());
                eL.addError(err);
            }
            pathMap.add(p);

            // Files without a snapshot path are skipped here, so several such files never count as
            // duplicates of one another.
            String sp = f.getCaseSensitiveAppropriateSnapshotPath();
            if (sp != null) {
                if (snapshotPathMap.contains(sp)) {
                    PelvemexError err = new PelvemexError(Utils.ObjValidationErrorCode.OBJ_DUPLICATE.toString(),
                            "Duplicate snapshot path in instance object.");
                    err.setTargetId(getId());
                    eL.addError(err);
                }
                snapshotPathMap.add(sp);
            }
        }

        // Exactly one distinct protocol is required: files using two protocols give size 2 and
        // fail, and an object with no files at all gives size 0 and fails too.
        if (s.size() != 1) {
            PelvemexError err = new PelvemexError(Utils.ObjValidationErrorCode.OBJ_DATAPROTOCOL_NOT_SAME.toString(),
                    "DataProtocol of files are different");
            // getId() may still be null if setId was never called, leaving the error without a
            // target.
            err.setTargetId(getId());
            eL.addError(err);
        }

        if (eL.getErrors().size() > 0) {
            logException(eL);
            throw eL;
        }
    }

    public Display getDisplay() {
        return display;
    }

    /**
     * String fields default to "" and their setters turn null into "", while numCpu,
     * memoryProvisionedMB and storageContainers stay null until set.
     */
    public static class Display {
        private String path;
        private boolean template;
        private boolean poweredOn;
        private Integer numCpu;
        private Integer memoryProvisionedMB;
        private boolean hasExternalSnapshots;
        private String managerDisplayName;
        private String hostname;
        private boolean isOwnerOfBaseExtents;
        /**
         * Stored by reference in setStorageContainers, and null until set.
         */
        private List<StorageContainer> storageContainers;

        public static class StorageContainer {
            public String id;
            public String name;

            public String toString() {
                return Util.toString(this);
            }
        }

        public Display() {
            path = "";
            managerDisplayName = "";
            hostname = "";
        }

        public String getPath() {
            return path;
        }

        /**
         * Mapping null to "" keeps getPath from ever returning null.
         */
        public void setPath(String v) {
            if (v != null) {
                path = v;
            } else {
                path = "";
            }
        }

        public boolean getTemplate() {
            return template;
        }

        public void setTemplate(boolean v) {
            template = v;
        }

        public boolean getPoweredOn() {
            return poweredOn;
        }

        public void setPoweredOn(boolean v) {
            poweredOn = v;
        }

        public Integer getNumCpu() {
            return numCpu;
        }

        public void setNumCpu(Integer v) {
            numCpu = v;
        }

        public Integer getMemoryProvisionedMB() {
            return memoryProvisionedMB;
        }

        public void setMemoryProvisionedMB(Integer v) {
            memoryProvisionedMB = v;
        }

        public boolean getHasExternalSnapshots() {
            return hasExternalSnapshots;
        }

        public void setHasExternalSnapshots(boolean v) {
            hasExternalSnapshots = v;
        }

        public String getManagerDisplayName() {
            return managerDisplayName;
        }

        public void setManagerDisplayName(String v) {
            if (v != null) {
                managerDisplayName = v;
            } else {
                managerDisplayName = "";
            }
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String v) {
            if (v != null) {
                hostname = v;
            } else {
                hostname = "";
            }
        }

        public boolean getIsOwnerOfBaseExtents() {
            return isOwnerOfBaseExtents;
        }

        public void setIsOwnerOfBaseExtents(boolean v) {
            isOwnerOfBaseExtents = v;
        }

        public List<StorageContainer> getStorageContainers() {
            return storageContainers;
        }

        /**
         * Keeps the caller's list itself, so later changes to it are visible through
         * getStorageContainers.
         */
        public void setStorageContainers(List<StorageContainer> sc) {
            storageContainers = sc;
        }

        public String toString() {
            return Util.toString(this);
        }
    }

    public String toString() {
        return Util.toString(this);
    }
}
