/*
 * Pairs a path string with the DataProtocol used to reach it, marshalling the path as an attribute
 * and the protocol as a nested element. FileAttr holds one of these as its path, and toString
 * defers to Util.toString.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.file;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FilePath extends PelvemexObject {
    private String path;
    private DataProtocol protocol;

    @XmlAttribute
    public String getPath(){
        return path;
    }

    public void setPath(String p){
        this.path = p;
    }

    @XmlElement
    public DataProtocol getProtocol(){
        return protocol;
    }

    public void setProtocol(DataProtocol p){
        this.protocol = p;
    }

    @Override
    public String toString(){
        return Util.toString(this);
    }
}
