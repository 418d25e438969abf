/*
 * JAXB binding for the getHourlySnapshotSchedulesResponse root element, which holds a list of
 * HourlySnapshotSchedule under field access.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.HourlySnapshotSchedule;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getHourlySnapshotSchedulesResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getHourlySnapshotSchedulesResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetHourlySnapshotSchedulesResponse {

    /**
     * Each item in the list becomes a separate, unqualified return element, and a null or empty
     * list produces none. The underscore avoids the Java keyword return.
     */
    @XmlElement(name = "return", namespace = "")
    private List<HourlySnapshotSchedule> _return;

    public List<HourlySnapshotSchedule> getReturn() {
        return this._return;
    }

    public void setReturn(List<HourlySnapshotSchedule> _return) {
        this._return = _return;
    }

}
