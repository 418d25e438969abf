/*
 * Models an instance as a tree: id and name as XML attributes, a display-attributes child element,
 * a list of VolumeObject entries that each carry their own files, and a list of files held
 * directly on the instance. toString walks the whole tree through the nested toString calls.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.generic;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An instance (VM) of a generic manager, with its volumes and files.
 */
@XmlRootElement
public class InstanceObject extends PelvemexObject {

    private String id;
    private String name;
    private InstanceDisplayAttributes displayAttributes;
    private List<VolumeObject> volumes;
    /**
     * Separate from the files inside each volume; nothing here merges the two lists or removes
     * duplicates.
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
    public InstanceDisplayAttributes getDisplayAttributes() {
        return displayAttributes;
    }

    public void setDisplayAttributes(InstanceDisplayAttributes displayAttributes) {
        this.displayAttributes = displayAttributes;
    }

    @XmlElement
    public List<VolumeObject> getVolumes() {
        return volumes;
    }

    /**
     * Keeps the given list by reference, so a caller who changes it later changes this object too.
     */
    public void setVolumes(List<VolumeObject> volumes) {
        this.volumes = volumes;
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
        return "InstanceObject [id=" + id + ", name=" + name + ", displayAttributes=" + displayAttributes + ", volumes=" + volumes + ", files=" + files + "]";
    }
}
