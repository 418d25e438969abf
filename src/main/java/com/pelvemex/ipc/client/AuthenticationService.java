/*
 * Client side of the Authentication Thrift service: each method forwards one remote call over a
 * protocol borrowed from the AuthenticationServiceFactory singleton. Every method follows the same
 * order: check out a protocol, usually with a socket timeout read from Constants, wrap it in a new
 * Authentication.Client, make the call, then check the transport back in from a finally block. The
 * class keeps no state between calls; its only field is the service name passed to every checkout.
 * Default timeouts range from 20000 ms for simple lookups to 300000 ms for domain configuration
 * and service principal changes.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.ActiveDirectoryUpdateException;
import com.pelvemex.ipc.generated.AuthEntity;
import com.pelvemex.ipc.generated.Authentication;
import com.pelvemex.ipc.generated.AuthenticationConfigurationException;
import com.pelvemex.ipc.generated.AuthenticationFailureException;
import com.pelvemex.ipc.generated.AuthenticationProfileException;
import com.pelvemex.ipc.generated.Config;
import com.pelvemex.ipc.generated.HypervisorHost;
import com.pelvemex.ipc.generated.TestResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.TrustedDomain;
import com.pelvemex.util.Constants;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class AuthenticationService implements Authentication.Iface {
    /**
     * Passed to every checkoutProtocol call; it has the same text as AUTHENTICATION_SERVICE_CLASS
     * in the factory.
     */
    private static final String SERVICE_NAME = "Authentication";

    @Override
    public AuthEntity authenticateUser(String username, String password)
            throws AuthenticationProfileException, AuthenticationFailureException, PelvemexThriftException, TException,
            AuthenticationConfigurationException {
        // The checkout sits before the try, so if it throws there is no protocol and
        // checkinProtocol is never called; 40000 ms is the default handed to Constants.getAsInt
        // for this key.
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("authentication.authenticate.user.socket.timeout.ms", 40000));
        try {
            // A new Client is built per call around the borrowed protocol, so no client object
            // outlives the call or is shared between methods.
            return new Authentication.Client(p).authenticateUser(username, password);
        } finally {
            // Runs both on success and on any exception from the remote call, so the transport
            // goes back to the factory even when authentication fails.
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<AuthEntity> enumUsers()
            throws AuthenticationProfileException, PelvemexThriftException, TException, AuthenticationConfigurationException {
        // enumUsers and enumGroups read the same timeout key, so one setting governs both
        // listings, with a default of 60000 ms.
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("authentication.enum.users.groups.socket.timeout.ms", 60000));
        try {
            return new Authentication.Client(p).enumUsers();
        } finally {
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<AuthEntity> enumGroups()
            throws AuthenticationProfileException, PelvemexThriftException, TException, AuthenticationConfigurationException {
        // Same key and default as enumUsers, so changing one changes the other.
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("authentication.enum.users.groups.socket.timeout.ms", 60000));
        try {
            return new Authentication.Client(p).enumGroups();
        } finally {
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public AuthEntity getEntityById(String id) throws AuthenticationProfileException, PelvemexThriftException, TException,
            AuthenticationConfigurationException {
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("authentication.get.entitybyid.socket.timeout.ms", 20000));
        try {
            // The lock is on the class object, so across all AuthenticationService instances only
            // one thread at a time makes the remote getEntityById call; waiting threads already
            // hold their checked-out protocols, because checkout happens before the lock.
            synchronized (AuthenticationService.class) {
                return new Authentication.Client(p).getEntityById(id);
            }
        } finally {
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public AuthEntity getEntityByName(String name) throws AuthenticationProfileException,
            PelvemexThriftException, AuthenticationConfigurationException, TException {
        // Reads the getentitybyid timeout key, so changing that setting also changes the timeout
        // for name lookups; unlike getEntityById, this call takes no lock.
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("authentication.get.entitybyid.socket.timeout.ms", 20000));
        try {
            return new Authentication.Client(p).getEntityByName(name);
        } finally {
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public boolean configureAuthenticationServer(Config config)
            throws AuthenticationProfileException, AuthenticationFailureException, PelvemexThriftException, TException,
            AuthenticationConfigurationException, ActiveDirectoryUpdateException {
        // Domain configuration has the longest default, 300000 ms (five minutes), the same as
        // setServicePrincipal.
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("authentication.service.domain.join.socket.timeout.ms", 300000));
        try {
            return new Authentication.Client(p).configureAuthenticationServer(config);
        } finally {
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<TrustedDomain> getTrustedDomains()
            throws AuthenticationProfileException, AuthenticationFailureException, PelvemexThriftException, TException,
            AuthenticationConfigurationException {
        // Trusted domain lookup uses its own key with a 20000 ms default.
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("authentication.get.trusteddomins.socket.timeout.ms", 20000));
        try {
            return new Authentication.Client(p).getTrustedDomains();
        } finally {
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public boolean setServicePrincipal(String hostname, String shortName, String realm)
            throws AuthenticationProfileException, AuthenticationConfigurationException,
            ActiveDirectoryUpdateException, PelvemexThriftException, TException {
        // Shares the 300000 ms default with configureAuthenticationServer but reads its own key.
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("authentication.set.service.principal.timeout.ms", 300000));
        try {
            return new Authentication.Client(p).setServicePrincipal(hostname, shortName, realm);
        } finally {
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<String> enumDomains()
            throws AuthenticationProfileException, PelvemexThriftException, TException, AuthenticationConfigurationException {
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("authentication.enum.domains.socket.timeout.ms", 20000));
        try {
            return new Authentication.Client(p).enumDomains();
        } finally {
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<AuthEntity> getGroupMembership(AuthEntity entity)
            throws AuthenticationProfileException, PelvemexThriftException, TException, AuthenticationConfigurationException {
        // Group membership lookup gets 60000 ms by default, like the user and group listings.
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("authentication.get.groupmembership.socket.timeout.ms", 60000));
        try {
            return new Authentication.Client(p).getGroupMembership(entity);
        } finally {
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<TestResult> configurationTest(Config config)
            throws AuthenticationProfileException, PelvemexThriftException, AuthenticationConfigurationException, TException,
            ActiveDirectoryUpdateException {
        // 120000 ms default, the same as servicePrincipalTest and hypervHostsList, each under its
        // own key.
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("authentication.configurationtest.socket.timeout.ms", 120000));
        try {
            return new Authentication.Client(p).configurationTest(config);
        } finally {
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public AuthEntity authenticateNtlmUser(String username, String domain, List<Byte> challenge, List<Byte> response)
            throws AuthenticationFailureException, TException {
        // Uses the one-argument checkout, so NTLM authentication reads no timeout key from
        // Constants, unlike every other method here.
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Authentication.Client(p).authenticateNtlmUser(username, domain, challenge, response);
        } finally {
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<TestResult> servicePrincipalTest(String servicePrincipal)
            throws AuthenticationProfileException, PelvemexThriftException, AuthenticationConfigurationException, TException {
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("authentication.service.principal.test.socket.timeout.ms", 120000));
        try {
            return new Authentication.Client(p).servicePrincipalTest(servicePrincipal);
        } finally {
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<HypervisorHost> hypervHostsList(String servicePrincipal)
            throws AuthenticationProfileException, PelvemexThriftException, AuthenticationConfigurationException, TException {
        // Takes a service principal like servicePrincipalTest but reads a separate timeout key.
        TProtocol p = AuthenticationServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("authentication.service.hyperv.hosts.list.socket.timeout.ms", 120000));
        try {
            return new Authentication.Client(p).hypervHostsList(servicePrincipal);
        } finally {
            AuthenticationServiceFactory.checkinProtocol(p.getTransport());
        }
    }
}
