/*
 * JAXB binding for the clearCachedWizardConfigurationResponse element. It has no fields, so it
 * marshals as an empty element and carries no result value.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "clearCachedWizardConfigurationResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clearCachedWizardConfigurationResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class ClearCachedWizardConfigurationResponse {

}
