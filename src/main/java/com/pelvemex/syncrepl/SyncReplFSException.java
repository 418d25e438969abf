/*
 * A checked exception that carries a SyncReplErrorCode along with the usual message and cause. Its
 * four constructors mirror those of Exception, each also stores the code, and toString puts the
 * code before the standard text.
 */
package com.pelvemex.syncrepl;

import com.pelvemex.ipc.generated.SyncReplErrorCode;

public class SyncReplFSException extends Exception
{
	private static final long serialVersionUID = 0L;

	/**
	 * Package-private and set only by the constructors; it may hold null if a caller passes null.
	 */
	SyncReplErrorCode fsErrorCode;
	
	public SyncReplFSException(SyncReplErrorCode errorCode) 
	{
		super();
		fsErrorCode = errorCode;
	}
	public SyncReplFSException(SyncReplErrorCode errorCode, String message)
    {
        super(message);
        fsErrorCode = errorCode;
    }
	public SyncReplFSException(SyncReplErrorCode errorCode, String message, Throwable cause)
    {
        super(message, cause);
        fsErrorCode = errorCode;
    }
	public SyncReplFSException(SyncReplErrorCode errorCode, Throwable cause)
    {
        super(cause);
        fsErrorCode = errorCode;
    }
	
	public SyncReplErrorCode getFsErrorCode()
	{
		return fsErrorCode;
	}
	
	@Override
    public String toString()
    {
        return "SyncReplFSException{" + "fsErrorCode=" + fsErrorCode + "} " + super.toString();
    }
}
