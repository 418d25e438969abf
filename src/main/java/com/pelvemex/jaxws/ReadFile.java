/*
 * Carries one filePathName string under the readFile root element in the ws namespace. JAXB binds
 * the field itself, and the getter and setter are for Java code.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="readFile" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="readFile" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class ReadFile  {

    public String getFilePathName() {
        return filePathName;
    }

    public void setFilePathName(String filePathName) {
        this.filePathName = filePathName;
    }

    /**
     * This is an unqualified child, and when the value is null it is left out, so the unmarshalled
     * side sees null again.
     */
    @XmlElement(name = "filePathName", namespace = "")
    private String filePathName;

}
