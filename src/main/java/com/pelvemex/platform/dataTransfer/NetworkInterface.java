/*
 * Describes one network interface by name, link status, DHCP and ten-gigabit flags and an optional
 * IP address, with a copy constructor and an XStream alias for serialization.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("NetworkInterface")
public class NetworkInterface extends Deserializable {
    public enum Status {
        UP,
        DOWN
    }

    private String name;
    private Status status;
    /**
     * Boxed, so the value can be absent; isDhcp and isTenGig unbox it and throw
     * NullPointerException when it was never set, as after the no-argument constructor.
     */
    private Boolean dhcp;
    private Boolean tenGig;
    @OptionalField
    private String ipAddress;

    public NetworkInterface() {
    }

    /**
     * A null source gives an object with every field null; otherwise all five fields are copied by
     * reference, and strings, the enum and boxed flags hold no shared mutable state.
     */
    public NetworkInterface(NetworkInterface source) {
        this();
        if (source == null) {
            return;
        }
        this.name = source.name;
        this.status = source.status;
        this.dhcp = source.dhcp;
        this.tenGig = source.tenGig;
        this.ipAddress = source.ipAddress;
    }

    public NetworkInterface(String name, Status status, boolean dhcp, boolean tenGig) {
        // Delegates with a null IP address.
        this(name, status, dhcp, tenGig, null);
    }

    public NetworkInterface(String name, Status status, boolean dhcp, boolean tenGig, String ipAddress) {
        this.name = name;
        this.status = status;
        this.dhcp = dhcp;
        this.tenGig = tenGig;
        this.ipAddress = ipAddress;
    }

    /**
     *
     * @return the interface's name, e.g. eth0
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the interface's link status, such as UP or DOWN
     */
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * @return whether this interface is dhcp enabled
     */
    public boolean isDhcp() {
        return dhcp;
    }

    public boolean isTenGig() {
        return tenGig;
    }

    public void setTenGig(boolean tenGig) {
        this.tenGig = tenGig;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
