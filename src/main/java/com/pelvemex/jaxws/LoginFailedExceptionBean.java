/*
 * Holds a single message string under an XML root element named LoginFailedException in the ws
 * namespace, so JAXB can marshal and unmarshal the text of a login failure.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="LoginFailedException" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="LoginFailedException" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class LoginFailedExceptionBean {
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
