package com.pelvemex.api.rest.v310.dto.domain.beans.profiler.phasetimer;

import com.pelvemex.api.rest.v310.dto.domain.beans.perf.BaseStat;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * For each profiler phase-timer, additional per-phase data is recorded. Each
 * such phase-timing entry contains:
 * <ul>
 * <li>Phase name
 * <li>elapsed time for this phase
 * </ul>
 * Elapsed time value is stored as int number.
 */
@XmlRootElement
public class PhaseTimerPhaseStat extends BaseStat
{
    private String name;

    /**
     * The elapsed time is a plain int, and this class fixes no unit for it.
     */
    private int elapsed;

    // For JAXB annotations
    public PhaseTimerPhaseStat()
    {
    }

    public PhaseTimerPhaseStat(String name, int elapsed, Date timestamp)
    {
        // The same timestamp fills both BaseStat time arguments, so one phase entry carries a
        // single point in time.
        super(timestamp, timestamp);
        this.name = name;
        this.elapsed = elapsed;
    }

    @XmlAttribute
    public String getName()
    {
        return name;
    }

    @XmlAttribute
    public int getElapsed()
    {
        return elapsed;
    }
}
