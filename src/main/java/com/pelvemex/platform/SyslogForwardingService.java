/*
 * Forwards alert log lines to a remote syslog server over UDP, rewriting each line into a shorter
 * form first. The singleton configures syslog4j's shared "udp" instance when it is built.
 * onServerStart loads the forwarding target from persistence, and
 * loadSyslogForwardingConfiguration points the shared instance at that host and port. sendLog
 * drops a message when no target is set or the line does not split into four fields.
 * sendTestSyslogMessage uses its own short-lived UDP client, leaving the shared configuration
 * untouched.
 */
package com.pelvemex.platform;

import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.snmp.SnmpTrapService;
import com.pelvemex.util.Log;
import com.pelvemex.util.LogThrottler;
import com.pelvemex.util.PelvemexException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.productivity.java.syslog4j.Syslog;
import org.productivity.java.syslog4j.SyslogConfigIF;
import org.productivity.java.syslog4j.SyslogIF;
import org.productivity.java.syslog4j.SyslogRuntimeException;
import org.productivity.java.syslog4j.impl.backlog.log4j.Log4jSyslogBackLogHandler;
import org.productivity.java.syslog4j.impl.net.udp.UDPNetSyslog;
import org.productivity.java.syslog4j.impl.net.udp.UDPNetSyslogConfig;

public class SyslogForwardingService implements ManagementService {

    public static final String SERVICE_NAME = "SyslogForwardingService";
    public static final int SYSLOG_DEFAULT_PORT = 514;
    private static final Logger logger = Logger.getLogger("syslogforwarding");

    private static SyslogForwardingService theInstance = null;
    private static final String SYSLOG_TEST_MESSAGE =
            "snmp-agent: USER:NOTICE:SYSLOG-TEST-0001: This is a syslog test message.";

    private SyslogForwardingConfiguration syslogConfig;

    private String localHostname;

    /**
     * The hostname is cut at its first dot, e.g. "host1.lab.local" becomes "host1"; a name that
     * starts with a dot is kept whole because pos must be above 0.
     */
    protected SyslogForwardingService() {
        initSyslogClient();
        localHostname = SnmpTrapService.getHostname();
        int pos = localHostname.indexOf(".");
        if (pos > 0) {
            localHostname = localHostname.substring(0, pos);
        }
        logger.debug("Local hostname is " + localHostname);
    }

    /**
     * The local name and timestamp are not sent because formatMessage already puts a timestamp and
     * an appliance id at the head of each message.
     */
    protected void initSyslogClient() {
        Syslog.getInstance("udp").getConfig().setSendLocalName(false);

        // Don't send the local timestamp
        Syslog.getInstance("udp").getConfig().setSendLocalTimestamp(false);
        Syslog.getInstance("udp").getConfig().addBackLogHandler(new Syslog4jLogger(logger));
    }

    public static synchronized SyslogForwardingService getInstance() {
        if (theInstance == null) {
            theInstance = new SyslogForwardingService();
        }

        return theInstance;
    }

    protected PersistenceService getPersistenceService() {
        return PersistenceService.getInstance();
    }

    public SyslogForwardingConfiguration getSyslogForwardTarget() {
        return syslogConfig;
    }

    @Override
    public void onServerStart() throws IOException {
        Log.log(Log.Message.SERVICE_STARTING, new Object[] { SERVICE_NAME });
        loadSyslogForwardingConfiguration();
        Log.log(Log.Message.SERVICE_STARTED, new Object[] { SERVICE_NAME });
    }

    @Override
    public void onServerStop() {
        Log.log(Log.Message.SERVICE_STOPPING, new Object[] { SERVICE_NAME });
        Log.log(Log.Message.SERVICE_STOPPED, new Object[] { SERVICE_NAME });
    }

    public synchronized void loadSyslogForwardingConfiguration() throws IOException {
        logger.debug("loadSyslogForwardingConfiguration()");
        PersistenceService persistence = getPersistenceService();
        List<Updatable> list = persistence.read(SyslogForwardingConfiguration.class);
        // Reset first so an empty table disables forwarding through sendLog's null check; only the
        // first row is used. A row with no remote host keeps syslogConfig set but leaves the udp
        // instance unchanged, and sendLog still skips it.
        syslogConfig = null;
        if (!list.isEmpty()) {
            syslogConfig = (SyslogForwardingConfiguration) list.get(0);
            String address = syslogConfig.getRemoteHost();
            if (address == null) {
                return;
            }

            String host = address;
            int port = SYSLOG_DEFAULT_PORT;
            int sep = address.indexOf(':');
            if (sep > 0 && sep == address.lastIndexOf(':')) {
                host = address.substring(0, sep);
                if (sep + 1 < address.length()) {
                    port = Integer.parseInt(address.substring(sep + 1));
                }
            }

            logger.info("Adding syslog target: " + address);

            SyslogConfigIF config = Syslog.getInstance("udp").getConfig();
            config.setHost(host);
            config.setPort(port);
            // The instance is recreated from the same config so the new host and port take effect;
            // syslog4j 0.9.30 drops its instances only all at once, and "udp" is the only one used.
            Syslog.shutdown();
            Syslog.createInstance("udp", config);
        }
    }

