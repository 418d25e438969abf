/*
 * JAXB binding for the getDailySnapshotSchedulesResponse root element, which holds a list of
 * DailySnapshotSchedule under field access.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.DailySnapshotSchedule;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getDailySnapshotSchedulesResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDailySnapshotSchedulesResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetDailySnapshotSchedulesResponse {

    /**
     * Each item in the list is written as its own repeated, unqualified return element, and a null
     * or empty list writes none. The underscore is there because return is a Java keyword.
     */
    @XmlElement(name = "return", namespace = "")
    private List<DailySnapshotSchedule> _return;

    public List<DailySnapshotSchedule> getReturn() {
        return this._return;
    }

    public void setReturn(List<DailySnapshotSchedule> _return) {
        this._return = _return;
    }

}
