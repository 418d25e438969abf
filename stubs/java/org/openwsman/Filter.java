// Stand-in for the openwsman Java binding, which no registry serves. No WS-Management endpoint
// answers here: every request returns no document and the client reports a connection failure.
package org.openwsman;

public class Filter {

    public void wql(String query) {
    }

    public void associators(EndPointReference epr, String assocClass, String resultClass, String role, String resultRole,
            String[] resultProperties) {
    }

    public void delete() {
    }
}
