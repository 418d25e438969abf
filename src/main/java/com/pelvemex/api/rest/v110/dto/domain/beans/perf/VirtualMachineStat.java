/*
 * Carries one virtual machine's performance sample on top of CommonStat: CPU, ready and swap-wait
 * percentages, a daily change size in MB, and a nested replication stat. The four metrics are
 * boxed Doubles, so a metric that was never set stays null and is left out of the XML attributes.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.perf;

import com.pelvemex.api.rest.v110.dto.Uuid;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VirtualMachineStat extends CommonStat {

    private Double cpuPercent;

    private Double readyPercent;

    private Double swapWaitPercent;

    private Double changeMBPerDay;

    private ReplicationStat replication;

    /**
     * JAXB needs a no-argument constructor to build this object when reading XML.
     */
    public VirtualMachineStat() {

    }

    public VirtualMachineStat(Uuid uuid) {
        super(uuid);
    }

    /**
     * The start and end dates and the uuid are passed on to CommonStat.
     */
    public VirtualMachineStat(Date start, Date end, Uuid uuid) {
        super(start, end, uuid);
    }

    /**
     * @return the cpuPercent
     */
    @XmlAttribute
    public Double getCpuPercent() {
        return cpuPercent;
    }

    /**
     * @param cpuPercent the cpuPercent to set
     */
    public void setCpuPercent(Double cpuPercent) {
        this.cpuPercent = cpuPercent;
    }

    /**
     * @return the readyPercent
     */
    @XmlAttribute
    public Double getReadyPercent() {
        return readyPercent;
    }

    /**
     * @param readyPercent the readyPercent to set
     */
    public void setReadyPercent(Double readyPercent) {
        this.readyPercent = readyPercent;
    }

    /**
     * @return the swapWaitPercent
     */
    @XmlAttribute
    public Double getSwapWaitPercent() {
        return swapWaitPercent;
    }

    /**
     * @param swapWaitPercent the swapWaitPercent to set
     */
    public void setSwapWaitPercent(Double swapWaitPercent) {
        this.swapWaitPercent = swapWaitPercent;
    }

    /**
     * @return the changeMBPerDay
     */
    @XmlAttribute
    public Double getChangeMBPerDay() {
        return changeMBPerDay;
    }

    /**
     * @param changeMBPerDay the changeMBPerDay to set
     */
    public void setChangeMBPerDay(Double changeMBPerDay) {
        this.changeMBPerDay = changeMBPerDay;
    }

    /**
     * Written as a child element rather than an attribute, because it is a nested object and not a
     * single value.
     */
    @XmlElement
    public ReplicationStat getReplication() {
        return replication;
    }

    public void setReplication(ReplicationStat replication) {
        this.replication = replication;
    }

}
