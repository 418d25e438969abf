/*
 * JAXB binding for the finishedConfigurationWizard element. It declares no fields, so it marshals
 * as an empty element.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "finishedConfigurationWizard")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "finishedConfigurationWizard", namespace = "http://namespaces.pelvemex.com/ws")
public class FinishedConfigurationWizard {

}
