/*
 * Checked IOException subtype signalling a failed decryption, with or without a message.
 */
package com.pelvemex.db;

import java.io.IOException;

public class DecryptionFailedException extends IOException
{
    private static final long serialVersionUID = -1969840482323427352L;

    public DecryptionFailedException()
    {
       super();
    }
    
    public DecryptionFailedException(String error)
    {
        super(error);
    }
}
