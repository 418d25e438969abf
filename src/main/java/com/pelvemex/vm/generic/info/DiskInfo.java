/*
 * Describes a disk of a generic virtual machine: an id, a name, a display path and its list of
 * files, scoped to the namespace of the manager passed in. The id and name setters validate
 * through Utils, which can throw Utils.ObjValidationExceptionList. validate requires at least one
 * file and logs the error before throwing it.
 */
package com.pelvemex.vm.generic.info;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexError;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.generic.model.GenericVirtualMachineManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * Disk information object
 */
public class DiskInfo {

    private String id;
    private String name;
    private Display display;
    private String namespace;
    private List<FileInfo> files;
    private static final Logger logger = Logger.getLogger("generic");

    public static void logException(Throwable e) {
        DiskInfo.logger.warn(String.format("DiskInfo exception: %s %s", e
                .toString(), Log.backtrace(e)));
    }

    /**
     * The namespace is captured once here and later used by setId to check ids. The assert runs
     * only with assertions enabled; otherwise a null manager fails with NullPointerException at
     * getNamespace.
     */
    public DiskInfo(GenericVirtualMachineManager gvmm) {
        assert gvmm != null;
        this.files = new ArrayList<FileInfo>();
        this.display = new Display();
        this.namespace = gvmm.getNamespace();
    }

    /**
     * Checks run before assignment: non-empty, length limit, then namespace. A check that throws
     * leaves the previous id in place.
     */
    public void setId(String id) throws Utils.ObjValidationExceptionList {
        Utils.checkForNullorEmpty(id, "DiskInfo: id");
        Utils.checkForMaxLength(id, Constants.FS_VMM_IDENTIFIER_MAX_LENGTH, "DiskInfo: id");
        Utils.checkForNamespace(id, this.namespace, "DiskInfo: id");
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setName(String name) throws Utils.ObjValidationExceptionList {
        Utils.checkForNullorEmpty(name, "DiskInfo: Name");
        Utils.checkForMaxLength(name, Constants.FS_VMM_NAME_MAX_LENGTH, "DiskInfo: Name");
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setFiles(List<FileInfo> files) {
        // Copies the entries into the owned list, and null just clears it. getFiles hands out that
        // same list.
        this.files.clear();
        if (files == null) {
            return;
        }
        this.files.addAll(files);
    }

    public List<FileInfo> getFiles() {
        return this.files;
    }

    public void addFile(FileInfo f) {
        this.files.add(f);
    }

    public static class Display {
        private String path;

        public Display() {
            this.path = "";
        }

        public String getPath() {
            return this.path;
        }

        public void setPath(String path) {
            // A null path is ignored, so path is never null and starts as an empty string.
            if (path != null) {
                this.path = path;
            }
        }

        @Override
        public String toString() {
            return Util.toString(this);
        }
    }

    public Display getDisplay() {
        return this.display;
    }

    public void validate() throws Utils.ObjValidationExceptionList {
	// Make sure files is set
        int numFiles = this.files.size();
        // Only an empty list fails; the files themselves are not checked.
        if (numFiles == 0) {
            Utils.ObjValidationExceptionList eL = new Utils.ObjValidationExceptionList(
		    "DiskInfo:Validate");
	    PelvemexError err = new PelvemexError(Utils.ObjValidationErrorCode.OBJ_PROPERTY_NULL_OR_EMPTY.toString(),
		    "Files property are empty");
	    err.setTargetId(this.getId());
	    eL.addError(err);
            DiskInfo.logException(eL);
            throw eL;
	}
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }

}
