/*
 * An IOException that carries a file name; the constructor stores the name but passes no message
 * to the superclass.
 */
package com.pelvemex.svg.persist.exception;

import java.io.IOException;

public class FileNotFoundException extends IOException
{
	private static final long serialVersionUID = 4166194247979632505L;
	private String file;
	
	public FileNotFoundException(String file)
	{
		this.file = file;
	}
}
