/*
 * Timer task that asks HaManager to make this node primary, logs any failure, and then cancels its
 * own Timer, so it runs at most once.
 */
package com.pelvemex.ipc.server;

import com.pelvemex.ha.HaManager;
import com.pelvemex.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class BecomePrimaryTask extends TimerTask
{
    private Timer timer;

    public BecomePrimaryTask(final Timer t)
    {
        timer = t;
    }

    @Override
    public void run()
    {
        try
        {
            com.pelvemex.ha.HaManager.becomePrimary();
        }
        catch (final Throwable t)
        {
            Log.log(Log.Message.HA_BECOME_PRIMARY_FAILED, t.toString());
        }
        finally
        {
            // In finally, so the timer stops whether becomePrimary returned or threw.
            timer.cancel();
        }
    }
}
