/*
 * Calls ApiResource.getInfoApi directly, writes the result with JsonProvider, and checks the JSON
 * for the preferred version and for each supported version. The second test sets
 * supported.api.versions, then preferred.api.version, to an unknown version and checks that the
 * preferred version still reads v310.1. Both properties are cleared in a finally block, so they do
 * not leak into other tests.
 */
package com.pelvemex.api.rest.v.resource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvemex.api.rest.JsonProvider;
import com.pelvemex.api.rest.v.dto.domain.RestApi;

import java.io.ByteArrayOutputStream;

import javax.ws.rs.core.MediaType;

import org.junit.Test;

/**
 * GET /info, written as JSON by the provider that Jersey uses. (Jersey's own containers that run
 * without a servlet engine cannot inject the HttpServletRequest of /api, so the resource is called
 * directly.)
 */
public class ApiResourceTest {

    @Test
    public void infoListsTheSupportedVersionsAndThePreferredOne() throws Exception {
        RestApi info = new ApiResource().getInfoApi();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JsonProvider().writeTo(info, RestApi.class, RestApi.class, null, MediaType.APPLICATION_JSON_TYPE, null, out);
        String json = out.toString("UTF-8");

        assertTrue(json, json.contains("\"preferredVersion\":\"v310.1\""));
        // No value may be written as "NA".
        assertFalse(json, json.contains("\"NA\""));
        for (String version : new String[] { "v110", "v300", "v310.1" }) {
            // The regex requires each version as a quoted string inside the supportedVersionSet
            // brackets, in any position. (?s) lets .* span line breaks.
            assertTrue(json, json.matches("(?s).*\"supportedVersionSet\":\\[[^\\]]*\"" + version + "\"[^\\]]*\\].*"));
        }
    }

    @Test
    public void infoFallsBackToTheDefaultsWhenTheVersionSettingsNameNoKnownVersion() throws Exception {
        System.setProperty("supported.api.versions", "v999");
        try {
            assertTrue(infoJson(), infoJson().contains("\"preferredVersion\":\"v310.1\""));
            System.setProperty("preferred.api.version", "v999");
            assertTrue(infoJson(), infoJson().contains("\"preferredVersion\":\"v310.1\""));
        } finally {
            System.clearProperty("supported.api.versions");
            System.clearProperty("preferred.api.version");
        }
    }

    private static String infoJson() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JsonProvider().writeTo(new ApiResource().getInfoApi(), RestApi.class, RestApi.class, null,
                MediaType.APPLICATION_JSON_TYPE, null, out);
        return out.toString("UTF-8");
    }
}
