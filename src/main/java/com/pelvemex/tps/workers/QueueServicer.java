package com.pelvemex.tps.workers;

import com.pelvemex.tps.ReportInventoryBase;
import com.pelvemex.util.Log;

import java.io.File;

/**
 * Base class for the sweeper and uploader daemons, and holder of their
 * shared instances.
 *
 *
 * To create a daemon that you want to be started whenever jobs arrive in a
 * particular queue directory, you extend this abstract class and implement only
 * the chooseFile() and workOnFile() methods. chooseFile() is called within
 * filesystemLock, so it can safely go look for files to process and atomically
 * choose which one needs immediate processing.
 *
 * Callers of the daemon can immediately return from calls to go(), since this
 * class takes care of the locking needed to facilitate interaction between
 * the querying threads and the daemon thread.
 */
public abstract class QueueServicer extends ReportInventoryBase
{
    /**
     * Both daemons are created once, when this class is first loaded. Every caller shares the same
     * two instances.
     */
    private static Sweeper SWEEPER = new Sweeper();
    private static Uploader UPLOADER = new Uploader();
    private String name;
    private Thread workThread;
    private boolean stopThreadRequested;
    private boolean wakeupThreadRequested;

    public static Sweeper getSweeper()
    {
        return SWEEPER;
    }

    public static Uploader getUploader()
    {
        return UPLOADER;
    }

    protected QueueServicer(String name)
    {
        super();
        this.name = name;
    }

    @Override
    protected String getName()
    {
        return this.name;
    }

    private class WorkerThread extends Thread
    {
        /**
         * This method executed when the thread starts up. It is
         * never invoked directly, just indirectly through thread.start().
         */
        @Override
        public void run()
        {
            try
            {
                while(true)
                {
                    Log.log(Log.Message.TPS_WORKER_RUNNING, QueueServicer.this.getName());
                    File file;
                    // chooseFile() runs under filesystemLock, but workOnFile() runs outside it.
                    // Other threads can therefore rename files while a long job is in progress.
                    while((file = callChooseFile()) != null)
                    {
                        // A failure stops draining the queue until the next go(). Without this, a
                        // file that chooseFile() keeps choosing again could be retried in a tight
                        // loop.
                        if(! workOnFile(file))
                        {
                            // If we had a problem processing a file, stop.
                            break;
                        }
                    }

                    // This synchronizes on the Thread object built in go(), not on this
                    // WorkerThread. go() and shutdown() update the flags under the same monitor.
                    synchronized(workThread)
                    {
                        // The flag, not the notify, decides when to proceed. A notify sent while
                        // work was in progress stays latched as true, and spurious or interrupt
                        // wakeups loop back to wait.
                        while(! wakeupThreadRequested)
                        {
                            try
                            {
                                workThread.wait();
                            }
                            catch(InterruptedException e)
                            {
                                // Woken up
                            }
                        }
                        // The flag is cleared before the stop check, so the next round waits for a
                        // fresh go().
                        wakeupThreadRequested = false;
                        // A stop request is only seen once the queue has drained or a file has
                        // failed. Work already running is never cut short.
                        if(stopThreadRequested)
                            return;
                    }
                }
            }
            catch(RuntimeException e)
            {
                // The thread dies after logging. The next go() sees isAlive() false and starts a
                // replacement.
                Log.log(Log.Message.TPS_UNHANDLED_EXCEPTION_CAUGHT, QueueServicer.this.getName(), e.getMessage(), e.getStackTrace());
                throw(e);
            }
        }
    }

    /**
     * This is how the manager of this daemon should nudge it to go
     * check for a file to process. If a thread is running, we mark
     * it as needing to find additional work to do, then {@code notify()}
     * it. Otherwise we have to start a new thread so we don't directly
     * start any processing in the calling thread.
     */
    public final synchronized void go()
    {
        // This method and shutdown() are synchronized on this, so a start and a stop cannot
        // interleave.
        if(workThread != null && workThread.isAlive())
        {
            synchronized(workThread)
            {
                wakeupThreadRequested = true;
                workThread.notify();
            }
        }
        else
        {
            // The flags are reset before start(), so a stop left over from an earlier shutdown()
            // cannot end the new thread at once.
            workThread = new Thread(new WorkerThread(), name);
            stopThreadRequested = false;
            wakeupThreadRequested = false;
            workThread.start();
        }
    }

    /**
     * This method is called to shutdown the daemon. If the daemon
     * is idle or not running at all, this method is effectively a no-op.
     * However, if a daemon is working on something when this method
     * is called, this method will not stop that work; it is only used
     * to trigger an early end to the daemon when it relooks for new work
     * to perform.
     * @param waitForShutdown If true, continues waiting until the daemon
     * has really stopped work. Use with caution, since if it's some
     * thread in a long-running network request, you might be waiting
     * a long time.
     */
    public final synchronized void shutdown(boolean waitForShutdown)
    {
        if(workThread != null && workThread.isAlive())
        {
            synchronized(workThread)
            {
                stopThreadRequested = true;
                // The wakeup flag must also be set, or the wait loop would ignore the notify.
                wakeupThreadRequested = true;
                workThread.notify();
                if(waitForShutdown)
                {
                    try
                    {
                        // join() waits on the thread object, which releases that monitor so the
                        // worker can reach its stop check. The lock on this is still held, so go()
                        // blocks until join returns. An interrupt gives up waiting without
                        // confirming the stop.
                        workThread.join();
                    }
                    catch(InterruptedException e)
                    {
                        // We're giving up waiting on the shutdown
                    }
                }
            }
        }
    }

    /**
     * Subclasses must implement this method. When the daemon decides it
     * is time to do some work, it calls this method, which should locate
     * a file that needs work and return it. If no such file exists,
     * return null. Will be called within {@code filesystemLock}, so you
     * don't need to synchronize on it.
     * @return The file that needs to be worked on, or null if no such file
     * exists.
     */
    protected abstract File chooseFile();
    /**
     * This method is called for every file returned by {@code chooseFile()}.
     * It is expected to do the actual work on this file, and not return until
     * it's done.
     * @return True if the work succeeded (and the daemon wants to keep
     * running until this daemon indicates no more work needs to be done). False
     * if it didn't.
     */
    protected abstract boolean workOnFile(File file);

    /**
     * Utility method for calling {@code chooseFile()} within {@code filesystemLock}
     * @return as documented in {@code chooseFile()}
     */
    private File callChooseFile()
    {
        synchronized(filesystemLock)
        {
            return chooseFile();
        }
    }
}
