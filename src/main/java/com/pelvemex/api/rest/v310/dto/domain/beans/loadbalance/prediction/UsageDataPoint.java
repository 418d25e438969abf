/*
 * Records one sample of usage figures: a timestamp, physical and logical space in bytes, an IO
 * load value, and block and byte access counts split into disk reads and totals. VMstoreUsage
 * holds a list of these. Unlike the prediction types, it has no JAXB annotations on its getters
 * and no toString override.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlType;

@XmlType
@Undocumented
public class UsageDataPoint extends PelvemexObject {

    /**
     * Every field is a boxed type, so an unset metric stays null instead of reading as zero;
     * callers that unbox a getter result must check for null first.
     */
    private Long timeStamp;
    private Long spacePhysicalInBytes;
    private Double ioLoad;
    private Long spaceLogicalInBytes;
    /**
     * The disk-read counts sit beside matching totals, once for blocks and once for bytes, so each
     * disk-read figure is paired with a total in the same unit.
     */
    private Long blockAccessesDiskRead;
    private Long blockAccessesTotal;
    private Long byteAccessesDiskRead;
    private Long byteAccessesTotal;

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Long getSpacePhysicalInBytes() {
        return spacePhysicalInBytes;
    }

    public void setSpacePhysicalInBytes(Long spacePhysicalInBytes) {
        this.spacePhysicalInBytes = spacePhysicalInBytes;
    }

    public Double getIoLoad() {
        return ioLoad;
    }

    public void setIoLoad(Double ioLoad) {
        this.ioLoad = ioLoad;
    }

    public Long getSpaceLogicalInBytes() {
        return spaceLogicalInBytes;
    }

    public void setSpaceLogicalInBytes(Long spaceLogicalInBytes) {
        this.spaceLogicalInBytes = spaceLogicalInBytes;
    }

    public Long getBlockAccessesDiskRead() {
        return blockAccessesDiskRead;
    }

    public void setBlockAccessesDiskRead(Long blockAccessesDiskRead) {
        this.blockAccessesDiskRead = blockAccessesDiskRead;
    }

    public Long getBlockAccessesTotal() {
        return blockAccessesTotal;
    }

    public void setBlockAccessesTotal(Long blockAccessesTotal) {
        this.blockAccessesTotal = blockAccessesTotal;
    }

    public Long getByteAccessesDiskRead() {
        return byteAccessesDiskRead;
    }

    public void setByteAccessesDiskRead(Long byteAccessesDiskRead) {
        this.byteAccessesDiskRead = byteAccessesDiskRead;
    }

    public Long getByteAccessesTotal() {
        return byteAccessesTotal;
    }

    public void setByteAccessesTotal(Long byteAccessesTotal) {
        this.byteAccessesTotal = byteAccessesTotal;
    }
}
