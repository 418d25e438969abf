/*
 * Holds one file reference: its path converted to internal form for a DataProtocol, a numeric file
 * id resolved from that path, and an optional snapshot path converted with the same protocol.
 * setPath(p, proto) must run before setSnapshotPath, since it sets the protocol that snapshot
 * conversion and the case checks use. Under SMB the path getters return lower-cased copies.
 */
package com.pelvemex.vm.generic.info;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.dto.FileOperationException;
import com.pelvemex.api.rest.vcommon.dto.PelvemexError;
import com.pelvemex.fs.file.DataProtocol;
import com.pelvemex.fs.file.PelvemexPath;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.util.Log;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import org.apache.log4j.Logger;

public class FileInfo {
    private static final Logger logger = Logger.getLogger("generic");

    private String path;
    /**
     * -1 means no id has been resolved, and fixFileId leaves this value when both lookups fail.
     */
    private long fileId = -1;
    private DataProtocol dataProtocol;
    private String snapshotPath;

    public static void logException(Throwable t) {
        logger.warn(String.format("FileInfo exception: %s %s", t.toString(), Log.backtrace(t)));
    }

    public FileInfo() {
    }

    /**
     * Stores p as given, with no conversion, no id lookup and no protocol change.
     */
    public void setPath(String p) {
        this.path = p;
    }

    /**
     * If conversion fails, path, fileId and dataProtocol keep their old values, and the error is
     * wrapped as OBJ_PATH_VALIDATION_FAILED, logged and thrown.
     */
    public void setPath(String p, DataProtocol proto) throws Utils.ObjValidationExceptionList {
        Utils.checkForNullorEmpty(p, "FileInfo: path");
        try {
            this.path = PelvemexPath.toInternalPath(proto, p, false, false);
        } catch (FileOperationException ex) {
            Utils.ObjValidationExceptionList eL = new Utils.ObjValidationExceptionList("setPath");
            PelvemexError err = new PelvemexError(Utils.ObjValidationErrorCode.OBJ_PATH_VALIDATION_FAILED.toString(),
                    ex.getMessage());
            err.setTargetId(null);
            eL.addError(err);
            logException(eL);
            throw eL;
        }
        fixFileId();
        // An invalid file id is only logged, not thrown.
        if (fileId == -1) {
            logger.error("Generic FileInfo setPath invalid id got for " + p);
        }
        this.dataProtocol = proto;
    }

    /**
     * Tries the plain path lookup first and then the overload that returns attributes. That
     * overload's id is used only when the result is non-null, reports NO_ERROR and carries
     * attributes.
     */
    public void fixFileId() {
        fileId = VmPelvemexUuid.getFileId(path);

        if (-1 == fileId) {
            FileOperationsAttrResult result = VmPelvemexUuid.getFileId(path, true);
            if (result != null && result.errorCode == FileOperationsErrorCode.NO_ERROR && result.getFileAttr() != null) {
                fileId = result.getFileAttr().getFileId();
            }
        }
    }

    public String getPath() {
        return path;
    }

    public DataProtocol getDataProtocol() {
        return dataProtocol;
    }

    public long getFileId() {
        return fileId;
    }

    /**
     * dataProtocol must be set, because a switch on a null enum throws NullPointerException; only
     * SMB counts as case-insensitive.
     */
    public boolean getIsCaseInsensitive() {
        switch (dataProtocol) {
        case SMB:
            return true;
        default:
            return false;
        }
    }

    public String getSnapshotPath() {
        return snapshotPath;
    }

    public void setSnapshotPath(String p) throws Utils.ObjValidationExceptionList {
        try {
            // Null or empty input clears the snapshot path instead of converting it.
            if (p == null || p.equals("")) {
                snapshotPath = null;
            } else {
                snapshotPath = PelvemexPath.toInternalPath(dataProtocol, p, true, false);
            }
        } catch (FileOperationException ex) {
            Utils.ObjValidationExceptionList eL = new Utils.ObjValidationExceptionList("checkForNullorEmpty");
            PelvemexError err = new PelvemexError(Utils.ObjValidationErrorCode.OBJ_PATH_VALIDATION_FAILED.toString(),
                    ex.toString());
            err.setTargetId(null);
            eL.addError(err);
            logException(eL);
            throw eL;
        }
    }

    /**
     * Under SMB, "/Share/VM1.vmx" comes back as "/share/vm1.vmx"; other protocols return the
     * stored path unchanged.
     */
    public String getCaseSensitiveAppropriatePath() {
        if (getIsCaseInsensitive()) {
            return this.path.toLowerCase();
        }
        return this.path;
    }

    public String getCaseSensitiveAppropriateSnapshotPath() {
        if (snapshotPath == null) {
            return null;
        }
        if (getIsCaseInsensitive()) {
            return this.snapshotPath.toLowerCase();
        }
        return this.snapshotPath;

    }

    /**
     * Performs no checks, so it always succeeds.
     */
    public void validate() throws Utils.ObjValidationExceptionList {
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
