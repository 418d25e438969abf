/*
 * Defines the shared shape of histogram samples, a set of JAXB-bound properties that concrete
 * root-element subclasses inherit unchanged. Each value is exposed through a public getter marked
 * as an XML attribute, with a plain setter beside it, so an instance is filled field by field and
 * then marshalled. Every property is an object type, so any value that was never set stays null.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.histogram;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.joda.time.DateTime;

@Undocumented
@XmlType
public abstract class BaseHistogram extends PelvemexObject {
    /**
     * Marshalled through the DateTimeAdapter that this package's package-info registers for Joda
     * DateTime.
     */
    private DateTime sampleTime;
    private String pelvemexId;
    /**
     * As a List bound to an attribute, JAXB writes it as one whitespace-separated attribute value,
     * not as repeated elements.
     */
    private List<Long> blockHistogram;
    private Long bytesCountedAgainstGroup;
    private Long liveLogicalBlocksInFlash;
    private Long liveLogicalBlocksTotal;

    @XmlAttribute
    public DateTime getSampleTime() {
        return sampleTime;
    }

    @XmlAttribute
    public String getPelvemexId() {
        return pelvemexId;
    }

    @XmlAttribute
    public List<Long> getBlockHistogram() {
        return blockHistogram;
    }

    @XmlAttribute
    public Long getLiveLogicalBlocksInFlash() {
        return liveLogicalBlocksInFlash;
    }

    @XmlAttribute
    public Long getLiveLogicalBlocksTotal() {
        return liveLogicalBlocksTotal;
    }

    @XmlAttribute
    public Long getBytesCountedAgainstGroup() {
        return bytesCountedAgainstGroup;
    }

    /**
     * Setters carry no annotations; JAXB pairs each with its annotated getter to read values back
     * on unmarshal.
     */
    public void setPelvemexId(String pelvemexId) {
        this.pelvemexId = pelvemexId;
    }

    public void setBlockHistogram(List<Long> blockHistogram) {
        this.blockHistogram = blockHistogram;
    }

    public void setLiveLogicalBlocksInFlash(Long liveLogicalBlocksInFlash) {
        this.liveLogicalBlocksInFlash = liveLogicalBlocksInFlash;
    }

    public void setLiveLogicalBlocksTotal(Long liveLogicalBlocksTotal) {
        this.liveLogicalBlocksTotal = liveLogicalBlocksTotal;
    }

    public void setBytesCountedAgainstGroup(Long bytesCountedAgainstGroup) {
        this.bytesCountedAgainstGroup = bytesCountedAgainstGroup;
    }

    public void setSampleTime(DateTime sampleTime) {
        this.sampleTime = sampleTime;
    }
}
