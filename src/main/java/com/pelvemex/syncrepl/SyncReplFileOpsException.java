package com.pelvemex.syncrepl;

import com.pelvemex.ipc.generated.FileOperationsErrorCode;

public class SyncReplFileOpsException extends Exception {
    private static final long serialVersionUID = 0L;

    /**
     * Although the field is named fsErrorCode, it holds a FileOperationsErrorCode, not a
     * SyncReplErrorCode.
     */
    FileOperationsErrorCode fsErrorCode;

    public SyncReplFileOpsException(FileOperationsErrorCode errorCode)
    {
        super();
        fsErrorCode = errorCode;
    }
    public SyncReplFileOpsException(FileOperationsErrorCode errorCode, String message)
    {
        super(message);
        fsErrorCode = errorCode;
    }
    public SyncReplFileOpsException(FileOperationsErrorCode errorCode, String message, Throwable cause)
    {
        super(message, cause);
        fsErrorCode = errorCode;
    }
    public SyncReplFileOpsException(FileOperationsErrorCode errorCode, Throwable cause)
    {
        super(cause);
        fsErrorCode = errorCode;
    }

    public FileOperationsErrorCode getFsErrorCode()
    {
        return fsErrorCode;
    }

    @Override
    public String toString()
    {
        return "SyncReplFileOpsException{" + "fsErrorCode=" + fsErrorCode + "} " + super.toString();
    }
}
