/*
 * Lists failed components as a root XML element, together with the time the list was sampled. The
 * components sit inside a failedComponents wrapper with one failedComponent child each. sampleTime
 * is its own child element and is left out while null.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bean containing information of failed components
 */
@XmlRootElement
public class ApplianceFailedComponents extends PelvemexObject {

    private Date sampleTime;
    private List<ApplianceFailedComponent> failedComponents;

    public ApplianceFailedComponents() {
    }

    @Override
    protected void initialize() {
        this.failedComponents = new ArrayList<>();
    }

    @XmlElementWrapper(name = "failedComponents")
    @XmlElement(name = "failedComponent")
    public List<ApplianceFailedComponent> getFailedComponents() {
        return failedComponents;
    }

    public void setFailedComponents(List<ApplianceFailedComponent> failedComponents) {
        this.failedComponents = failedComponents;
    }

    @XmlElement
    public Date getSampleTime() {
        return sampleTime;
    }

    public void setSampleTime(Date sampleTime) {
        this.sampleTime = sampleTime;
    }
}
