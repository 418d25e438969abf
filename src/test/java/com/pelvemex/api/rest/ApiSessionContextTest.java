/*
 * Checks that createSessionContext, in both the shared ApiSessionContext and the v310 one, finds
 * the session user named by a JSESSIONID Set-Cookie header even when a later Set-Cookie header
 * without that id follows it. The session "abc" for "admin" is stored through HaManager once,
 * after the web settings are loaded.
 */
package com.pelvemex.api.rest;

import static org.junit.Assert.assertEquals;

import com.pelvemex.ha.HaManager;
import com.pelvemex.sm.common.management.PelvemexSession;
import com.pelvemex.util.WebAppSettings;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session context read back from a response's Set-Cookie headers.
 */
public class ApiSessionContextTest {

    @BeforeClass
    public static void startLikeTheWebApplication() throws Exception {
        WebAppSettings.load();
        HaManager.get().storePelvemexSession(new PelvemexSession("abc", "admin"));
    }

    @Test
    public void aLaterCookieWithoutTheSessionIdKeepsTheSession() {
        Header[] headers = { new BasicHeader("Set-Cookie", "JSESSIONID=abc; Path=/"),
                new BasicHeader("Set-Cookie", "theme=dark; Path=/") };
        assertEquals("admin", ApiSessionContext.createSessionContext(headers).getApiSessionUser());
        assertEquals("admin",
                com.pelvemex.api.rest.v310.ApiSessionContext.createSessionContext(headers).getApiSessionUser());
    }
}
