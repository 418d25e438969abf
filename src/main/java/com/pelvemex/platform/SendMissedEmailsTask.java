/*
 * Emails notifications that are stored but not yet sent, then marks them as sent, on each timer
 * run. The notification state it queries depends on whether the appliance is currently in
 * maintenance mode. Each failure type is logged through LogThrottler at ten-minute intervals, so a
 * persistent fault does not flood the log.
 */
package com.pelvemex.platform;

import static com.pelvemex.util.Log.Message.*;

import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetNotifications;
import com.pelvemex.db.transactions.SetNotificationsEmailSent;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.util.Log;

import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.mail.EmailException;
import org.apache.log4j.Logger;

// Sends emails for stored notifications that have not been emailed yet.
class SendMissedEmailsTask extends TimerTask {
	private static final Logger logger = Logger.getLogger("management");
	
	@Override
	public void run() {
		try {
			// Maintenance mode is judged at the current time, and the same flag chooses the query
			// state, the sending behaviour and how the list is marked.
			boolean inMaintenanceMode = 
				ApplianceManagerImpl.getInstance().isInMaintenanceMode(Calendar.getInstance().getTime());
			
			// Query notifications with email state 2, or state 1 while in a maintenance mode window.
			int emailStateToQuery = 2;
			if (inMaintenanceMode) {
				emailStateToQuery = 1;
			}
			// The "n" filter and the chosen email state select which notifications are returned.
			List<Notification> list = new GetNotifications(emailStateToQuery, false, "n").execute();

			// Sending happens before marking, so if sending throws, the marking step is skipped
			// and the same notifications are queried again on the next run.
			new PelvemexSystem().sendMissedEmails(list, inMaintenanceMode);
			
			// Mark the processed notifications as sent.
			new SetNotificationsEmailSent(list, inMaintenanceMode).execute();
		}
		catch (PersistenceException e) {
			// Throttling repeats of the same failure to one log entry per ten minutes keeps a task
			// that runs repeatedly from filling the log.
			LogThrottler.logMessage(UI_MONITOR_DO_NOT_KNOW_WHERE_TO_EMAIL, LogInterval.TEN_MIN, Log.backtrace(e));
		} catch (EmailException e) {
			LogThrottler.logMessage(UI_MONITOR_EMAILING_NOTIFICATION_FAILED, LogInterval.TEN_MIN, Log.backtrace(e));
		} catch (PelvemexSystem.ConfigurationException e) {
			LogThrottler.logMessage(UI_MONITOR_EMAIL_CONFIGURATION_ERROR, LogInterval.TEN_MIN, Log.backtrace(e));
		} catch (Exception e) {
			LogThrottler.logMessage(UI_MONITOR_SENDING_MISSED_EMAILS_FAILED,
				LogInterval.TEN_MIN, Log.backtrace(e));
		}
	}
}
