package com.pelvemex.ipc.server;

import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;

import java.util.Date;

/**
 * Class to start thrift server on a separate thread and keep the server
 * running.
 */
class ThriftServerRunnable implements Runnable
{
    int port;

    PelvemexTThreadPoolServer server;

    Date lastRestartAttempt;

    static final long minimumLiveTime = 60000; // in ms

    public ThriftServerRunnable(final int port, final PelvemexTThreadPoolServer server)
    {
        this.port = port;
        this.server = server;
    }

    @Override
    public void run()
    {
        // serve() is restarted when it throws, and a return (after stop) ends the thread; only a
        // throw soon after a start leads to a Tomcat restart.
        while (true)
        {
            try
            {
                Log.log(Log.Message.THRIFT_SERVER_STARTED, port);
                lastRestartAttempt = new Date();
                server.serve();
                return;
            }
            catch (final Throwable t)
            {
                Util.logThriftException(t, Util.ThriftConnectionType.TOMCAT);

                final Date currentTime = new Date();
                // Example: started at 0 ms and threw at 45000 ms, so 45000 < 60000 counts as a
                // double fault.
                final long elapsed = currentTime.getTime() - lastRestartAttempt.getTime();
                if (elapsed < minimumLiveTime)
                {
                    doubleFault();
                }

                // re-loop - try again until we are dead.
            }

        }
    }

    private void doubleFault()
    {
        // quickly crashed within 1 minute of the last time we tried it.
        // Log an error and try to kill Tomcat
        Log.log(Log.Message.THRIFT_SERVER_DOUBLE_FAULT);

        // The platform lock is held only for the restart and is released even if the restart
        // throws.
        Platform.acquireLock();
        try
        {
            Platform.get().restartTomcat();
        }
        catch (final ExecFailedException e)
        {
            // nothing to do if we can't restart Tomcat.
        }
        finally
        {
            Platform.releaseLock();
        }
    }
}
