/*
 * A JAXB bean reporting the sync of one device: the id goes out as an XML attribute, and the
 * status, percent done and seconds left go out as child elements, all read through the annotated
 * getters.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Progress of a sync of a device: inProgress with the percent done and the time left, or complete.
 */
@Undocumented
@XmlType(name = "DeviceSync")
public class SraDeviceSync {

    private String id;
    private String status;
    /**
     * Primitive int, so an unset progress still serializes as 0 rather than being left out; the
     * setter does not bound it to the 0 through 100 range.
     */
    private int progress;
    /**
     * Also defaults to 0 when never set, so a sync reported without an estimate still emits 0 for
     * this element.
     */
    private int remainingTimeEstimateInSeconds;

    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlElement(name = "Status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @XmlElement(name = "Progress")
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @XmlElement(name = "RemainingTimeEstimateInSeconds")
    public int getRemainingTimeEstimateInSeconds() {
        return remainingTimeEstimateInSeconds;
    }

    public void setRemainingTimeEstimateInSeconds(int remainingTimeEstimateInSeconds) {
        this.remainingTimeEstimateInSeconds = remainingTimeEstimateInSeconds;
    }

    @Override
    public String toString() {
        return "SraDeviceSync [id=" + id + ", status=" + status + ", progress=" + progress + ", remainingTimeEstimateInSeconds=" + remainingTimeEstimateInSeconds + "]";
    }
}
