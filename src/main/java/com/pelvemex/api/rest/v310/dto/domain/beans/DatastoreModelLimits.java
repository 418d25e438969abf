/*
 * Holds per-model VMstore limits and weights as a plain JAXB bean: each of the sixteen properties
 * is a private boxed field with a getter mapped to an XML attribute and a plain setter. There is
 * no logic and no check between fields. Because of @XmlRootElement, an instance can be marshalled
 * as a document of its own, unlike the @XmlType beans beside it.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Limits for a particular model of VMstore.
 */
@XmlRootElement
@Undocumented
public class DatastoreModelLimits extends PelvemexObject {

    /**
     * Every field is a wrapper type, so each property starts null until set. JAXB writes no
     * attribute for a null value, so a limit that is never set is left out of the XML rather than
     * sent as 0 or false.
     */
    private Double flashSizeGiB;
    /**
     * Reading an unset Integer into an int unboxes null and throws NullPointerException, as in int
     * max = limits.getOperationsNormalizedIopsMax(). Callers must null-check before doing
     * arithmetic.
     */
    private Integer operationsNormalizedIopsMax;
    private Integer operationsBackEndIopsMax;
    /**
     * Has three states: TRUE, FALSE, or null when never set.
     * Boolean.TRUE.equals(getSupportsDedup()) treats null as false without throwing.
     */
    private Boolean supportsDedup;
    private Boolean supportsCompression;
    private Integer vmsSupportedMax;
    private Integer vdisksSupportedMax;
    /**
     * Kept apart from vmsSupportedMax; nothing here ties the two together or compares one with the
     * other.
     */
    private Integer vmsSupportedMaxForHFS;
    /**
     * A GiB value like flashSizeGiB, but the class never compares the two, so a threshold above
     * the flash size is accepted as is.
     */
    private Double flashSizeEvictionThresholdGiB;
    /**
     * The seven weight fields from here on are independent Doubles. Nothing here requires them to
     * be non-negative, bounded or to add up to any total.
     */
    private Double truReadIopsWeight;
    private Double truReadBytesWeight;
    private Double truWriteIopsWeight;
    private Double truWriteBytesWeight;
    private Double tgcTruWeight;
    private Double truReplicationIncomingWeight;
    private Double truReplicationOutgoingWeight;

    /**
     * As with every getter here, JAXB takes the attribute name from the property, so this one
     * appears as flashSizeGiB. Renaming a getter renames the attribute that clients see.
     */
    @XmlAttribute
    public Double getFlashSizeGiB() {
        return flashSizeGiB;
    }

    /**
     * Setters take the boxed type, so passing null clears a value back to unset. JAXB also calls
     * them when reading XML into the bean.
     */
    public void setFlashSizeGiB(Double flashSizeGiB) {
        this.flashSizeGiB = flashSizeGiB;
    }

    @XmlAttribute
    public Integer getOperationsNormalizedIopsMax() {
        return operationsNormalizedIopsMax;
    }

    public void setOperationsNormalizedIopsMax(Integer operationsNormalizedIopsMax) {
        this.operationsNormalizedIopsMax = operationsNormalizedIopsMax;
    }

    @XmlAttribute
    public Integer getOperationsBackEndIopsMax() {
        return operationsBackEndIopsMax;
    }

    public void setOperationsBackEndIopsMax(Integer operationsBackEndIopsMax) {
        this.operationsBackEndIopsMax = operationsBackEndIopsMax;
    }

    @XmlAttribute
    public Boolean getSupportsDedup() {
        return supportsDedup;
    }

    public void setSupportsDedup(Boolean supportsDedup) {
        this.supportsDedup = supportsDedup;
    }

    @XmlAttribute
    public Boolean getSupportsCompression() {
        return supportsCompression;
    }

    public void setSupportsCompression(Boolean supportsCompression) {
        this.supportsCompression = supportsCompression;
    }

    @XmlAttribute
    public Integer getVmsSupportedMax() {
        return vmsSupportedMax;
    }

    public void setVmsSupportedMax(Integer vmsSupportedMax) {
        this.vmsSupportedMax = vmsSupportedMax;
    }

    @XmlAttribute
    public Integer getVdisksSupportedMax() {
        return vdisksSupportedMax;
    }

    public void setVdisksSupportedMax(Integer vdisksSupportedMax) {
        this.vdisksSupportedMax = vdisksSupportedMax;
    }

    /**
     * The attribute keeps the trailing capitals of the getter and appears as
     * vmsSupportedMaxForHFS.
     */
    @XmlAttribute
    public Integer getVmsSupportedMaxForHFS() {
        return vmsSupportedMaxForHFS;
    }

    public void setVmsSupportedMaxForHFS(Integer vmsSupportedMaxForHFS) {
        this.vmsSupportedMaxForHFS = vmsSupportedMaxForHFS;
    }

    @XmlAttribute
    public Double getFlashSizeEvictionThresholdGiB() {
        return flashSizeEvictionThresholdGiB;
    }

    public void setFlashSizeEvictionThresholdGiB(Double flashSizeEvictionThresholdGiB) {
        this.flashSizeEvictionThresholdGiB = flashSizeEvictionThresholdGiB;
    }

    @XmlAttribute
    public Double getTruReadIopsWeight() {
        return truReadIopsWeight;
    }

    public void setTruReadIopsWeight(Double truReadIopsWeight) {
        this.truReadIopsWeight = truReadIopsWeight;
    }

    @XmlAttribute
    public Double getTruReadBytesWeight() {
        return truReadBytesWeight;
    }

    public void setTruReadBytesWeight(Double truReadBytesWeight) {
        this.truReadBytesWeight = truReadBytesWeight;
    }

    @XmlAttribute
    public Double getTruWriteIopsWeight() {
        return truWriteIopsWeight;
    }

    public void setTruWriteIopsWeight(Double truWriteIopsWeight) {
        this.truWriteIopsWeight = truWriteIopsWeight;
    }

    @XmlAttribute
    public Double getTruWriteBytesWeight() {
        return truWriteBytesWeight;
    }

    public void setTruWriteBytesWeight(Double truWriteBytesWeight) {
        this.truWriteBytesWeight = truWriteBytesWeight;
    }

    @XmlAttribute
    public Double getTgcTruWeight() {
        return tgcTruWeight;
    }

    public void setTgcTruWeight(Double tgcTruWeight) {
        this.tgcTruWeight = tgcTruWeight;
    }

    @XmlAttribute
    public Double getTruReplicationIncomingWeight() {
        return truReplicationIncomingWeight;
    }

    public void setTruReplicationIncomingWeight(Double truReplicationIncomingWeight) {
        this.truReplicationIncomingWeight = truReplicationIncomingWeight;
    }

    @XmlAttribute
    public Double getTruReplicationOutgoingWeight() {
        return truReplicationOutgoingWeight;
    }

    public void setTruReplicationOutgoingWeight(Double truReplicationOutgoingWeight) {
        this.truReplicationOutgoingWeight = truReplicationOutgoingWeight;
    }
}
