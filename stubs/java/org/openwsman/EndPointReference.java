// Stand-in for the openwsman Java binding, which no registry serves. No WS-Management endpoint
// answers here: every request returns no document and the client reports a connection failure.
package org.openwsman;

public class EndPointReference {

    public EndPointReference(String resourceUri, String address) {
    }

    public void add_selector(String name, String value) {
    }
}
