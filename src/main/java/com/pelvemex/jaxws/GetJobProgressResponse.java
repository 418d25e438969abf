/*
 * JAXB binding for the getJobProgressResponse root element, which carries one JobProgress as its
 * return child under field access.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.JobProgress;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getJobProgressResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getJobProgressResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetJobProgressResponse {

    /**
     * The field is named _return because return is a Java keyword, while the XML element stays
     * return with no namespace. A null value omits the element.
     */
    @XmlElement(name = "return", namespace = "")
    private JobProgress _return;

    public JobProgress getReturn() {
        return this._return;
    }

    public void setReturn(JobProgress _return) {
        this._return = _return;
    }

}
