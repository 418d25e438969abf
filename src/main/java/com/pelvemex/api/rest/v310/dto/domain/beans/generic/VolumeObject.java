/*
 * Holds one volume with id and name as XML attributes, a display-attributes child element and a
 * list of FileObject entries marshalled as repeated elements; InstanceObject nests a list of
 * these.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.generic;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A volume of a generic instance, with its files.
 */
@XmlRootElement
public class VolumeObject extends PelvemexObject {

    private String id;
    private String name;
    private VolumeDisplayAttributes displayAttributes;
    /**
     * Null until setFiles runs, since no empty list is created, so readers of getFiles must handle
     * null.
     */
    private List<FileObject> files;

    @XmlAttribute
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement
    public VolumeDisplayAttributes getDisplayAttributes() {
        return displayAttributes;
    }

    public void setDisplayAttributes(VolumeDisplayAttributes displayAttributes) {
        this.displayAttributes = displayAttributes;
    }

    @XmlElement
    public List<FileObject> getFiles() {
        return files;
    }

    public void setFiles(List<FileObject> files) {
        this.files = files;
    }

    @Override
    public String toString() {
        // Prints files through each FileObject's toString, so the output grows with the file
        // count.
        return "VolumeObject [id=" + id + ", name=" + name + ", displayAttributes=" + displayAttributes + ", files=" + files + "]";
    }
}
