/*
 * Describes a rename request as one XML root element: a protocol, an overwrite flag, and lists of
 * source and destination names. The overwrite flag marshals as an attribute; the other fields
 * become elements, with one repeated element for each list entry.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.file;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RenameOperation extends PelvemexObject {
    /**
     * A primitive, so it is false when the attribute is absent.
     */
    private boolean overwrite;
    private DataProtocol protocol;
    private List<String> source;
    private List<String> destination;

    @XmlElement
    public DataProtocol getProtocol(){
        return protocol;
    }

    public void setProtocol(DataProtocol p){
        this.protocol = p;
    }

    @XmlAttribute
    public boolean getOverwrite(){
        return this.overwrite;
    }

    public void setOverwrite(boolean ov){
        this.overwrite = ov;
    }

    @XmlElement
    public List<String> getSource(){
        return source;
    }

    /**
     * Keeps a reference to the caller's list, so later changes to that list show through this
     * object.
     */
    public void setSource(List<String> source){
        this.source = source;
    }

    @XmlElement
    public List<String> getDestination(){
        return destination;
    }

    public void setDestination(List<String> dest){
        this.destination = dest;
    }

    @Override
    public String toString(){
        return Util.toString(this);
    }
}
