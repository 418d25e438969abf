package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Pelvemex session statistics.
 */
@XmlRootElement
public class SessionStats extends PelvemexObject {
    
    /**
     * Primitive long, so it reads 0 when never set.
     */
    private long durationInMilliseconds;
    
    /**
     * @return Duration of the REST API call in milliseconds.
     */
    @XmlAttribute
    public long getDurationInMilliseconds() {
        return durationInMilliseconds;
    }
    
    /**
     * @param durationInMilliseconds Duration of the REST API call in milliseconds.
     */
    public void setDurationInMilliseconds(long durationInMilliseconds) {
        // No range check is made; any value, including a negative one, is stored.
        this.durationInMilliseconds = durationInMilliseconds;
    }
    

}
