/*
 * Copies a replication link's settings into a datastore replication path DTO. Its throttle
 * schedule is converted into a separate throttle DTO.
 */
package com.pelvemex.broker.impl.v300.adapter;

import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPathThrottle;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplThrottle;
import com.pelvemex.util.Util;

public class DatastoreReplicationPathAdapter {

    /**
     * Fills the caller's DTO in place; with a null link the DTO is left unchanged.
     */
    public static void adaptReplLink(ReplLink replLink, DatastoreReplicationPath pathDto) {
        if (replLink != null) {
            pathDto.setDisplayName(replLink.getLabel());
            pathDto.setInternalId(replLink.getReplDestId());
            pathDto.setSourceIp(replLink.getSourceIp());
            pathDto.setDestinationPassphrase(replLink.getDestinationAuthKey());
            // A port of zero or below counts as unset and is replaced with the default replication
            // destination port, so 0 and -1 both give the default.
            if (replLink.getDestinationPort() > 0) {
                pathDto.setDestinationPort(replLink.getDestinationPort());
            } else {
                pathDto.setDestinationPort(Util.DEFAULT_REPLICATION_DESTINATION_PORT);
            }
            pathDto.setDestinationIp(replLink.getDestinationIp());
            pathDto.setThrottle(adaptReplThrottleSchedule(replLink.getThrottle()));
            pathDto.setId(replLink.getId());
        }
    }

    /**
     * Returns null for a null throttle, which clears the path's throttle in that case.
     */
    public static DatastoreReplicationPathThrottle adaptReplThrottleSchedule(ReplThrottle replThrottle) {
        DatastoreReplicationPathThrottle throttle = null;
        if (replThrottle != null) {
            throttle = new DatastoreReplicationPathThrottle();
            throttle.setIsEnabled(replThrottle.isEnable());
            throttle.setTimeStart(replThrottle.getStartTime());
            throttle.setTimeEnd(replThrottle.getEndTime());
            // Peak and non-peak bandwidths go through Util.convertBytesToMegabits to fill the
            // DTO's Mbps fields.
            throttle.setThroughputThrottledMbps(Util.convertBytesToMegabits(replThrottle.getPeakBandwidth()));
            throttle.setThroughputNonThrottledMbps(Util.convertBytesToMegabits(replThrottle.getNonPeakBandwidth()));
        }
        return throttle;
    }
}
