/*
 * Holds one named sample: a value that setLatestValue can replace, plus an aggregation duration
 * and a duration fixed at construction. getName returns the uuid given to the constructor.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import org.apache.log4j.Logger;

public class Statistic {
    private Long value = null;
    private Long aggregationDuration = null;
    private Long duration = null;
    private String uuid;

    private static final Logger logger = Logger.getLogger("hyperv");

    /**
     * The durations arrive as primitives and are boxed, so they are never null, while val may be.
     */
    public Statistic(String uuid, Long val, long aggrDuration, long duration) {
        this.uuid = uuid;
        this.value = val;
        this.aggregationDuration = aggrDuration;
        this.duration = duration;
    }

    public Long value() {
        return value;
    }

    public void setLatestValue(Long val) {
        value = val;
    }

    public Long getAggrDuration() {
        return aggregationDuration;
    }

    public Long getDuration() {
        return duration;
    }

    public String getName() {
        return uuid;
    }

}
