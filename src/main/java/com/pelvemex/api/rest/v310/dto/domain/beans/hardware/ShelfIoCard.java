/*
 * Describes an I/O card in a shelf: its role, board model and serial number, plus the SAS cables
 * and ports attached to it, with each list marshalled as repeated child elements.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.annotations.Undocumented;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Unlike ShelfCable and ShelfSasPort it declares no constructor, so its component type stays at
 * whatever ApplianceComponent leaves by default unless setType is called.
 */
@XmlRootElement
@Undocumented
public class ShelfIoCard extends ApplianceComponent {
    /**
     * Role.
     */
    private String role;
    /**
     * Board model name.
     */
    private String modelName;
    /**
     * Board serial number.
     */
    private String serialNumber;
    /**
     * SAS cables.
     */
    private List<ShelfCable> cables;
    /**
     * SAS ports.
     */
    private List<ShelfSasPort> ports;

    @XmlAttribute
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @XmlAttribute
    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    @XmlAttribute
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serial) {
        this.serialNumber = serial;
    }

    @XmlElement(name = "cables")
    public List<ShelfCable> getCables() {
        return cables;
    }

    /**
     * Stores the list as given, and a null list writes no cables elements; each ShelfCable entry
     * already carries its own CABLE type.
     */
    public void setCables(List<ShelfCable> cables) {
        this.cables = cables;
    }

    @XmlElement(name = "ports")
    public List<ShelfSasPort> getPorts() {
        return ports;
    }

    public void setPorts(List<ShelfSasPort> ports) {
        this.ports = ports;
    }
}
