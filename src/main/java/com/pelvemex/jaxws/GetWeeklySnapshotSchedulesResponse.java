/*
 * Maps a list of weekly snapshot schedules to the getWeeklySnapshotSchedulesResponse root element
 * in the pelvemex ws namespace. Because access is by field, JAXB reads and writes _return
 * directly, and the accessors serve only Java callers.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.WeeklySnapshotSchedule;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getWeeklySnapshotSchedulesResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlRootElement(name = "getWeeklySnapshotSchedulesResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetWeeklySnapshotSchedulesResponse {

    /**
     * Each list item becomes its own "return" child element with no namespace. A null or empty
     * list writes no such element.
     */
    @XmlElement(name = "return", namespace = "")
    private List<WeeklySnapshotSchedule> _return;

    /**
     * Gets the value of the return property.
     *
     * @return
     *     possible object is
     *     {@link List }
     *
     */
    public List<WeeklySnapshotSchedule> getReturn() {
        return this._return;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show up in this response.
     */
    public void setReturn(List<WeeklySnapshotSchedule> _return) {
		this._return = _return;
	}

}
