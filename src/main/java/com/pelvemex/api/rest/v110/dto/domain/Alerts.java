/*
 * Carries a list of appliance alerts as an XML root element, optionally identified by a Uuid.
 */
package com.pelvemex.api.rest.v110.dto.domain;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.alerts.ApplianceAlert;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Schema for all system alerts.
 *
 */
@XmlRootElement
public class Alerts extends ManagedEntity {

    /**
     * Starts as an empty list, so a new instance marshals an empty wrapper and callers can add to
     * getAlerts directly; setAlerts may replace it with null.
     */
    private List<ApplianceAlert> alerts = new ArrayList<ApplianceAlert>();

    public Alerts() {
    }

    public Alerts(Uuid u) {
        super(u);
    }

    /**
     * Wrapper and items share the name, so the XML nests one alerts element per alert inside an
     * outer alerts element.
     */
    @XmlElementWrapper(name = "alerts")
    @XmlElement(name = "alerts")
    public List<ApplianceAlert> getAlerts() {
        return alerts;
    }

    public void setAlerts(List<ApplianceAlert> alerts) {
        this.alerts = alerts;
    }
}
