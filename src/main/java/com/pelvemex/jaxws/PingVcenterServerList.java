/*
 * Wraps a list of VcenterConfigSo entries under the pingVcenterServerList root element. With field
 * access, JAXB reads and fills the list directly, and the accessors hand the same list reference
 * to Java callers.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.VcenterConfigSo;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="pingVcenterServerList" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="pingVcenterServerList" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class PingVcenterServerList  {

    public List<VcenterConfigSo> getConfigList() {
        return configList;
    }

    public void setConfigList(List<VcenterConfigSo> configList) {
        this.configList = configList;
    }

    /**
     * Each list entry becomes its own repeated unqualified configList element in list order, so
     * three entries give three children, while a null list writes none.
     */
    @XmlElement(name = "configList", namespace = "")
    private List<VcenterConfigSo> configList;
}
