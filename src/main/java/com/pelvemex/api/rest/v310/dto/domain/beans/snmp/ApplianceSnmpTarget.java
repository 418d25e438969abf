/*
 * Describes one SNMP target as an id, host, port and username, each mapped to an XML attribute.
 * validate() hands back the first rule it finds broken as a WebApplicationException instead of
 * throwing it, so the caller chooses whether to throw. ApplianceSnmp.validate throws whatever this
 * returns.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.snmp;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

@XmlType
public class ApplianceSnmpTarget extends PelvemexObject {
    private String id;
    private String host;
    /**
     * Stays 0 when the no-arg constructor is used and the port is never set, and validate rejects
     * 0.
     */
    private int port;
    private String username;

    public ApplianceSnmpTarget() {
    }

    public ApplianceSnmpTarget(String targetId, String userName, String host, int port) {
        this.id = targetId;
        this.host = host;
        this.port = port;
        this.username = userName;
    }

    public WebApplicationException validate(boolean updateAction) {
        if (updateAction && StringUtils.isEmpty(this.id)) {
            return Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_INVALID_REQUEST, "id",
                    "Value is empty.");
        }
        if (StringUtils.isEmpty(this.host)) {
            return Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_INVALID_REQUEST, "host",
                    "Value is empty.");
        }

        // Only a lower bound is checked, so any positive int passes.
        if (this.port <= 0) {
            return Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_INVALID_REQUEST, "port",
                    "Value has to be greater than 0.");
        }

        if (StringUtils.isEmpty(this.username)) {
            return Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_INVALID_REQUEST, "username",
                    "Value is empty.");
        }
        return null;
    }

    @XmlAttribute
    public String getId() {
        return this.id;
    }

    @XmlAttribute
    public String getHost() {
        return this.host;
    }

    @XmlAttribute
    public int getPort() {
        return this.port;
    }

    @XmlAttribute
    public String getUsername() {
        return this.username;
    }

    public void setId(String targetId) {
        this.id = targetId;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
