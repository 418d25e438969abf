/*
 * JAXB binding for the finishedConfigurationWizardResponse element. Having no fields, it marshals
 * as an empty element with no result.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "finishedConfigurationWizardResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "finishedConfigurationWizardResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class FinishedConfigurationWizardResponse {

}
