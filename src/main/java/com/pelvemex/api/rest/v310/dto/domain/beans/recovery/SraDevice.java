/*
 * Adds per-device outcome data to the base device fields: a warning, an error, a success, a
 * snapshot, a recovery point and a sync state. The warning and error both use SraError. Each is an
 * optional child element, and a null field is not written. The same type serves as TargetDevice in
 * failover results and as SourceDevice in prepare-failover results.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;

@Undocumented
public class SraDevice extends SraBaseDevice {

    private SraError warning;
    private SraError error;
    private SraSuccess success;
    private SraSnapshot snapshot;
    private SraRecoveryPoint recoveryPoint;
    private SraDeviceSync deviceSync;
       
    @XmlElement (name = "Error")
    public SraError getError() {
        return error;
    }

    public void setError(SraError error) {
        this.error = error;
    }

    /**
     * Shares the SraError type with the error element, so only the element name tells a warning
     * from an error in the XML.
     */
    @XmlElement(name = "warning")
    public SraError getWarning() {
        return warning;
    }

    public void setWarning(SraError warning) {
        this.warning = warning;
    }

    @XmlElement(name = "Success")
    public SraSuccess getSuccess() {
        return success;
    }

    public void setSuccess(SraSuccess success) {
        this.success = success;
    }

    
    @XmlElement(name = "Snapshot")
    public SraSnapshot getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(SraSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    @XmlElement(name = "RecoveryPoint")
    public SraRecoveryPoint getRecoveryPoint() {
        return recoveryPoint;
    }

    public void setRecoveryPoint(SraRecoveryPoint recoveryPoint) {
        this.recoveryPoint = recoveryPoint;
    }
    
    @XmlElement(name = "DeviceSync")
    public SraDeviceSync getDeviceSync() {
        return deviceSync;
    }

    public void setDeviceSync(SraDeviceSync deviceSync) {
        this.deviceSync = deviceSync;
    }

    @Override
    public String toString() {
        return "SraDevice [warning=" + warning + ", error=" + error + ", success=" + success + ", snapshot=" + snapshot
                + ", recoveryPoint=" + recoveryPoint + ", deviceSync=" + deviceSync + "]";
    }

   
}
