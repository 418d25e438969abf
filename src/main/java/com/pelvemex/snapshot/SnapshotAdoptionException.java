/*
 * Exception for snapshot adoption failures, with the usual message and cause constructors plus
 * variants that also set an invalidData flag. The constructors without the flag leave it false.
 * getInvalidData lets a catcher tell invalid-data failures apart from other failures.
 */
package com.pelvemex.snapshot;

import com.pelvemex.util.PelvemexException;

public class SnapshotAdoptionException extends PelvemexException 
{
    private static final long serialVersionUID = -1705114291332282067L;
    /**
     * Fixed at construction, because the class has no setter for it.
     */
    private boolean invalidData;

    public SnapshotAdoptionException(Throwable cause) 
    {
        super(cause);
    }

    public SnapshotAdoptionException(String message) 
    {
        super(message);
    }

    public SnapshotAdoptionException(String message, Throwable cause) 
    {
        super(message, cause);
    }

    public SnapshotAdoptionException(Throwable cause, boolean invalidData)
    {
        super(cause);
        this.invalidData = invalidData;
    }

    public SnapshotAdoptionException(String message, boolean invalidData)
    {
        super(message);
        this.invalidData = invalidData;
    }

    public SnapshotAdoptionException(String message, Throwable cause, boolean invalidData)
    {
        super(message, cause);
        this.invalidData = invalidData;
    }

    public boolean getInvalidData()
    {
        return invalidData;
    }

}
