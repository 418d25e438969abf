/*
 * Maps replication status to and from the integer codes 1 to 3. valueOf(int) turns a code into its
 * constant, and toString turns a constant back into its name. Both throw IllegalArgumentException
 * for a code outside 1 to 3.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Replication status.
 *
 */
@XStreamAlias("ReplicationState")
public enum ReplicationState
{
    NOT_CONFIGURED(1),
    PAUSED(2),
    RUNNING(3);

    private int code;
    ReplicationState(int c)
    {
        this.code = c;
    }

    /**
     * This overloads the built-in valueOf(String) and does not replace it. An int argument picks
     * this method, so valueOf(2) yields PAUSED, while valueOf("PAUSED") still looks the constant
     * up by name.
     */
    public static ReplicationState valueOf(int c)
    {
        switch (c)
        {
            case 1:
                return NOT_CONFIGURED;
            case 2:
                return PAUSED;
            case 3:
                return RUNNING;
            default:
                throw new IllegalArgumentException("unknown code");
        }
    }

    @Override
    public String toString()
    {
        // This switches on the stored code rather than calling name() directly, yet each code maps
        // back to its own constant, so the result is that constant's name.
        switch (this.code)
        {
            case 1:
                return NOT_CONFIGURED.name();
            case 2:
                return PAUSED.name();
            case 3:
                return RUNNING.name();
            default:
                throw new IllegalArgumentException("unknown code");
        }
    }

}
