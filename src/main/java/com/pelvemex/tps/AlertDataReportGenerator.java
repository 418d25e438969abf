package com.pelvemex.tps;

import com.pelvemex.alertmgmt.dao.impl.AlertsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.NotificationPoliciesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportMessagesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportNotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.UserMessagesDAOImpl;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.Notification;
import com.pelvemex.config.ApplicationConfig;
import com.pelvemex.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Write user/support messages, support notifications, alert configurations
 * and notification policy configurations as gzipped files to the UI
 * directory.
 */
public class AlertDataReportGenerator
{
    private static final Logger logger = Logger.getLogger("tps");

    public static final String USER_MSGS_JSON_FILENAME = "userMessages.json";
    public static final String SUPPORT_MSGS_JSON_FILENAME = "supportMessages.json";
    public static final String SUPPORT_NOTIFICATIONS_JSON_FILENAME = "supportNotifications.json";
    public static final String ALERTS_JSON_FILENAME = "alerts.json";
    public static final String NOTIFICATION_POLICIES_JSON_FILENAME = "notificationPolicies.json";

    // Reporting coverage time frame in hours, 25 hours by default.
    private static int reportCoverageTimeHrs = Constants.getAsInt(
        "pelvemex.events.report.coverage.hrs", 25);

    private final File uiDirectory;


    public AlertDataReportGenerator(File uiDirectory)
    {
        this.uiDirectory = uiDirectory;
    }


    /**
     * Create report for user messages for the last reportCoverageTimeHrs
     * hours.
     * 
     * @throws DAOException
     * @throws IOException
     */
    public void generateReportForUserMessages()
        throws DAOException, IOException
    {
        // The cutoff is now minus the coverage window; with the default 25 hours that is 25 ×
        // 3,600,000 = 90,000,000 ms. The 60L keeps the product in long arithmetic, so large hour
        // settings do not overflow int.
        Timestamp ts = new Timestamp(System.currentTimeMillis() - (reportCoverageTimeHrs * 60L * 60 * 1000));
        // 5000 is passed to the DAO with the cutoff, as for support messages.
        List<Event> userMessages = UserMessagesDAOImpl.getInstance(ApplicationConfig.class).getFromTimestamp(ts, 5000);
        writeObjectsToFile(USER_MSGS_JSON_FILENAME, userMessages);
    }

    /**
     * Create report for support messages for the last reportCoverageTimeHrs
     * hours.
     * 
     * @throws DAOException
     * @throws IOException
     */
    public void generateReportForSupportMessages()
        throws DAOException, IOException
    {
        Timestamp ts = new Timestamp(System.currentTimeMillis() - (reportCoverageTimeHrs * 60L * 60 * 1000));
        List<Event> supportMessages = SupportMessagesDAOImpl.getInstance(ApplicationConfig.class).getFromTimestamp(ts, 5000);
        writeObjectsToFile(SUPPORT_MSGS_JSON_FILENAME, supportMessages);
    }

    /**
     * Create report for support notifications for the last
     * reportCoverageTimeHrs hours.
     * @throws DAOException
     * @throws IOException
     */
    public void generateReportForSupportNotifications()
        throws DAOException, IOException
    {
        Timestamp ts = new Timestamp(System.currentTimeMillis() - (reportCoverageTimeHrs * 60L * 60 * 1000));
        // Unlike the message reports, this DAO call takes only the cutoff.
        List<Notification> supportNotifications = SupportNotificationsDAOImpl.getInstance(ApplicationConfig.class).getFromTimestamp(ts);
        writeObjectsToFile(SUPPORT_NOTIFICATIONS_JSON_FILENAME, supportNotifications);
    }

    /**
     * Create report for all configured alerts.
     * @throws DAOException 
     * @throws IOException 
     */
    public void generateReportForAlerts() throws DAOException, IOException
    {
        // Get the alerts from the JSON DAO implementation
        List<String> alerts = AlertsDAOImpl.getInstance(ApplicationConfig.class).getJson();
        // Alerts arrive as JSON strings and are written unchanged; an empty list creates no file.
        writeStringsToFile(ALERTS_JSON_FILENAME, alerts);
    }

    /**
     * Create report for all configured notification policies.
     * @throws DAOException 
     * @throws IOException 
     */
    public void generateReportForNotificationPolicies() throws DAOException, IOException
    {
        // The black list from the system property
        // pelvemex.notification.policy.black.list is handed to the DAO.
        List<String> notificationPolicies = NotificationPoliciesDAOImpl.getInstance(ApplicationConfig.class, Constants.getAsArray("pelvemex.notification.policy.black.list")).getJson();
        // The black-list array read from pelvemex.notification.policy.black.list is handed to the
        // DAO together with the config class.
        writeStringsToFile(NOTIFICATION_POLICIES_JSON_FILENAME, notificationPolicies);
    }


    /**
     * Write a list of JSON strings, one per line, to a gzipped file in the UI
     * directory. Nothing is written if the list is empty.
     * 
     * @param fileName JSON file name for alerts or notification policies.
     * @param  jsonStrings List<String> of json strings
     * @throws IOException
     */
    private void writeStringsToFile(String fileName, List<String> jsonStrings) throws IOException {
        // A blank name is rejected before any file is opened.
        if (StringUtils.isBlank(fileName))
        {
            throw new IllegalArgumentException("File name to write objects to cannot be blank");
        }
        // A null or empty list opens no file, so a .gz left by an earlier run stays untouched.
        if (CollectionUtils.isNotEmpty(jsonStrings))
        {
            Writer writer = null;
            FileOutputStream output = null;
            try 
            {
                // ".gz" is appended, so alerts.json is stored as alerts.json.gz.
                output = new FileOutputStream(new File(uiDirectory, fileName + ".gz"));
                // UTF-8 is named so that the output does not depend on the platform default
                // charset.
                writer = new OutputStreamWriter(new GZIPOutputStream(output), "UTF-8");
                for (String jsonStr : jsonStrings)
                {
                    // One JSON string per line.
                    writer.write(jsonStr + "\n");
                }
            }
            catch (IOException e)
            {
                // The error is logged and rethrown so the caller sees it; finally still closes
                // both streams.
                logger.error("Error while writing JSON to " + fileName);
                throw e;
            }
            finally 
            {
                // Closing the writer first flushes the gzip trailer through to the file. Closing
                // output as well covers the case where the writer was never built.
                IOUtils.closeQuietly(writer);
                IOUtils.closeQuietly(output);
            }
        }
    }

    /**
     * Write a list of objects, one per line, to a gzipped file in the UI
     * directory.
     * 
     * @param fileName JSON file to write to.
     * @param objects Objects to write.
     * @throws IOException
     */
    private void writeObjectsToFile(String fileName, List<?> objects) throws IOException
    {
        if (StringUtils.isBlank(fileName))
        {
            throw new IllegalArgumentException("File name to write objects to cannot be blank");
        }
 
        Writer writer = null;
        FileOutputStream output = null;
        try 
        {
            // Unlike writeStringsToFile, this always creates the file; an empty list yields a .gz
            // holding no lines.
            output = new FileOutputStream(new File(uiDirectory, fileName + ".gz"));
            writer = new OutputStreamWriter(new GZIPOutputStream(output), "UTF-8");
            for (Object obj : objects)
            {
                // Each object is written in its toString form, one per line.
                writer.write(obj.toString() + "\n");
            }
        } 
        catch (IOException e)
        {
            logger.error("Error while writing user/support messages to " + fileName);
            throw e;
        }
        finally 
        {
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(output);
        }
    }
}
