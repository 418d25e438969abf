/*
 * Carries a volume's path as the only display attribute, bound as an XML attribute, with the
 * string form from Util.toString.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.generic;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains attributes of a volume suited for display in a UI.
 *
 */
@XmlRootElement
@SuppressWarnings("serial")
public class VolumeDisplayAttributes extends PelvemexObject {

    private String path;

    /**
     * Setter and getter form one property, so the order in which they are declared does not affect
     * binding.
     */
    public void setPath(String path) {
        this.path = path;
    }

    @XmlAttribute
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
