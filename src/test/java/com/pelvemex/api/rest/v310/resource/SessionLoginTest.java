/*
 * Tests password login through SessionBrokerImpl.authenticate, which throws
 * AuthenticationException when a login is refused, against accounts created in the RBAC store of a
 * local appliance. One test changes a password, checks that the new one works and the old one is
 * refused, then expects a 403 with ERR-API-0110 when SessionResource.login gets a wrong password.
 * The other writes a deleted record for the account straight to the persistence service, stops and
 * starts the RBAC manager, and checks that the account is gone and no longer logs in.
 */
package com.pelvemex.api.rest.v310.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.ResponseProviderImpl;
import com.pelvemex.api.rest.vcommon.dto.PelvemexError;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.broker.impl.v310.SessionBrokerImpl;
import com.pelvemex.db.ConsoleSetupDone;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.rbac.AuthenticationException;
import com.pelvemex.rbac.RbacManager;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.UserAccount;
import com.pelvemex.rbac.persist.PersistedUserAccount;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;

/**
 * A local account is created and its password changed in the RBAC store; the v310 session login
 * takes the right password and refuses a wrong one with the API's error.
 */
public class SessionLoginTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @Rule
    public ConsoleSetupDone consoleSetup = new ConsoleSetupDone();

    @Test
    public void changedPasswordLogsInAndTheOldOneIsRefused() throws Exception {
        RbacManager rbac = RbacManagerImpl.getInstance();
        // The nanoTime suffix keeps account names distinct between tests and between runs.
        String name = "operator" + System.nanoTime();
        rbac.createUserAccount(new UserAccount(null, name, Collections.singletonList("READ_ONLY"), true, false),
                "Blue-Harbor-4417");
        login(name, "Blue-Harbor-4417");

        UserAccount account = rbac.getUserAccountByName(name);
        // The new password travels on the account object that resetPassword receives.
        account.setPassword("Green-Valley-8823");
        rbac.resetPassword(account, false, true);

        login(name, "Green-Valley-8823");
        try {
            // This login must throw; reaching fail means the old password was accepted.
            login(name, "Blue-Harbor-4417");
            fail("the old password still logs in");
        } catch (AuthenticationException expected) {
        }

        // what Guice injects into the resource
        SessionResource resource = new SessionResource();
        Field provider = ResourceContext.class.getDeclaredField("responseProvider");
        provider.setAccessible(true);
        // The responseProvider is set by reflection on the ResourceContext field before login is
        // called.
        provider.set(resource, new ResponseProviderImpl());
        try {
            resource.login(request(), new RestApiCredentials(name, "Wrong-Pass-0000"));
            fail("a wrong password logged in");
        } catch (WebApplicationException e) {
            // Through the resource, a wrong password surfaces as a 403 response with the API error
            // entity, not as AuthenticationException.
            assertEquals(403, e.getResponse().getStatus());
            assertEquals("ERR-API-0110", ((PelvemexError) e.getResponse().getEntity()).getCode());
        }
    }

    @Test
    public void anAccountDeletedInTheStoreNoLongerLogsInAfterTheServiceRestarts() throws Exception {
        RbacManagerImpl rbac = (RbacManagerImpl) RbacManagerImpl.getInstance();
        String name = "operator" + System.nanoTime();
        rbac.createUserAccount(new UserAccount(null, name, Collections.singletonList("READ_ONLY"), true, false),
                "Blue-Harbor-4417");
        login(name, "Blue-Harbor-4417");

        // the deletion as the peer's data sync stores it: a tombstone of the same record
        PersistedUserAccount tombstone = new PersistedUserAccount(name, "", rbac.getUserAccountByName(name).getUuid(),
                Collections.singletonList("READ_ONLY"), true, false);
        tombstone.setDeleted((byte) 1);
        PersistenceService.getInstance().write(PersistedUserAccount.class, tombstone);
        // what HA_BECOME_PRIMARY does
        rbac.onServerStop();
        // Stopping and then starting the manager makes its view of the accounts follow the store
        // as it now stands.
        rbac.onServerStart();

        assertNull(rbac.getUserAccountByName(name));
        try {
            login(name, "Blue-Harbor-4417");
            fail("an account deleted in the store still logs in");
        } catch (AuthenticationException expected) {
        }
    }

    private static void login(String name, String password) throws Exception {
        // Each login goes through a new broker.
        new SessionBrokerImpl().authenticate(new RestApiCredentials(name, password));
    }

    /** A request without a session yet. */
    private static HttpServletRequest request() {
        // Every request method returns null, so this request has no session, cookie or headers.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });
    }
}
