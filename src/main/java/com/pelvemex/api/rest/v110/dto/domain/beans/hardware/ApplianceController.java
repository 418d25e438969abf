/*
 * Describes one controller as a root XML element, with scalar details as attributes and its
 * components, temperatures and network bonds as child elements. Components and bonds are each
 * wrapped in a plural element that holds singular children. Each temperature is instead written
 * directly as a repeated temperatures element with no wrapper. The initialize hook gives all three
 * lists empty instances, and addNetworkBond also builds its list on demand.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bean containing appliance controller information.
 */
@XmlRootElement
public class ApplianceController extends PelvemexObject {

    private String locator;
    /**
     * The role is ACTIVE or STANDBY and is written by constant name; a null role leaves the
     * attribute out.
     */
    private ApplianceControllerRole role;
    private String state;
    private String osVersion = "";
    private List<ApplianceComponent> components;
    private List<Temperature> temperatures;
    private List<ApplianceControllerNetworkBond> networkBonds;

    public enum ApplianceControllerRole {
        ACTIVE,
        STANDBY
    }

    public ApplianceController() {
    }

    @Override
    protected void initialize() {
        components = new ArrayList<>();
        temperatures = new ArrayList<>();
        networkBonds = new ArrayList<>();
    }

    @XmlElement(name = "temperatures")
    public List<Temperature> getTemperatures() {
        return temperatures;
    }

    public void setTemperatures(List<Temperature> temperatures) {
        this.temperatures = temperatures;
    }

    @XmlAttribute
    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    @XmlAttribute
    public ApplianceControllerRole getRole() {
        return role;
    }

    public void setRole(ApplianceControllerRole role) {
        this.role = role;
    }

    @XmlAttribute
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @XmlAttribute
    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    @XmlElementWrapper(name = "components")
    @XmlElement(name = "component")
    public List<ApplianceComponent> getComponents() {
        return components;
    }

    public void setComponents(List<ApplianceComponent> components) {
        this.components = components;
    }

    @XmlElementWrapper(name = "networkBonds")
    @XmlElement(name = "networkBond")
    public List<ApplianceControllerNetworkBond> getNetworkBonds() {
        return networkBonds;
    }

    public void setNetworkBonds(List<ApplianceControllerNetworkBond> networkBonds) {
        this.networkBonds = networkBonds;
    }

    public void addNetworkBond(ApplianceControllerNetworkBond nb) {
        // Covers the case where initialize has not run or setNetworkBonds was given null, so
        // appending never fails on a missing list.
        if (this.networkBonds == null) {
            this.networkBonds = new ArrayList<>();
        }

        this.networkBonds.add(nb);
    }
}
