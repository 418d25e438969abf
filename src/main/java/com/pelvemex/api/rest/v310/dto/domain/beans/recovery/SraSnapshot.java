/*
 * Describes one snapshot by an id attribute, a device identity and a recovery point, each bound
 * for XML, with toString printing all three.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Snapshot
 */
@Undocumented
@XmlType(name = "Snapshot")
public class SraSnapshot {

    /**
     * Defaults to latest, so a snapshot built without setId serializes with id latest. setId(null)
     * removes that default, and the attribute is then omitted.
     */
    private String id = "latest";
    /**
     * The identity and recovery point start null and are left out of the XML until set.
     */
    private SraDeviceIdentity identity;
    private SraRecoveryPoint recoveryPoint;


    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlElement(name = "Identity")
    public SraDeviceIdentity getIdentity() {
        return identity;
    }

    public void setIdentity(SraDeviceIdentity identity) {
        this.identity = identity;
    }

    @XmlElement(name = "RecoveryPoint")
    public SraRecoveryPoint getRecoveryPoint() {
        return recoveryPoint;
    }

    public void setRecoveryPoint(SraRecoveryPoint recoveryPoint) {
        this.recoveryPoint = recoveryPoint;
    }

    @Override
    public String toString() {
        return "SraSnapshot [id=" + id + ", identity=" + identity + ", recoveryPoint=" + recoveryPoint
                + "]";
    }

}
