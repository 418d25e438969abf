package com.pelvemex.platform;

import com.google.gson.Gson;
import com.pelvemex.db.DateFormatSystemLog;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a lightweight log entry which consists of 4 tokens:
 * timestamp source component message.
 *
 * Only the first three tokens are split off here; the rest of the line is kept as the
 * message, from which only severity, level and tag are picked out. Any further
 * extraction is left to the message consumer.
 *
 * For example, log lines like these:
 *
 *    20140108-221622.452140 ha1 alcmgr [5139] ALERT: [LOG-UPGRADE-0002] Upgrade failed. Reason: [Failed to shutdown and signal config manager to replicate config to NFS]. Log file: [/var/tmp/upgrade/upgrade-tintrios.log]
 *
 *    20140108-221517.010365 ha1 alcmgr [5139] INFO: IOPSTHROTTLE will be reset to qos base value with delay for 2 seconds as qos is disabled
 *
 *    20140108-221622.141061 ha1 alcmgr [5139] WARN: SNMP monitor not running
 *
 * share the following parts.
 *
 *    20140108-221622.141061    ha1             alcmgr               [5139] ...
 *    timestamp                 source          component            main log message body
 *
 * This is what LogEntry can parse.
 */
public class LogEntry {
    /**
     * Matches "LOG-", letters (the class also admits commas), a hyphen, digits and a colon. The
     * colon is cut off at 392, so "LOG-UPGRADE-0002:" becomes "LOG-UPGRADE-0002".
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("LOG-[a-z,A-Z]+-[0-9]+:");
    private static final String PARSE_ERROR_FORMAT = "Incomplete log lin: %s";

    private long timestamp;
    private String source;
    private String component;
    private String message;
    private String severity;
    private String level;
    private String tag;

    /**
     * Parse a log line into main entry. The message itself is kept as is; only severity,
     * level and tag are picked out of it.
     *
     * @param line log line
     * @return log entry, or null if the line is null
     */
    public static LogEntry parseLogEntry(String line) {
        if (line == null) {
            return null;
        }

        LogEntry entry = new LogEntry();

        // Trim the line to get it ready for processing
        line = line.trim();

        // Extract timestamp by locating the first whitespace in the log line which marks the end of timestamp
        int pos = line.indexOf(' ');
        // Each of the first three tokens must be followed by whitespace, or the line is rejected.
        if (pos < 0) {
            throw new IllegalArgumentException(String.format(PARSE_ERROR_FORMAT, line));
        }

        // Parse timestamp, expected in the format 20140502-003545.003872.
        // A timestamp that cannot be parsed is reported as an IllegalArgumentException.
        try {
            // Stored as epoch milliseconds. Both parse failures below become
            // IllegalArgumentException.
            entry.timestamp =
                    DateFormatSystemLog.parse(line.substring(0, pos)).getTime();
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(nfe);
        } catch (ParseException pe) {
            throw new IllegalArgumentException(pe);
        }

        // Extract source
        line = line.substring(pos + 1).trim();
        pos = line.indexOf(' ');
        if (pos < 0) {
            throw new IllegalArgumentException(String.format(PARSE_ERROR_FORMAT, line));
        }
        entry.source = line.substring(0, pos);

        // Extract component name
        line = line.substring(pos + 1).trim();
        pos = line.indexOf(' ');
        if (pos < 0) {
            throw new IllegalArgumentException(String.format(PARSE_ERROR_FORMAT, line));
        }
        entry.component = line.substring(0, pos);
        // Drops one trailing colon, so "alcmgr:" becomes "alcmgr".
        if (entry.component.endsWith(":")) {
            entry.component = entry.component.substring(0, entry.component.length() - 1);
        }

        // Extract message body which is following the component name
        entry.message = line.substring(pos + 1).trim();
        // Order matters: "USER:ALERT:" also contains "ALERT:", so the USER forms are checked
        // first. If nothing matches, severity stays null.
        if (entry.message.contains("USER:ALERT:")) {
            entry.setSeverity("USER:ALERT");
        } else if (entry.message.contains("USER:NOTICE:")) {
            entry.setSeverity("USER:NOTICE");
        } else if (entry.message.contains("ALERT:")) {
            entry.setSeverity("ALERT");
        }

        // The level word needs a space before it and a space or colon after it. The first match
        // wins, in the order DEBUG, INFO, WARN. If none matches, level stays null.
        if (entry.message.contains(" DEBUG ") || entry.message.contains(" DEBUG:")) {
            entry.setLevel("DEBUG");
        } else if (entry.message.contains(" INFO ") || entry.message.contains(" INFO:")) {
            entry.setLevel("INFO");
        } else if (entry.message.contains(" WARN ") || entry.message.contains(" WARN:")) {
            entry.setLevel("WARN");
        }

        // parse out tags like "LOG-UPGRADE-0002:"
        if (entry.message != null) {
            Matcher match = TAG_PATTERN.matcher(entry.message);
            if (match.find()) {
                entry.tag = match.group(0).substring(0, match.group(0).length() - 1);
            }
        }
        return entry;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Gson drops null fields by default, so an unset severity, level or tag is left out of the
        // JSON.
        return new Gson().toJson(this);
    }
}
