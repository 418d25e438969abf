/*
 * JAXB binding for the getNetBondInfoResponse root element, which holds NetBondHwSo items under
 * field access.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.hardware.NetBondHwSo;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getNetBondInfoResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getNetBondInfoResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetNetBondInfoResponse {

    /**
     * The field is declared as ArrayList rather than List, so the setter accepts only an
     * ArrayList. Each item becomes a repeated, unqualified return element, and a null or empty
     * list writes none.
     */
    @XmlElement(name = "return", namespace = "")
    private ArrayList<NetBondHwSo> _return;

    public ArrayList<NetBondHwSo> getReturn() {
        return this._return;
    }

    public void setReturn(ArrayList<NetBondHwSo> _return) {
        this._return = _return;
    }

}
