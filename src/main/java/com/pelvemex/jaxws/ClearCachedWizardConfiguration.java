/*
 * JAXB binding for the clearCachedWizardConfiguration element. With no fields it carries no
 * arguments and marshals as an empty element.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "clearCachedWizardConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clearCachedWizardConfiguration", namespace = "http://namespaces.pelvemex.com/ws")
public class ClearCachedWizardConfiguration {

}
