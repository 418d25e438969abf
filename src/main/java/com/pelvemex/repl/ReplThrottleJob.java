/*
 * Scheduled job that applies one bandwidth value to a replication link's destination when it
 * fires. exec resolves the link by the job id through the ReplManager singleton. It stops with a
 * logged error if the link is missing, its destination id is 0 or its throttle is disabled, and
 * otherwise asks ReplManager to set the destination's throttle. Failures are logged rather than
 * thrown, so the caller sees exec return normally.
 */
package com.pelvemex.repl;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.Job;
import com.pelvemex.util.Log;

import org.apache.log4j.Logger;

/**
 * Replication bandwidth throttle job.
 */
@XStreamAlias("ReplThrottleJob")
public class ReplThrottleJob extends Job
{
    /**
     * Value handed to ReplManager.setReplThrottle; ReplThrottleManager builds one job with the
     * peak bandwidth and one with the non-peak bandwidth for each link.
     */
    long bandwidth;
    private static Logger logger = Logger.getLogger("repl");

    public ReplThrottleJob(String id, long bandwidth) {
        this.id = id;
        this.bandwidth = bandwidth;
    }

    public ReplManager getReplManager()
    {
        return ReplManager.getInstance();
    }

    @Override
    public void exec() throws Exception
    {
        logger.debug("ReplThrottle.exec() is called,  Id: " + this.id
                + ", target: " + this.getTarget()
                + ", schedule: " + this.getSchedule().toString());

        // Load ReplLink by id
        ReplLink replLink = getReplManager().findReplLink(id);
        if (replLink == null)
        {
            Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR,
                    new Object[]{"ReplLink is invalid: " + id});
            return;
        }

        // get destid from ReplLink
        long destId = replLink.getReplDestId();
        // A destination id of 0 is treated as unset, so nothing is applied.
        if (destId == 0)
        {
            Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR,
                    new Object[]{"ReplLink destid is invalid"});
            return;
        }

        // If throttle is disabled, return immediately
        if (!replLink.getThrottle().isEnable())
        {
            Log.log(Log.Message.REPL_UPDATE_THROTTLE_ERROR,
                    new Object[]{"Throttle is disabled: " + replLink.toString()});
            return;
        }

        try
        {
            getReplManager().setReplThrottle(destId, this.bandwidth);
        }
        catch (Exception e)
        {
            Log.log(Log.Message.REPL_SET_THROTTLE_ERROR, new Object[]{replLink.getLabel()});
        }
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("ReplThrottleJob [");

        if (getSchedule() != null)
        {
            buf.append(getSchedule().toString());
        }

        buf.append("bandwidth=");
        buf.append(bandwidth);
        buf.append("]");

        return buf.toString();
    }
}
