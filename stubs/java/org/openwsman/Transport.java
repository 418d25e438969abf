// Stand-in for the openwsman Java binding, which no registry serves. No WS-Management endpoint
// answers here: every request returns no document and the client reports a connection failure.
package org.openwsman;

public class Transport {

    public void set_username(String username) {
    }

    public void set_password(String password) {
    }

    public void set_auth_method(String method) {
    }

    public void set_timeout(int seconds) {
    }

    public void close() {
    }
}
