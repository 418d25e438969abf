/*
 * Holds a key server's host list, port and certificate contents as text. Adapter.toKeyServerDto
 * parses the two content strings into client and server CA certificates.
 */
package com.pelvemex.securevm.model;

import java.util.List;

/**
 * Object containing information about a key server
 */
public class KeyServer {

    private List<String> hosts;
    private int port;
    private String clientCertContent;
    private String serverCaCertContent;

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getClientCertContent() {
        return clientCertContent;
    }

    public void setClientCertContent(String clientCertContent) {
        this.clientCertContent = clientCertContent;
    }

    public String getServerCaCertContent() {
        return serverCaCertContent;
    }

    public void setServerCaCertContent(String serverCaCertContent) {
        this.serverCaCertContent = serverCaCertContent;
    }

    @Override
    public String toString() {
        // Only whether each certificate content is non-empty is printed, not the content itself.
        // Both contents must be non-null, since length is called on them.
        return "Hosts: " + getHosts() +
                ", Port: " + getPort() +
                ", hasPublicCert: " + (getClientCertContent().length() > 0) +
                ", hasCaCert: " + (getServerCaCertContent().length() > 0);
    }
}
