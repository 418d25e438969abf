// Stand-in for the openwsman Java binding, which no registry serves. No WS-Management endpoint
// answers here: every request returns no document and the client reports a connection failure.
package org.openwsman;

public class Client {

    // curl's "could not connect" error number, as the callers translate it
    private static final int COULD_NOT_CONNECT = 7;

    private final String url;
    private final Transport transport = new Transport();
    private int lastError;

    public Client(String url) {
        this.url = url;
    }

    public Transport transport() {
        return transport;
    }

    /**
     * The error of the last request: every request fails to connect.
     */
    public int last_error() {
        return lastError;
    }

    /**
     * No HTTP response is ever received.
     */
    public int response_code() {
        return 0;
    }

    public XmlDoc create(ClientOptions options, String resourceUri, String data, int length, String encoding) {
        return send();
    }

    public XmlDoc delete(ClientOptions options, String resourceUri) {
        return send();
    }

    public XmlDoc enumerate(ClientOptions options, Filter filter, String resourceUri) {
        return send();
    }

    public XmlDoc pull(ClientOptions options, Filter filter, String resourceUri, String context) {
        return send();
    }

    public XmlDoc invoke(ClientOptions options, String resourceUri, String method, XmlDoc data) {
        return send();
    }

    public void delete() {
    }

    private XmlDoc send() {
        lastError = COULD_NOT_CONNECT;
        return null;
    }

    @Override
    public String toString() {
        return url;
    }
}
