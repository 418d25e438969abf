/*
 * Reports one VM on a replication link: its uuid, name, link uuid and a daily data-protected
 * figure as JAXB attributes, plus a nested statistics element typed as Stats of
 * ReplLinkVirtualMachineStat. It has only accessors, and no value is derived here.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplLinkVirtualMachineStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VirtualMachineReplLinkInfo extends PelvemexObject
{
    private String vmPelvemexUuid;
    private String name;
    private String replLinkUuid;
    /**
     * A double that defaults to 0.0, so an unset value is still written as 0.0 rather than
     * omitted.
     */
    private double dataProtectedInADay;
    private Stats<ReplLinkVirtualMachineStat> stat;

    @XmlAttribute
    public String getVmPelvemexUuid()
    {
        return vmPelvemexUuid;
    }

    public void setVmPelvemexUuid(
            final String vmPelvemexUuid)
    {
        this.vmPelvemexUuid = vmPelvemexUuid;
    }

    @XmlAttribute
    public String getName()
    {
        return name;
    }

    public void setName(
            final String name)
    {
        this.name = name;
    }

    @XmlAttribute
    public String getReplLinkUuid()
    {
        return replLinkUuid;
    }

    public void setReplLinkUuid(
            final String replLinkUuid)
    {
        this.replLinkUuid = replLinkUuid;
    }

    @XmlAttribute
    public double getDataProtectedInADay()
    {
        return dataProtectedInADay;
    }

    public void setDataProtectedInADay(
            final double dataProtectedInADay)
    {
        this.dataProtectedInADay = dataProtectedInADay;
    }

    @XmlElement
    public Stats<ReplLinkVirtualMachineStat> getStat()
    {
        return stat;
    }

    public void setStat(
            final Stats<ReplLinkVirtualMachineStat> stat)
    {
        this.stat = stat;
    }
}
