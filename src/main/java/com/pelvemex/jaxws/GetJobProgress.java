/*
 * JAXB binding for the getJobProgress root element in the ws namespace, which carries one string
 * child named workflowId. Field access binds the private field directly.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getJobProgress", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getJobProgress", namespace = "http://namespaces.pelvemex.com/ws")
public class GetJobProgress {

    /**
     * The workflowId child has no namespace, and a null value leaves it out when marshalling.
     */
    @XmlElement(name = "workflowId", namespace = "")
    private String workflowId;

    public String getWorkflowId() {
        return this.workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

}
