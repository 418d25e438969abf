/*
 * Holds one storage array for XML responses. Its id is an attribute; its name, model and
 * replication software are elements; its peer arrays form a wrapped list. Plain getters and
 * setters carry the JAXB mapping, and toString prints every field through each nested object's own
 * toString.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Array")
@Undocumented
public class SraArray {
    private String id;
    private String name;
    private SraArrayModel model;
    private SraReplicationSoftware replicationSoftware;
    private List<SraPeerArray> peerArrays;

    /**
     * Written as an attribute of the enclosing element rather than as a child element.
     */
    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlElement(name = "Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(name = "Model")
    public SraArrayModel getModel() {
        return model;
    }

    public void setModel(SraArrayModel model) {
        this.model = model;
    }

    @XmlElement(name = "ReplicationSoftware")
    public SraReplicationSoftware getReplicationSoftware() {
        return replicationSoftware;
    }

    public void setReplicationSoftware(SraReplicationSoftware replicationSoftware) {
        this.replicationSoftware = replicationSoftware;
    }

    /**
     * A null list omits the PeerArrays wrapper, while an empty list writes the wrapper with no
     * PeerArray children.
     */
    @XmlElementWrapper(name="PeerArrays")
    @XmlElement(name="PeerArray")
    public List<SraPeerArray> getPeerArrays() {
        return peerArrays;
    }

    public void setPeerArrays(List<SraPeerArray> peerArrays) {
        this.peerArrays = peerArrays;
    }

    @Override
    public String toString() {
        return "SraArray [id=" + id + ", name=" + name + ", model=" + model + ", " +
                "replicationSoftware=" + replicationSoftware + ", peerArrays=" + peerArrays + "]";
    }

}
