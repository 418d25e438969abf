/*
 * Checks that Adapter.adaptToLdapConfig carries an LDAP source's TLS choice into the platform's
 * LdapTlsStrategies value, for both REQUIRED and DISABLED.
 */
package com.pelvemex.rbac.v310;

import static org.junit.Assert.assertEquals;

import com.pelvemex.ipc.generated.LdapTlsStrategies;
import com.pelvemex.rbac.model.LdapConfig;
import com.pelvemex.rbac.model.RbacExternalConfig;

import org.junit.Test;

/**
 * An LDAP source's configuration as it is handed to the platform.
 */
public class AdapterTest {

    @Test
    public void theSourcesTlsChoiceReachesThePlatform() {
        LdapConfig source = new LdapConfig();
        source.setUseTls(RbacExternalConfig.LdapTls.REQUIRED);
        assertEquals(LdapTlsStrategies.REQUIRED, Adapter.adaptToLdapConfig(source).getUseTls());
        // The same source is adapted again after the change, so each call reads the current
        // setting.
        source.setUseTls(RbacExternalConfig.LdapTls.DISABLED);
        assertEquals(LdapTlsStrategies.DISABLED, Adapter.adaptToLdapConfig(source).getUseTls());
    }
}
