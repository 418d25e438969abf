package com.pelvemex.management;

import com.google.common.collect.Lists;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DateFormatSystemLog;
import com.pelvemex.db.NetworkInfo;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.transactions.GetGlobalVar;
import com.pelvemex.db.transactions.GetSystemConfigValue;
import com.pelvemex.db.transactions.SetGlobalVar;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.Constants;
import com.pelvemex.util.FileDescriptorReserve;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.mail.Session;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class PelvemexSystem
{
    /**
     * Held file descriptors, given back just before the SMTP socket is opened and refilled in the
     * finally block after every send attempt.
     */
    private static FileDescriptorReserve emailSocketReserve = new FileDescriptorReserve();

    private static final Logger logger = Logger.getLogger("management");

    public enum ConfigType
    {
        OOB,
        PSWD,
        ADMIN_IP,
        CONSOLE,
        REPL,
        DNS,
        SYNC_REPL,
        SUPPORT,
        HYPERVISOR,
        SERVICE_IP,
        ALERT,
        LACP,
        IPMI,
        TIME
    }

    @SuppressWarnings("serial")
    public static class ConfigurationException extends LoggedException
    {
        public ConfigurationException(Log.Message msg, Object... args)
        {
            super(msg, args);
        }
    }

    public boolean messageFromEarlierToday(Notification notification)
    {
        // The window is strictly more than 3 minutes and at most 24 hours. For example, a notice
        // from 10 minutes ago has elapsed 600,000 ms, which is over 180,000, so this returns true.
        // A notice from 2 minutes ago counts as latest.
        long limitOldEmailsMs = 3 * 60 * 1000; // 3 Mins.

        // 86,400,000 ms still fits in an int, so this constant expression does not overflow before
        // being widened to long.
        long dayMs = 24 * 3600 * 1000; // one day
        long currentTimeMs = System.currentTimeMillis();
        // A notice stamped in the future gives a negative elapsed time. It then falls into neither
        // window and is labelled as latest.
        long elapsed = currentTimeMs - notification.getNotifiedTimestamp(false).getTime();
        return limitOldEmailsMs < elapsed && elapsed <= dayMs;
    }

    /**
     * True only for notices strictly older than 24 hours. Exactly 86,400,000 ms counts as earlier
     * today.
     */
    public boolean messageFromThePast(Notification notification)
    {
        long dayMs = 24 * 3600 * 1000; // one day
        long currentTimeMs = System.currentTimeMillis();
        long elapsed = currentTimeMs - notification.getNotifiedTimestamp(false).getTime();
        return elapsed > dayMs;
    }

    private static String[] sWhiteListEmailNotices = new String[] { "LOG-HAMON-0059", "LOG-HAMON-0061", "LOG-PLATMON-0101",
            "LOG-PLATMON-2003", "LOG-PLATMON-2004", "LOG-PROCMON-0050", "LOG-UPGRADE-0007", "LOG-UPGRADE-0011",
            "LOG-UPGRADEHA-0002", "LOG-UPGRADEPLATCHECK-0001", "LOG-UPGRADESNAP-0001", "LOG-UPGRADESNAP-0002",
            "LOG-UPGRADE-0001", "LOG-UPGRADE-0002", "LOG-UPGRADE-0004", "LOG-NDU-0009", "LOG-UPGRADEHA-0004",
            "LOG-UPGRADEHA-0005", "LOG-VCACHE-0028", "LOG-VCACHE-0033", "LOG-VCACHE-0009", "LOG-VCACHE-0021",
            "LOG-VCACHE-0022", "LOG-WF-0027", "LOG-WF-0028", "LOG-WF-0009", "LOG-WF-0010", "LOG-WF-0011", "LOG-WF-0013",
            "LOG-WF-0014", "LOG-WF-0034", "LOG-WF-0035", "LOG-WF-0021", "LOG-NETMON-1009", "LOG-OOB-0041" };

    /**
     * An id matches if it appears anywhere in the message text, not only as the message's own
     * identifier.
     */
    public boolean messageIsInWhiteList(Notification notification)
    {
        String text = notification.getMessage();
        for (String s : sWhiteListEmailNotices)
        {
            if (text.contains(s))
                return true;
        }
        return false;
    }

    /*
     * Ids of notices that are still emailed to support when they are disabled for the customer
     */
    private static final List<String> mitigationNoticeIds = Arrays.asList(PelvemexSystem.mitigationNoticeIdsStr.split("\\s*,\\s*"));

    /**
     * Returns false for a null notice or an empty message. Otherwise the id extracted from the
     * message must equal one of the listed ids exactly.
     */
    private boolean messageIndicatingMitigation(Notification notification)
    {
        if (notification == null)
        {
            return false;
        }
        String message = notification.getMessage();
        if (StringUtils.isEmpty(message))
        {
            return false;
        }
        String messageIdentifier = Util.getMessageIdFromLogMessage(message);
        if (mitigationNoticeIds.contains(messageIdentifier))
        {
            return true;
        }
        return false;
    }

    /*
     * Send emails for a set of notifications. This routine should
     * only be called from a routine that handles exceptions.
     */
    public int sendMissedEmails(List<Notification> notifications, boolean inMaintenanceMode)
            throws PersistenceException, EmailException, ConfigurationException
    {
        int numMessagesSent = 0;
        List<Notification> mitigationNotificationsForSupport = Lists.newArrayList();

        // An empty list returns 0 before the email configuration is checked, so no
        // ConfigurationException is thrown for empty input.
        if (notifications.size() == 0)
            return numMessagesSent;

        if (!isEmailConfigurationValid())
        {
            throw new ConfigurationException(Log.Message.OOTB_SEND_ALERT_EMAIL_FAILED_NO_EMAIL_ADDRESS);
        }

        EmailClientConfiguration emailConfig = getEmailClientConfiguration();

        StringBuffer body = new StringBuffer("\n");
        boolean hasAlerts = false;
        boolean labelledEarlierMessages = false;
        boolean labelledOldMessages = false;
        boolean labelledLatestMessages = false;
        // Sorts the caller's list in place, oldest first. The section headings below rely on this
        // order: old, then earlier today, then latest, with each heading added once. The
        // comparator returns the sign of the difference instead of casting the long difference to
        // int, so gaps wider than the int range still compare correctly.
        Collections.sort(notifications, new Comparator<Notification>()
        {
            @Override
            public int compare(Notification o1, Notification o2)
            {
                Notification n1 = o1;
                Notification n2 = o2;

                long diff = n1.getNotifiedTimestamp(false).getTime() - n2.getNotifiedTimestamp(false).getTime();
                if (diff > 0)
                {
                    return 1;
                }
                else if (diff < 0)
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
        });

        for (Notification notification : notifications)
        {
            // Notices that are too old are neither emailed nor counted.
            if (messageIsTooOld(notification))
            {
                continue;
            }

            boolean isNotificationDisabled = messageIsDisabled(notification, emailConfig.emailNoticeLevel);
            boolean isNotificationIndicatingMitigation = false;
            // If the mitigation check fails, the notice is treated as not signalling mitigation. A
            // disabled notice is then dropped.
            try
            {
                isNotificationIndicatingMitigation = messageIndicatingMitigation(notification);
            }
            catch (Exception e)
            {
                logger.debug("Error while checking if message indicates condition mitigation", e);
            }

            if (isNotificationDisabled && !isNotificationIndicatingMitigation)
            {
                continue;
            }

            // A disabled notice that signals mitigation is counted as sent. It goes only into the
            // separate support email, never into the customer body.
            if (isNotificationDisabled && isNotificationIndicatingMitigation)
            {
                mitigationNotificationsForSupport.add(notification);
                numMessagesSent++;
                continue;
            }

            if (messageFromThePast(notification))
            {
                if (!labelledOldMessages)
                    body.append("\n\nPreviously unsent alerts:\n\n");
                labelledOldMessages = true;
            }
            else if (messageFromEarlierToday(notification))
            {
                if (!labelledEarlierMessages)
                    body.append("\n\nAlerts from earlier today:\n\n");
                labelledEarlierMessages = true;
            }
            else
            {
                // The "Latest alerts" heading appears only when an earlier section exists. A batch
                // that is all recent gets no heading.
                if (!labelledLatestMessages)
                {
                    if (labelledEarlierMessages || labelledOldMessages)
                        body.append("\n\nLatest alerts:\n\n");
                }
                labelledLatestMessages = true;
            }
            body.append("[");
            body.append(DateFormatSystemLog.format(notification.getNotifiedTimestamp(false)));
            body.append("] ");
            body.append(notification.getSource() + " ");
            body.append(notification.isSeverityAlert() ? "ALERT: " : "NOTICE: ");
            body.append(notification.getMessage());
            body.append("\n");
            numMessagesSent++;
            if (notification.isSeverityAlert())
            {
                hasAlerts = true;
            }
        }

        if (numMessagesSent == 0)
        {
            /*
             * Nothing to send: all messages were too old or disabled.
             */
            return numMessagesSent;
        }

        // The body starts as a single newline, so a length above 1 means at least one customer
        // entry was added. If every counted notice was a support-only mitigation notice, the
        // customer email is skipped but the support email below is still sent.
        if (body.length() > 1)
        {
            body.append("\n\n");
            body.append(getEmailFooter());

            String subject = hasAlerts ? "Alert" : "Notice";
            // numMessagesSent also counts support-only notices. For example, one customer notice
            // plus one mitigation notice gives "Notices".
            subject += ((numMessagesSent != 1) ? "s" : "");
            subject += " from your Pelvemex VMstore";

            try
            {
                // If the hostname lookup fails, the subject is sent without the hostname.
                String hostname = Platform.get().getHostname();
                subject += " ";
                subject += hostname;
            }
            catch (ExecFailedException e)
            {
                logger.debug("Failed to get hostname: " + e.toString());
            }

            // With the fake stub enabled, this returns before either email is built, including the
            // support email.
            if (FakeStub.FAKE_SEND_EMAIL)
            {
                return numMessagesSent;
            }

            List<String> toAddresses = getToAddress(emailConfig.toAddresses, inMaintenanceMode);
            createAndSendEmail(subject, body.toString(), toAddresses, emailConfig.fromAddress, inMaintenanceMode,
                    emailConfig.smtpPort, emailConfig.smtpHost, emailConfig.ssl, emailConfig.smtpSslPort, emailConfig.tls,
                    emailConfig.useAuthentication, emailConfig.username, emailConfig.password);
        }

        if (CollectionUtils.isNotEmpty(mitigationNotificationsForSupport))
        {
            sendNoticeEmailsToSupport(emailConfig, mitigationNotificationsForSupport, inMaintenanceMode);
        }
        return numMessagesSent;
    }

    /*
     * Send a notice email about conditions for support only
     */
    private void sendNoticeEmailsToSupport(EmailClientConfiguration emailConfig,
            List<Notification> mitigationNotificationsForSupport, boolean inMaintenanceMode) throws EmailException
    {
        if (CollectionUtils.isEmpty(mitigationNotificationsForSupport))
        {
            return;
        }

        StringBuffer body = new StringBuffer("\n");
        body.append("\n\nNotice messages from earlier today:\n\n");

        for (Notification notification : mitigationNotificationsForSupport)
        {
            body.append("[");
            body.append(DateFormatSystemLog.format(notification.getNotifiedTimestamp(false)));
            body.append("] ");
            body.append(notification.getSource() + " ");
            body.append("NOTICE: ");
            body.append(notification.getMessage());
            body.append("\n");
        }
        body.append("\n\n");
        body.append(getEmailFooter());

        String subject = "Notice message";
        subject += (mitigationNotificationsForSupport.size() != 1) ? "s" : "";
        subject += " enabled for support only from Pelvemex VMstore ";

        try
        {
            String hostname = Platform.get().getHostname();
            subject += hostname;
        }
        catch (ExecFailedException e)
        {
            logger.debug("Failed to get hostname: " + e.toString());
        }

        // Always filters to the maintenance-mode support addresses, whatever inMaintenanceMode is.
        // If no configured address is a support address, nothing is sent and only an info line is
        // logged.
        List<String> toAddresses = getToAddress(emailConfig.toAddresses, true);
        createAndSendEmail(subject, body.toString(), toAddresses, emailConfig.fromAddress, inMaintenanceMode,
                emailConfig.smtpPort, emailConfig.smtpHost, emailConfig.ssl, emailConfig.smtpSslPort, emailConfig.tls,
                emailConfig.useAuthentication, emailConfig.username, emailConfig.password);
    }

    private void createAndSendEmail(String subject, String body, List<String> toAddresses, String fromAddress,
            boolean inMaintenanceMode, int smtpPort, String smtpHost, boolean ssl, int smtpSslPort, boolean tls,
            boolean useAuthentication, String username, String password) throws EmailException
    {
        if (FakeStub.FAKE_SEND_EMAIL)
        {
            return;
        }

        // Falls back to a fixed sender name when the hostname cannot be read.
        String fromName = "Pelvemex VMstore";
        try
        {
            fromName = Platform.get().getHostname();
        }
        catch (ExecFailedException e)
        {
        }

        String usingProtocol = "Plain socket";
        int usingPort = smtpPort;
        try
        {
            Properties props = new Properties();
            props.put("mail.smtp.host", smtpHost);
            // SSL takes precedence over TLS and is the only mode that uses smtpSslPort. Plain and
            // STARTTLS connections both use smtpPort.
            if (ssl)
            {
                props.put("mail.smtp.ssl.enable", "true");
                usingProtocol = "SSL";
                usingPort = smtpSslPort;
            }
            else if (tls)
            {
                usingProtocol = "TLS";
                props.put("mail.smtp.starttls.enable", "true");
            }
            props.put("mail.smtp.socketFactory.port", Integer.toString(usingPort));
            props.put("mail.smtp.port", Integer.toString(usingPort));

            if (useAuthentication)
            {
                props.put("mail.smtp.auth", "true");
                props.put("mail.smtp.user", username);
                props.put("mail.smtp.password", password);
            }
            // Both timeouts are 60,000 ms, which is 60 seconds.
            props.put("mail.smtp.timeout", 60000);
            props.put("mail.smtp.connectiontimeout", 60000);

            Session session = Session.getInstance(props);
            SimpleEmail email = new SimpleEmail();
            email.setMailSession(session);

            email.setSubject(subject);

            // An empty recipient list is not an error: nothing is sent and the reserve is left
            // untouched until the finally block.
            if (!toAddresses.isEmpty())
            {
                for (String toAddr : toAddresses)
                {
                    email.addTo(toAddr);
                }
                email.setFrom(fromAddress, fromName);
                email.setMsg(body);

                // free a reserved descriptor so that the socket can be opened
                emailSocketReserve.releaseReserve();
                email.send();

                logger.info(String.format("Email sent successfully to SMTP server %s:%d over %s", smtpHost, usingPort,
                        usingProtocol));
            }
            else
            {
                logger.info("No email sent, toAddress is empty. Maintenance mode is " + inMaintenanceMode);
            }
        }
        catch (Throwable ex)
        {
            logger.debug(String.format("Failed to send email to SMTP server %s:%d over %s", smtpHost, usingPort,
                    usingProtocol));

            if (ex instanceof EmailException)
            {
                throw (EmailException) ex;
            }
            else
            {
                throw new EmailException(ex.getMessage());
            }
        }
        finally
        {
            // refill the socket reserve
            emailSocketReserve.fillReserve();
        }
    }

    /**
     * In maintenance mode, keeps only configured addresses whose lower-case form is a support
     * address. Kept addresses retain their original case. Blank input gives an empty list.
     */
    public List<String> getToAddress(String toAddresses, boolean inMaintenanceMode)
    {
        List<String> result = new ArrayList<>();

        List<String> addresses = parseEmailAddresses(toAddresses);

        if (inMaintenanceMode)
        {
            List<String> supportAddresses = getMaintenanceModeSupportAddresses();
            for (String addr : addresses)
            {
                if (supportAddresses.contains(addr.toLowerCase()))
                {
                    result.add(addr);
                }
            }
        }
        else
        {
            result.addAll(addresses);
        }
        return result;
    }

    /*
     * Split a list of addresses separated by spaces, commas or semicolons.
     */
    List<String> parseEmailAddresses(String addresses)
    {
        List<String> result = new ArrayList<>();

        if (StringUtils.isBlank(addresses))
        {
            return result;
        }

        StringTokenizer tok = new StringTokenizer(addresses, " ,;", false);
        while (tok.hasMoreElements())
        {
            String token = tok.nextToken();
            result.add(token);
        }

        return result;
    }

    List<String> getMaintenanceModeSupportAddresses()
    {
        List<String> result = new ArrayList<>();

        String thirdPartySupportEmailAddr = Constants.get3rdpartySupportEmailAddress();
        List<String> emailAddresses = parseEmailAddresses(thirdPartySupportEmailAddr);
        for (String emailAddr : emailAddresses)
        {
            // A token can still be blank if it consists only of characters such as tabs. Stored
            // addresses are trimmed and lower-cased so getToAddress can match case-insensitively.
            if (!StringUtils.isBlank(emailAddr))
            {
                result.add(emailAddr.trim().toLowerCase());
            }
            else
            {
                logger.debug("Found invalid email configuration in web.xml for pelvemex.alert.email.thirdparty.emailaddress");
            }
        }
        return result;
    }

    public String sendTestEmail(EmailClientConfiguration emailConfig)
    {
        // A test email always goes to every configured address, ignoring maintenance-mode
        // filtering.
        List<String> toAddresses = getToAddress(emailConfig.toAddresses, false);
        return sendTestEmail(toAddresses, emailConfig.fromAddress, emailConfig.smtpPort, emailConfig.smtpHost,
                emailConfig.ssl, emailConfig.smtpSslPort, emailConfig.tls, emailConfig.useAuthentication,
                emailConfig.username, emailConfig.password);
    }

    public String sendTestEmail(List<String> toAddresses, String fromAddress, int smtpPort, String smtpHost, boolean ssl,
            int smtpSslPort, boolean tls, boolean useAuthentication, String username, String password)
    {
        logger.debug("CONFIGURATION sendTestEmail: START");

        // This JSON is only for the debug log. The password is deliberately left out of it.
        JSONObject obj = new JSONObject();
        String emailConfig = "";
        try
        {
            obj.append("toAddresses", toAddresses != null ? StringUtils.join(toAddresses, ",") : "");
            obj.append("fromAddress", fromAddress != null ? fromAddress : "");
            obj.append("smtpHost", smtpHost != null ? smtpHost : "");
            obj.append("smtpPort", smtpPort);
            obj.append("ssl", ssl);
            obj.append("smtpSslPort", smtpSslPort);
            obj.append("tsl", tls);
            obj.append("useAuthentication", useAuthentication);
            obj.append("username", username != null ? username : "");

            emailConfig = obj.toString();
        }
        catch (Exception e)
        {
            // Ignore this exception!
        }

        if (obj != null)
        {
            logger.debug("CONFIGURATION sendTestEmail: config: " + emailConfig);
        }

        try
        {
            String body = "This is a test message sent during the configuration of your Pelvemex VMstore.\n\n";
            body += getEmailFooter();
            boolean inMaintenanceMode = false;

            createAndSendEmail("Test message from your Pelvemex VMstore", body.toString(), toAddresses, fromAddress,
                    inMaintenanceMode, smtpPort, smtpHost, ssl, smtpSslPort, tls, useAuthentication, username, password);

            Log.log(Log.Message.OOTB_TEST_EMAIL_SUCCESS, smtpHost);
            logger.debug("CONFIGURATION sendTestEmail: END");
            return "success";
        }
        catch (EmailException e)
        {
            String s = e.getClass().getSimpleName();
            String message = e.getMessage();
            // Returns either "success" or an error text for display. If the exception has no
            // message, its simple class name is used instead.
            String msg = (message != null) ? message : s;
            Log.log(Log.Message.OOTB_TEST_EMAIL_FAILURE, smtpHost, msg);
            return msg;
        }
    }

    private String getEmailFooter()
    {
        String body = "";
        try
        {
            // The platform lines share one try block, so the first failing call drops that line
            // and every line after it. The contact lines below behave the same way. Failures are
            // never reported.
            body += "\nHostname: " + Platform.get().getHostname();
            body += "\nSoftware version: "
                    + (FakeStub.FAKE_PLAFORM_INFO ? "fakeversion" : Platform.get().getPlatformSoftwareVersion());
            body += "\nSerial number: "
                    + (FakeStub.FAKE_PLAFORM_INFO ? "fakeserial" : Platform.get().getSystemSerialNumber());
            body += "\nModel: " + (FakeStub.FAKE_PLAFORM_INFO ? "fakemodel" : Platform.get().getHardwareModel());
            body += "\nChassis: "
                    + (FakeStub.FAKE_PLAFORM_INFO ? "fakechassis" : Platform.get().getChassisSerialNumber());
        }
        catch (ExecFailedException e)
        {
        }
        try
        {
            body += "\n\nContact person: "
                    + new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_NAME).execute().getStringNotNull();
            body += "\nEmail: "
                    + new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_EMAIL).execute().getStringNotNull();
            body += "\nPhone: "
                    + new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_PHONE).execute().getStringNotNull();
            body += "\nLocation: "
                    + new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_LOCATION).execute().getStringNotNull();
        }
        catch (PersistenceException e)
        {
        }
        return body;
    }

    /**
     * Copies the set, so the caller's set is unchanged. The copy is sorted by NetworkInfo's
     * natural order.
     */
    protected List<NetworkInfo> sortNetworkInfo(Set<NetworkInfo> networkInfoSet)
    {
        ArrayList<NetworkInfo> networkInfoList = new ArrayList<NetworkInfo>(networkInfoSet);
        Collections.sort(networkInfoList);
        return networkInfoList;
    }

    public Collection<ConfigType> setSystemConfiguration(String jsonConfig) throws ConfigurationException, IOException
    {
        SystemConfiguration config = new SystemConfiguration().fromJson(jsonConfig);
        return setSystemConfiguration(config);
    }

    /*
     * Persists Appliance uptime right after OOB click initial configure onto global vars.
     */
    public void persistPelvemexApplianceUpTimeInGlobalVars() throws PersistenceException
    {
        try
        {
            // Now INSERT VALUE into GLOBAL VARS only if it is not already captured (nulls should be taken care of as
            // well).
            String timeAfterOOBCompletion = new GetGlobalVar("APPLIANCE_UP_TIME_AFTER_OOB",
                    DatabaseOperation.DatabaseId.ConfigurationDatabase).execute();

            // Write-once: a stored value is never overwritten. The value is the current epoch time
            // in milliseconds, written as a decimal string.
            if (StringUtils.isBlank(timeAfterOOBCompletion))
            {
                new SetGlobalVar("APPLIANCE_UP_TIME_AFTER_OOB", Long.toString(System.currentTimeMillis())).execute();
            }
        }
        catch (Exception ex)
        {
            // Any failure is logged and rethrown as a PersistenceException that carries only the
            // localized message.
            Log.log(Log.Message.ERROR_WHILE_ACCESSING_DATABASE, "persistPelvemexApplianceUpTimeInGlobalVars()",
                    ex.getLocalizedMessage());
            throw new PersistenceException(ex.getLocalizedMessage());
        }
    }

}
