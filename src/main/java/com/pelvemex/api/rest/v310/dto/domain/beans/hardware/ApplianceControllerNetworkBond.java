/*
 * Models one network bond on an appliance controller for XML binding: its address settings, a bond
 * type and a list of member ports. The nested enum pairs each bond type with an integer code and
 * can look a type up either by its name, ignoring case, or by that code. When initialize runs, the
 * bond defaults to the data type, with a name copied from that type and an empty port list.
 * setType fills in the name only while the name is still blank.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ApplianceControllerNetworkBond extends PelvemexObject {
    /**
     * Each constant carries a fixed integer code, 0 through 4 in declaration order. JAXB writes
     * the constant's name, not the code.
     */
    public enum ApplianceControllerNetworkBondType {
        NET_BOND_UNKNOWN(0),
        NET_BOND_ADMIN(1),
        NET_BOND_DATA(2),
        NET_BOND_REPL(3),
        NET_BOND_IPMI(4);

        private int typeValue;

        private ApplianceControllerNetworkBondType(int typeValue) {
            this.typeValue = typeValue;
        }

        public int getTypeValue() {
            return typeValue;
        }

        /**
         * Compares against each constant's name with equalsIgnoreCase, so "net_bond_admin" returns
         * NET_BOND_ADMIN. A null or unknown name matches nothing and ends in
         * IllegalArgumentException.
         */
        public static ApplianceControllerNetworkBondType getType(String name) {
            for (ApplianceControllerNetworkBondType type : ApplianceControllerNetworkBondType.values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("state '" + name + "' does not match existing type values.");
        }

        /**
         * Scans the constants for the matching code, so 3 gives NET_BOND_REPL, while 5 or -1
         * throws IllegalArgumentException.
         */
        public static ApplianceControllerNetworkBondType getTypeByValue(int value) {
            for (ApplianceControllerNetworkBondType type : ApplianceControllerNetworkBondType.values()) {
                if (type.typeValue == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("state '" + value + "' does not match existing type values.");
        }

        /**
         * Reuses getTypeByValue and turns its exception into false, so 4 gives true and 9 gives
         * false.
         */
        public static boolean matchesValue(int value) {
            try {
                getTypeByValue(value);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }
    }

    private String locator;
    private String status;
    private String name;
    private String macAddress;
    private String ipaddr;
    private String netmask;
    private String gateway;
    private List<ApplianceControllerNetworkBondPort> ports;

    private ApplianceControllerNetworkBondType type;

    /**
     * Sets the default type before deriving the name from it. Enum toString is not overridden, so
     * the name becomes "NET_BOND_DATA".
     */
    @Override
    protected void initialize() {
        type = ApplianceControllerNetworkBondType.NET_BOND_DATA;
        name = type.toString();

        ports = new ArrayList<>();
    }

    @XmlAttribute
    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    @XmlAttribute
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String bondName) {
        this.name = bondName;
    }

    @XmlAttribute
    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @XmlAttribute
    public String getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
    }

    @XmlAttribute
    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    @XmlAttribute
    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    @XmlElement(name = "ports")
    public List<ApplianceControllerNetworkBondPort> getPorts() {
        return ports;
    }

    public void setPorts(List<ApplianceControllerNetworkBondPort> ports) {
        this.ports = ports;
    }

    @XmlAttribute
    public ApplianceControllerNetworkBondType getType() {
        return type;
    }

    /**
     * The name is only replaced when it is null or empty. Once initialize has set it to
     * "NET_BOND_DATA", setType(NET_BOND_ADMIN) changes the type but keeps that name. Passing null
     * while the name is blank throws NullPointerException at type.toString().
     */
    public void setType(ApplianceControllerNetworkBondType type) {
        this.type = type;

        if (name == null || name.length() == 0) {
            this.name = type.toString();
        }
    }
}
