package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a single appliance controller.
 */
@XmlRootElement
public class ApplianceController extends PelvemexObject {

    /**
     * The controller's role.
     */
    public enum ApplianceControllerRole {
        ACTIVE, STANDBY, REMOVED
    }

    private String locator;
    private ApplianceControllerRole role;
    private String state;
    private List<ApplianceComponent> components;
    private List<Temperature> temperatures;
    private List<DOM> doms;
    private List<ApplianceControllerNetworkBond> networkBonds;
    /**
     * osVersion starts as an empty string rather than null, so getOsVersion() returns "" until it
     * is set. The setter still accepts null.
     */
    private String osVersion = "";
    private String customerModel;

    /**
     * When initialize() runs, all four lists start empty so callers can add to them directly.
     * locator, role, state and customerModel stay null.
     */
    @Override
    protected void initialize() {
        components = new ArrayList<>();
        temperatures = new ArrayList<>();
        doms = new ArrayList<>();
        networkBonds = new ArrayList<>();
    }

    /**
     * @return the temperatures
     */
    @XmlElement(name = "temperatures")
    public List<Temperature> getTemperatures() {
        return temperatures;
    }

    /**
     * @param temperatures the temperatures to set
     */
    public void setTemperatures(List<Temperature> temperatures) {
        // The list passed in is kept as is, so later changes the caller makes to it show through
        // the getter. Null is also accepted. The same holds for the other list setters.
        this.temperatures = temperatures;
    }

    /**
     * @return the doms
     */
    @XmlElement(name = "doms")
    public List<DOM> getDoms() {
        return doms;
    }

    /**
     * @param doms the doms to set
     */
    public void setDoms(List<DOM> doms) {
        this.doms = doms;
    }

    /**
     * @return the external name of this controller
     */
    @XmlAttribute
    public String getLocator() {
        return locator;
    }

    /**
     * @param locator the external name of this controller to set
     */
    public void setLocator(String locator) {
        this.locator = locator;
    }

    /**
     * @return the role of this controller
     */
    @XmlAttribute
    public ApplianceControllerRole getRole() {
        return role;
    }

    /**
     * @param role the role of this controller
     */
    public void setRole(ApplianceControllerRole role) {
        this.role = role;
    }

    /**
     * @return the current health state of this controller
     */
    @XmlAttribute
    public String getState() {
        return state;
    }

    /**
     * @param state the current health state of this controller
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * @return the OS version for this controller
     */
    @XmlAttribute
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * @param osVersion the OS version for this controller
     */
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * @return the list of components for this controller.
     */
    @XmlElement(name = "components")
    public List<ApplianceComponent> getComponents() {
        return components;
    }

    /**
     * @param components the list of components for this controller
     */
    public void setComponents(List<ApplianceComponent> components) {
        this.components = components;
    }

    /**
     * @return the list of network bonds for this controller.
     */
    @XmlElement(name = "networkBonds")
    public List<ApplianceControllerNetworkBond> getNetworkBonds() {
        return networkBonds;
    }

    /**
     * @param networkBonds the list of network bonds for this controller
     */
    public void setNetworkBonds(List<ApplianceControllerNetworkBond> networkBonds) {
        this.networkBonds = networkBonds;
    }

    /**
     * The list is created here if it is null, for example after setNetworkBonds(null). Null bonds
     * and duplicates are added as given. The other lists have no such add method.
     */
    public void addNetworkBond(ApplianceControllerNetworkBond nb) {
        if (networkBonds == null) {
            networkBonds = new ArrayList<>();
        }

        networkBonds.add(nb);
    }

    /**
     * @return the customer model
     */
    @XmlAttribute
    public String getCustomerModel() {
        return customerModel;
    }

    /**
     * @param customerModel the customer model name
     */
    public void setCustomerModel(final String customerModel) {
        this.customerModel = customerModel;
    }
}
