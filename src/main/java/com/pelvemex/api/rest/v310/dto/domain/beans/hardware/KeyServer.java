/*
 * Describes a key server connection: its hosts, its port, and its lists of client certificates and
 * server CA certificates, bound for JAXB as a root element.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.v310.dto.domain.beans.Certificate;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class KeyServer extends PelvemexObject {
    private List<String> hosts;
    private Integer port;
    private List<Certificate> clientCerts;
    private List<Certificate> serverCaCerts;

    /**
     * JAXB writes a list bound as an attribute as a single space-separated value.
     */
    @XmlAttribute
    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    @XmlAttribute
    public Integer getPort() {
        return port;
    }

    /**
     * Takes an int that is boxed into the Integer field, so getPort returns null only until a port
     * is first set.
     */
    public void setPort(int port) {
        this.port = port;
    }

    @XmlElement(name = "clientCerts")
    public List<Certificate> getClientCerts() {
        return clientCerts;
    }

    public void setClientCerts(List<Certificate> clientCerts) {
        this.clientCerts = clientCerts;
    }

    @XmlElement(name = "serverCaCerts")
    public List<Certificate> getServerCaCerts() {
        return serverCaCerts;
    }

    public void setServerCaCerts(List<Certificate> serverCaCerts) {
        this.serverCaCerts = serverCaCerts;
    }

    /**
     * Each list prints through its own toString, e.g. [hosts: [a, b], port: 100, ...]; null fields
     * print as null.
     */
    @Override
    public String toString() {
        return "[hosts: " + hosts + ", port: " + port + ", clientCerts: " + clientCerts + ", serverCaCerts: "
                + serverCaCerts + "]";
    }
}
