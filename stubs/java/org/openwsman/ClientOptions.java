// Stand-in for the openwsman Java binding, which no registry serves. No WS-Management endpoint
// answers here: every request returns no document and the client reports a connection failure.
package org.openwsman;

public class ClientOptions {

    public void add_property(String name, String value) {
    }

    public void add_property(String name, EndPointReference value) {
    }

    public void add_selector(String name, String value) {
    }

    public void add_option(String name, String value) {
    }

    public void set_timeout(int milliseconds) {
    }

    public void set_max_elements(int count) {
    }

    public void delete() {
    }
}
