/*
 * Describes a controller network bond as a JAXB type nested under a controller, with scalar
 * attributes and a wrapped list of port elements. The nested enum pairs each bond type with an
 * integer code. It offers lookup by case-insensitive name or by code, and both lookups throw
 * IllegalArgumentException when nothing matches. initialize sets the type to NET_BOND_DATA and the
 * name to that constant's name. setType fills the name from the type only while the name is null
 * or empty.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Bean containing information about a controller network bond.
 */
@XmlType
public class ApplianceControllerNetworkBond extends PelvemexObject {

    private String locator;
    private String status;
    private String name;
    private String macAddress;
    private List<ApplianceControllerNetworkBondPort> ports;
    private ApplianceControllerNetworkBondType type;

    public enum ApplianceControllerNetworkBondType {
        NET_BOND_UNKNOWN(0),
        NET_BOND_ADMIN(1),
        NET_BOND_DATA(2),
        NET_BOND_REPL(3);
        private int typeValue;

        ApplianceControllerNetworkBondType(int typeValue) {
            this.typeValue = typeValue;
        }

        public int getTypeValue() {
            return this.typeValue;
        }

        /**
         * Scans the constants in declaration order and compares names ignoring case, so
         * "net_bond_repl" yields NET_BOND_REPL. A null or unknown name matches nothing and throws.
         */
        public static ApplianceControllerNetworkBondType getType(String name) {
            ApplianceControllerNetworkBondType[] types = ApplianceControllerNetworkBondType.values();
            for (ApplianceControllerNetworkBondType type : types) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("state '" + name + "' does not match existing type values.");
        }

        public static ApplianceControllerNetworkBondType getTypeByValue(int value) {
            ApplianceControllerNetworkBondType[] types = ApplianceControllerNetworkBondType.values();
            for (ApplianceControllerNetworkBondType type : types) {
                if (type.typeValue == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("state '" + value + "' does not match existing type values.");
        }

        /**
         * Turns the lookup's exception into a boolean, so 2 gives true and 4 gives false.
         */
        public static boolean matchesValue(int value) {
            try {
                getTypeByValue(value);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    public ApplianceControllerNetworkBond() {
    }

    @Override
    protected void initialize() {
        this.type = ApplianceControllerNetworkBondType.NET_BOND_DATA;
        // The name becomes "NET_BOND_DATA" here. A later setType(NET_BOND_ADMIN) then keeps that
        // name, because the name is no longer empty.
        this.name = this.type.toString();
        this.ports = new ArrayList<>();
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

    public void setName(final String bondName) {
        this.name = bondName;
    }

    @XmlAttribute
    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(final String macAddress) {
        this.macAddress = macAddress;
    }

    @XmlElementWrapper(name = "ports")
    @XmlElement(name = "port")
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

    public void setType(ApplianceControllerNetworkBondType type) {
        this.type = type;
        // A non-empty name is never replaced: with "bond0" the name stays, while with "" or null,
        // setType(NET_BOND_REPL) sets it to "NET_BOND_REPL". Call setName after setType if the
        // name should not follow the type.
        if (null == this.name || this.name.length() == 0) {
            this.name = type.toString();
        }
    }
}
