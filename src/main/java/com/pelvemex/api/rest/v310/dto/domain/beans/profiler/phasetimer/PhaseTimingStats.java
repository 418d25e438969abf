package com.pelvemex.api.rest.v310.dto.domain.beans.profiler.phasetimer;

import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Profiler phase-timing stats.
 * <p>
 * Holds a list of {@link PhaseTimerStat} data points together with a model name.
 */
@XmlRootElement
public class PhaseTimingStats extends Stats<PhaseTimerStat>
{
    private String model;

    // For JAXB annotation
    public PhaseTimingStats()
    {
    }

    /**
     * Only the model is set here. The list of data points is left to the Stats base class.
     */
    public PhaseTimingStats(String model)
    {
        this.model = model;
    }

    @XmlAttribute
    public String getModel()
    {
        return model;
    }
}