    /*
     * Original message format from alert log file:
     *   1484910341 appliance-0001#c101#node13 [alertmgmt-3333] USER:NOTICE:INFO_MESSAGE:2469 DBaservice is
     * running.
     *
     * Updated message:
     *   1484910341 appliance-0001 alertmgmt: USER:NOTICE:INFO_MESSAGE:2469 DBaservice is running.
     */
    protected String formatMessage(String message) {
        // The limit of 4 keeps all remaining spaces inside tokens[3]; lines with fewer than four
        // fields yield null, and sendLog then sends nothing.
        final String[] tokens = message.split(" ", 4);
        // Validate the token count
        if (tokens.length < 4) {
            return null;
        }

        // "<unixtimestamp>"
        final StringBuffer msg = new StringBuffer(tokens[0]).append(" ");

        // "<applianceID#controllerId#nodeId>" -> "<applianceID>"
        final int controllerPos = tokens[1].indexOf('#');
        // For "appliance-0001#c101#node13" everything from the first '#' ("#c101#node13") is
        // removed, leaving "appliance-0001"; a leading '#' is left alone.
        if (controllerPos > 0) {
            final String contrlId = tokens[1].substring(controllerPos);
            tokens[1] = tokens[1].replace(contrlId, "");
        }
        msg.append(tokens[1]).append(" ");

        // "[alertmgmt-3333]" -> "alertmgmt:"
        final int bracketPos = tokens[2].indexOf('[');
        // "alertmgmt[3333]" also becomes "alertmgmt:"; a token starting with '[' and holding no
        // '-' passes through unchanged.
        if (bracketPos > 0) {
            final String threadId = tokens[2].substring(bracketPos);
            // Remove thread id leave the process name as "alertmgmt:"
            tokens[2] = tokens[2].replace(threadId, "") + ":";
        } else if (bracketPos == 0 && tokens[2].lastIndexOf('-') > 1) {
            // Remove the brackets and the thread id after the last '-'
            tokens[2] = tokens[2].substring(1, tokens[2].lastIndexOf('-')) + ":";
        }
        msg.append(tokens[2]).append(" ").append(tokens[3]);
        return msg.toString();
    }

    /**
     * Synchronized with loadSyslogForwardingConfiguration so a send never runs while the udp
     * instance is being shut down and recreated. Every message goes out at warn level, whatever
     * the level inside its text.
     */
    public synchronized  void sendLog(String message) {
        if (syslogConfig == null || syslogConfig.getRemoteHost() == null) {
            return;
        }

        message = formatMessage(message);
        if (message != null) {
            try {
                // A config loaded without a host leaves the shared instance hostless, and this
                // check skips the send.
                if (!StringUtils.isEmpty(Syslog.getInstance("udp").getConfig().getHost())) {
                    Syslog.getInstance("udp").warn(message);
                }
            } catch (Exception e) {
                // Send failures are reported through LogThrottler.logHourly and never thrown to
                // the caller.
                LogThrottler.logHourly(Log.Message.SNMP_SEND_SYSLOG_MESSAGE_FAILED, e.toString());
            }
        }
    }

    public void sendTestSyslogMessage(String remoteServer) throws PelvemexException {
        logger.debug(String.format("sendTestSyslogMessage(%s) ...", remoteServer));

        // remoteServer is passed as the host unchanged, without the host:port split done in
        // loadSyslogForwardingConfiguration.
        SyslogConfigIF config = new UDPNetSyslogConfig(remoteServer);
        config.addBackLogHandler(new Syslog4jLogger(logger));
        // syslog4j 0.9.30 sends the name this host resolves to; it cannot be set.
        config.setSendLocalName(true);

        // A separate client that is shut down right after one message, so the test needs no lock
        // and does not disturb the shared instance.
        SyslogIF syslog = new UDPNetSyslog();
        syslog.initialize("udp", config);
        syslog.warn(SYSLOG_TEST_MESSAGE);
        syslog.shutdown();
    }

    // To disable syslog4j's internal logging
    public static class Syslog4jLogger extends Log4jSyslogBackLogHandler {
        public Syslog4jLogger(Logger logger) {
            super(logger);
        }

        @Override
        public void log(SyslogIF syslog, int level, String message, String reason) throws SyslogRuntimeException {}
    }
}
