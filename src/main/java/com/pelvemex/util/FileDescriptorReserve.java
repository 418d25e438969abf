/*
 * Keeps up to ten open output streams on /dev/null so that closing them frees that many file
 * descriptors for later opens. The constructor fills the reserve immediately and releaseReserve
 * closes every stream that was opened. A slot whose open failed stays null and is skipped on
 * release.
 */
package com.pelvemex.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

//This class is used to maintain a number of open file descriptors so they can be closed,
//thereby freeing up an FD for a subsequent open() call.
public class FileDescriptorReserve
{
    public final static int RESERVE_TARGET_SIZE = 10;
    
    private static Logger logger = Logger.getLogger("util");

    private FileOutputStream[] reserve_ = new FileOutputStream[RESERVE_TARGET_SIZE];

    public void fillReserve()
    {
        int successes = 0;
        FileNotFoundException reason = null;

        for (int i = 0; i < RESERVE_TARGET_SIZE; i++)
        {
            try
            {
                reserve_[i] = new FileOutputStream("/dev/null");
                successes += 1;
            }
            catch (FileNotFoundException e)
            {
                reserve_[i] = null;
                reason = e;
            }
        }

        // reason is non-null here because every failed slot sets it. For example, seven successful
        // opens log "only allocated 7" followed by the message of the last failure.
        if (successes < RESERVE_TARGET_SIZE)
        {
            logger.warn("Could not fill file descriptor reserve, only " +
                        "allocated " + successes +
                        ": " + reason.getMessage());
        }
    }

    /**
     * Closed streams stay in their slots; only a later fillReserve puts fresh streams there.
     */
    public void releaseReserve()
    {
        for (int i = 0; i < RESERVE_TARGET_SIZE; i++)
        {
            FileOutputStream s = reserve_[i];
            if (s != null)
            {
                try
                {
                    s.close();
                }
                catch (IOException e)
                {
                    logger.debug("Error closing file: " + e.getMessage());
                }
            }
        }
    }

    public FileDescriptorReserve()
    {
        fillReserve();
    }
}
