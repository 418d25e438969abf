/*
 * Describes a generic manager for XML transfer. Its id and manager type are written as attributes,
 * and its endpoint-specific options are written as a nested GenericEndpointConfig element.
 * toString delegates to Util.toString.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.dto.domain.beans.generic.GenericEndpointConfig;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Generic manager configuration.
 *
 * @pelvemex.api.description Generic manager configuration
 */
@XmlRootElement
public class GenericManagerConfig extends PelvemexObject {
    private String id;
    private String managerType;
    /**
     * Stays null unless set explicitly; neither constructor fills it, and a null value produces no
     * element when marshalled.
     */
    private GenericEndpointConfig genericEndpointConfig = null;


    public GenericManagerConfig() {
    }

    /**
     * Sets only the id and manager type; the endpoint options must be supplied afterwards through
     * setGenericEndpointConfig.
     */
    public GenericManagerConfig(String id, String managerType) {
        this.id = id;
        this.managerType = managerType;
    }

    @XmlAttribute
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @pelvemex.api.description The manager type.
     */
    @XmlAttribute
    public String getManagerType() {
        return managerType;
    }

    public void setManagerType(String managerType) {
        this.managerType = managerType;
    }

    /**
     * @pelvemex.api.description Endpoint specific options for the manager type.
     */
    @XmlElement
    public GenericEndpointConfig getGenericEndpointConfig() {
        return genericEndpointConfig;
    }

    public void setGenericEndpointConfig(GenericEndpointConfig genericEndpointConfig) {
        this.genericEndpointConfig = genericEndpointConfig;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }

}
