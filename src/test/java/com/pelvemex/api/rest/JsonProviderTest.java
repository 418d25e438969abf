/*
 * Exercises JsonProvider's writeTo and readFrom with in-memory streams. The tests cover a
 * notification policy round trip with its typeId and UTC times, an error whose cause is written as
 * text, string bodies passed through unchanged, a login body with its password, nested page items,
 * a v110 page holding a snapshot, and a time without milliseconds.
 */
package com.pelvemex.api.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.domain.NotificationPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.NotificationEmailConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.vcommon.dto.PelvemexError;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiCredentials;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.Snapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import javax.ws.rs.core.MediaType;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class JsonProviderTest {

    private final JsonProvider provider = new JsonProvider();

    /**
     * Serializes using the object's own class as both the type and the generic type, with null
     * annotations and headers, and decodes the written bytes as UTF-8.
     */
    private String write(Object o) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        provider.writeTo(o, o.getClass(), o.getClass(), null, MediaType.APPLICATION_JSON_TYPE, null, out);
        return out.toString("UTF-8");
    }

    /**
     * The raw Class cast and the unchecked cast back to T let this one helper read any requested
     * type from a UTF-8 JSON string.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <T> T read(String json, Class<T> type) throws IOException {
        return (T) provider.readFrom((Class) type, type, null, MediaType.APPLICATION_JSON_TYPE, null,
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void notificationPolicyRoundTripsWithItsTypeAndTimes() throws IOException {
        NotificationPolicy policy = new NotificationPolicy();
        policy.setUuid(new Uuid("11111111-2222-3333-4444-555555555555"));
        policy.setName("critical");
        policy.setAlertIds(Arrays.asList("ALERT-1", "ALERT-7"));
        policy.setSnmpTrapEnabled(true);
        // In UTC, 1405530446000 ms is 2014-07-16T17:07:26, which the assertion below expects
        // written with ".000Z" milliseconds.
        policy.setCreationTime(new DateTime(1405530446000L, DateTimeZone.UTC));
        NotificationEmailConfig email = new NotificationEmailConfig();
        email.setEnabled(true);
        email.setToAddresses(Arrays.asList("ops@example.com"));
        policy.setEmailNotificationConfig(email);

        String json = write(policy);
        // typeId carries the fully qualified class name of the object that was written.
        assertTrue(json, json.contains("\"typeId\":\"" + NotificationPolicy.class.getName() + "\""));
        assertTrue(json, json.contains("\"creationTime\":\"2014-07-16T17:07:26.000Z\""));

        NotificationPolicy back = read(json, NotificationPolicy.class);
        assertEquals(policy.getUuid(), back.getUuid());
        assertEquals("critical", back.getName());
        assertEquals(policy.getAlertIds(), back.getAlertIds());
        assertEquals(Boolean.TRUE, back.getSnmpTrapEnabled());
        // notificationEnabled was never set, so it reads back as null rather than false.
        assertEquals(null, back.getNotificationEnabled());
        // The times are compared as millis, so only the instant has to survive the round trip and
        // not the zone object.
        assertEquals(policy.getCreationTime().getMillis(), back.getCreationTime().getMillis());
        assertEquals(Arrays.asList("ops@example.com"), back.getEmailNotificationConfig().getToAddresses());
    }

    @Test
    public void errorWithCauseIsWrittenWithoutTheJavaException() throws IOException {
        PelvemexError error = new PelvemexError("ERR-API-1", "failed");
        error.setCause(new IllegalStateException("inner"));
        String json = write(error);
        // The cause is written only as its message, under causeDetails, and no stack trace
        // appears.
        assertTrue(json, json.contains("\"code\":\"ERR-API-1\"") && json.contains("\"causeDetails\":\"inner\""));
        assertFalse(json, json.contains("stackTrace"));
    }

    @Test
    public void stringBodiesPassThroughAsJson() throws IOException {
        // A string is written as it is, without being quoted again, and a JSON body read as String
        // comes back as the raw text "[1,2]".
        assertEquals("\"admin\"", write("\"admin\""));
        assertEquals("[1,2]", read("[1,2]", String.class));
    }

    @Test
    public void loginPasswordIsReadAndPageItemsAreWrittenWhole() throws IOException {
        // The password has to be readable from a login body, which is why the credentials are read
        // rather than written.
        RestApiCredentials login = read("{\"username\":\"admin\",\"password\":\"secret\"}", RestApiCredentials.class);
        assertEquals("secret", login.getPassword());

        Stats<DatastoreStat> stats = new Stats<DatastoreStat>();
        stats.setSortedStats(Collections.singletonList(new DatastoreStat()));
        Page page = new Page();
        page.setItems(Collections.singletonList(stats));
        String json = write(page);
        // Page items are written with their own fields, so the stats' sortedStats list appears
        // with an object inside it.
        assertTrue(json, json.contains("\"sortedStats\":[{"));
    }

    @Test
    public void snapshotIsWrittenThoughItsClassShadowsAFieldOfTheV110One() throws IOException {
        Snapshot snapshot = new Snapshot();
        snapshot.setHypervisorType(HypervisorType.VMWARE);
        // This v110 Page is a separate class from the v310 Page imported above, hence the fully
        // qualified name.
        com.pelvemex.api.rest.v110.dto.Page page = new com.pelvemex.api.rest.v110.dto.Page();
        page.setItems(Collections.singletonList(snapshot));
        String json = write(page);
        assertTrue(json, json.contains("\"typeId\":\"" + Snapshot.class.getName() + "\""));
    }

    @Test
    public void timeWithoutMillisecondsIsRead() throws IOException {
        // A time with no fractional seconds gives the same instant, 1405530446000, as the ".000Z"
        // form.
        NotificationPolicy policy = read("{\"creationTime\":\"2014-07-16T17:07:26Z\"}", NotificationPolicy.class);
        assertEquals(1405530446000L, policy.getCreationTime().getMillis());
    }
}
