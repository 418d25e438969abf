/*
 * Carries one named phase-timing sample for XML marshalling: a total elapsed time, the per-phase
 * entries and key-value metadata, dated through the base class. JAXB writes the name and total as
 * attributes and each list item as a repeated element.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.profiler.phasetimer;

import com.pelvemex.api.rest.v310.dto.KeyValuePair;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.BaseStat;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A single profiler phase-timing data point: its total elapsed time, the
 * per-phase stats and optional metadata.
 */
@XmlRootElement
public class PhaseTimerStat extends BaseStat
{
    private String name;

    private int totalElapsed;

    private List<PhaseTimerPhaseStat> phaseStats;

    private List<KeyValuePair> metadata;

    // For JAXB annotations
    public PhaseTimerStat()
    {
    }

    public PhaseTimerStat(
        String name,
        int totalElapsed,
        List<PhaseTimerPhaseStat> phaseStats,
        List<KeyValuePair> metadata,
        Date timestamp)
    {
        // The single timestamp is passed as both of the base class's two date arguments.
        super(timestamp, timestamp);
        this.name = name;
        this.totalElapsed = totalElapsed;
        // Both lists are stored by reference, not copied, so later changes made by the caller
        // appear in the marshalled output.
        this.phaseStats = phaseStats;
        this.metadata = metadata;
    }

    @XmlAttribute
    public String getName()
    {
        return name;
    }

    @XmlAttribute
    public int getTotalElapsed()
    {
        return totalElapsed;
    }

    @XmlElement(name = "phaseStats")
    public List<PhaseTimerPhaseStat> getPhaseStats()
    {
        return phaseStats;
    }

    @XmlElement(name = "metadata")
    public List<KeyValuePair> getMetadata()
    {
        return metadata;
    }
}
