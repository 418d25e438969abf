package com.pelvemex.api.rest.v300.dto.domain.beans.repl;

import com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v300.dto.domain.beans.perf.ReplLinkVirtualMachineStat;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Collection of data identifying a virtual machine on a replication link and its performance/usage statistics.
 */
@XmlRootElement
public class VirtualMachineReplLinkInfo extends PelvemexObject
{

    /**
     * The UUID fields and the name are marshalled as XML attributes through their getters. A null
     * value is left out of the output.
     */
    private String vmPelvemexUuid;

    private String name;

    private String replLinkUuid;

    /**
     * This is a primitive double, so it is always marshalled. If it is never set, it reads as 0.0,
     * which looks the same as a day with nothing protected.
     */
    private double dataProtectedInADay;

    /**
     * Stats is a nested structure, so it is marshalled as an element rather than an attribute.
     */
    private Stats<ReplLinkVirtualMachineStat> stat;

    /**
     * UUID of the virtual machine.
     *
     *
     * @return UUID of the virtual machine.
     */
    @XmlAttribute
    public String getVmPelvemexUuid()
    {
        return vmPelvemexUuid;
    }

    public void setVmPelvemexUuid(final String vmPelvemexUuid)
    {
        this.vmPelvemexUuid = vmPelvemexUuid;
    }

    /**
     * Virtual machine name.
     *
     *
     *
     * @return Virtual machine name.
     */
    @XmlAttribute
    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    /**
     * UUID of the replication link.
     *
     *
     *
     * @return UUID of the replication link.
     */
    @XmlAttribute
    public String getReplLinkUuid()
    {
        return replLinkUuid;
    }

    public void setReplLinkUuid(final String replLinkUuid)
    {
        this.replLinkUuid = replLinkUuid;
    }

    /**
     * Amount of data protected in bytes during a day.
     *
     *
     *
     * @return Amount of data protected in bytes during a day.
     */
    @XmlAttribute
    public double getDataProtectedInADay()
    {
        return dataProtectedInADay;
    }

    public void setDataProtectedInADay(final double dataProtectedInADay)
    {
        this.dataProtectedInADay = dataProtectedInADay;
    }

    /**
     * Dynamic data such as bytes during a day
     *
     *
     * @return Dynamic data
     */
     @XmlElement
    public Stats<ReplLinkVirtualMachineStat> getStat()
    {
        return stat;
    }

    public void setStat(final Stats<ReplLinkVirtualMachineStat> stat)
    {
        this.stat = stat;
    }
}
