/*
 * Holds a list of VcenterConfigSo objects as the body of a setVCenterConfigList element, with JAXB
 * reading and writing the field directly.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.VcenterConfigSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setVCenterConfigList", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setVCenterConfigList", namespace = "http://namespaces.pelvemex.com/ws")
public class SetVCenterConfigList {

    /**
     * Each list entry is marshalled as a separate unqualified configList element. The setter keeps
     * the caller's list, so later edits to it change what gets marshalled.
     */
    @XmlElement(name = "configList", namespace = "")
    private java.util.List<VcenterConfigSo> configList;

    /**
     * 
     * @return
     *     returns List<VcenterConfigSo>
     */
    public java.util.List<VcenterConfigSo> getConfigList() {
        return this.configList;
    }

    /**
     * 
     * @param configList
     *     the value for the configList property
     */
    public void setConfigList(java.util.List<VcenterConfigSo> configList) {
        this.configList = configList;
    }

}
