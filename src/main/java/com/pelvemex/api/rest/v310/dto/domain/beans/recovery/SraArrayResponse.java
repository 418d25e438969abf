/*
 * Response holding a list of arrays, marshalled as a Response root element with an Arrays wrapper
 * around Array elements. Any other content comes from SraResponse.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Response")
@Undocumented
public class SraArrayResponse extends SraResponse {

    private List<SraArray> arrays;

    /**
     * Null omits the Arrays wrapper, and an empty list writes an empty one.
     */
    @XmlElementWrapper(name = "Arrays")
    @XmlElement(name = "Array")
    public List<SraArray> getArrays() {
        return arrays;
    }

    public void setArrays(List<SraArray> arraysList) {
        this.arrays = arraysList;
    }

    @Override
    public String toString() {
        return "SraArrayResponse [arrays=" + arrays + "]";
    }

}
