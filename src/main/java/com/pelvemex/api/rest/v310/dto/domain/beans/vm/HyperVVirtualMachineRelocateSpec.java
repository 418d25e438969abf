/*
 * Hyper-V relocation spec with a UNC path string and an offload flag, both marshalled as XML
 * attributes.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Defines the specification for HyperV virtual machine relocation.
 *
 */
public class HyperVVirtualMachineRelocateSpec extends PelvemexObject {

    private String uncPath;
    /**
     * Defaults to false, so an absent attribute reads as false.
     */
    private boolean offload = false;

    @Override
    public String toString() {
        // Gson serializes the fields, including superclass ones, and by default leaves out null
        // fields, so an unset uncPath does not appear.
        return new Gson().toJson(this);
    }

    @XmlAttribute
    public String getUncPath() {
        return uncPath;
    }

    public void setUncPath(String uncPath) {
        this.uncPath = uncPath;
    }

    @XmlAttribute
    public boolean getOffload() {
        return offload;
    }

    public void setOffload(boolean offload) {
        this.offload = offload;
    }
}
