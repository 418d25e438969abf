/*
 * Checks two uses of Log. A message logged with values returns them joined by ", " and writes a
 * line to the syslog.support logger. An event logged under an operation id can be fetched back by
 * that id as an AuditEvent.
 */
package com.pelvemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.db.AuditEvent;
import com.pelvemex.log.SeverityType;

import java.io.StringWriter;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class LogMessageTest {

    @Test
    public void loggedLineCarriesNameSeverityAndValues() {
        StringWriter out = new StringWriter();
        // The %m%n layout keeps only the message and a line end, so the regex below sees only what
        // Log wrote.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
        Logger support = Logger.getLogger("syslog.support");
        support.addAppender(appender);
        // The appender is removed in finally, so later tests do not write into this StringWriter.
        try {
            String text = Log.log(Log.Message.CONFIG_CHANGED_ADMIN_IPS, "admin", "10.0.0.5", "none");

            assertEquals("admin, 10.0.0.5, none", text);
            assertEquals(SeverityType.SUPPORT_NOTICE, Log.Message.CONFIG_CHANGED_ADMIN_IPS.getBaseSeverityType());
            // (?s) lets the trailing \s* match the line end, and \[\d+\] accepts any number in
            // brackets between the name and the values.
            assertTrue(out.toString(), out.toString().matches(
                    "(?s)CONFIG_CHANGED_ADMIN_IPS: \\[\\d+\\] admin, 10\\.0\\.0\\.5, none\\s*"));
        } finally {
            support.removeAppender(appender);
        }
    }

    @Test
    public void operationEventIsKeptUnderItsOperationId() {
        UUID operationId = UUID.randomUUID();

        Log.log(operationId, Log.Message.SRA_FAILOVER_START_COMMENCE_EVENT, "group-7");

        List<AuditEvent> events = Log.getAuditEventsByOperationId(operationId);
        // Exactly one event exists, because the operation id is a fresh random UUID.
        assertEquals(1, events.size());
        assertEquals(SeverityType.EVENT_AUDIT, Log.Message.SRA_FAILOVER_START_COMMENCE_EVENT.getBaseSeverityType());
        assertEquals("SRA_FAILOVER_START_COMMENCE_EVENT", events.get(0).getMessageidentifier());
        assertEquals("group-7", events.get(0).getMessage());
    }
}
