package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Failed components on the appliance.
 *
 */

@XmlRootElement
public class ApplianceFailedComponents extends PelvemexObject {

    /**
     * Detailed information about failed components.
     */
    private List<ApplianceFailedComponent> failedComponents;

    /**
     * Time at which the sample was collected.
     */
    private Date sampleTime;

    /**
     * Puts an empty list in place when the PelvemexObject hook runs, so the getter returns an empty
     * list, not null; setFailedComponents can still store null.
     */
    @Override
    protected void initialize() {
        failedComponents = new ArrayList<>();
    }

    /**
     * @return Detailed information about failed components.
     */
    @XmlElement(name = "failedComponents")
    public List<ApplianceFailedComponent> getFailedComponents() {
        // Returns the live list, not a copy. With no wrapper, each entry is marshalled as its own
        // failedComponents element.
        return failedComponents;
    }

    public void setFailedComponents(List<ApplianceFailedComponent> failedComponents) {
        this.failedComponents = failedComponents;
    }

    /**
     * @return Time at which the sample was collected.
     */
    @XmlElement
    public Date getSampleTime() {
        return sampleTime;
    }

    public void setSampleTime(Date sampleTime) {
        this.sampleTime = sampleTime;
    }
}
