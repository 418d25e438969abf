package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Has no fields, so it marshals to an empty getVmstoreHardwareInfo element in the pelvemex ws
 * namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getVmstoreHardwareInfo", namespace = "http://namespaces.pelvemex.com/ws")
@XmlRootElement(name = "getVmstoreHardwareInfo", namespace = "http://namespaces.pelvemex.com/ws")
public class GetVmstoreHardwareInfo {

}
