/*
 * An IOException that carries a file name; the constructor stores the name but gives the
 * superclass no message or cause.
 */
package com.pelvemex.svg.persist.exception;

import java.io.IOException;

public class WriteOnSyncReplSecondaryException extends IOException
{
	private static final long serialVersionUID = -5241967577354909537L;
	private String file;
	
	public WriteOnSyncReplSecondaryException(String file)
	{
		this.file = file;
	}
}
