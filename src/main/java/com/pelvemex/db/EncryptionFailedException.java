/*
 * Checked IOException subtype signalling a failed encryption, with or without a message.
 */
package com.pelvemex.db;

import java.io.IOException;

public class EncryptionFailedException extends IOException
{
    private static final long serialVersionUID = -1889698404809730652L;

    public EncryptionFailedException()
    {
       super();
    }
    
    public EncryptionFailedException(String error)
    {
        super(error);
    }
}
