/*
 * Holds three guest OS strings reported for a VM as a mutable bean with plain getters and setters
 * and no checks, so any field may be null.
 */
package com.pelvemex.vm.vcenter;

/**
 * Guest operating system properties that the hypervisor reports for a VM.
 */
public class VmGuestOsInfo {

    private String guestFullName;
    private String guestId;
    private String ipAddress;

    public String getGuestFullName() {
        return guestFullName;
    }

    public void setGuestFullName(String guestFullName) {
        this.guestFullName = guestFullName;
    }

    public String getGuestId() {
        return guestId;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public String toString() {
        // A null field prints as the word null, and the leading space lets this text follow other
        // log text directly.
        return " guestFullName=" + guestFullName + " guestId=" + guestId + " ipAddress=" + ipAddress;
    }
}
