/*
 * Wraps one InParamSo value under the pinInFlash root element so JAXB can move it into or out of
 * XML. JAXB reads and writes the field directly, and the accessors serve Java callers.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.InParamSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="pinInFlash" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="pinInFlash" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class PinInFlash  {
    /**
     * An empty namespace makes inParam an unqualified child while the root stays qualified, and a
     * null value leaves the element out.
     */
    @XmlElement(name = "inParam", namespace = "")
	private InParamSo inParam;

	public InParamSo getInParam() {
		return inParam;
	}

	public void setInParam(InParamSo inParam) {
		this.inParam = inParam;
	}


}
