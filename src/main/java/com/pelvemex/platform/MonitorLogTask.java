/*
 * Reads newly appended lines of the system log on each timer run and turns lines tagged as user
 * alerts or notices into stored notifications. processLog resumes from a character offset kept in
 * memory and loads the last processed message time from a global variable. It passes each line to
 * processAlert, which first lets processUpgradeAlerts react to HA upgrade entries. processAlert
 * then parses the time, source and message, skips duplicates and stale lines, and applies the
 * disabled-id and frequency limits before saving. The newest processed time is written back so a
 * restart does not reprocess old lines.
 */
package com.pelvemex.platform;

import static com.pelvemex.util.Log.Message.*;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DateFormatSystemLog;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetGlobalVar;
import com.pelvemex.db.transactions.GetNotificationCount;
import com.pelvemex.db.transactions.GetNotifications;
import com.pelvemex.db.transactions.SetGlobalVar;
import com.pelvemex.db.transactions.SetNotification;
import com.pelvemex.ha.HaManager;
import com.pelvemex.log.AlertMessage;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

// Polls user.log for alert and notice messages and stores them as notifications.
class MonitorLogTask extends TimerTask {
	/**
	 * Removed from the line before parsing, so the time is the text before the first space of what
	 * remains.
	 */
	static final String TAG_ALERT = "USER:ALERT:";
	static final String TAG_NOTICE = "USER:NOTICE:";
	static final int ONE_HOUR_IN_MS = 1000*60*60;
	/**
	 * Upgrade entries older than this many seconds are only logged, so re-reading old lines does
	 * not change the HA state.
	 */
	static final int MAX_LOG_DELAY_IN_SEC = 60; // 1 minute
	
	/**
	 * Global variable key under which processLog stores the last processed message time in
	 * milliseconds.
	 */
	static final String USER_LOG_LAST_TIMESTAMP_STR = "user_log_last_timestamp";
	
	static final String disabledAlertIdsStr = Constants.get("pelvemex.disabled.alert.ids", "");
	/**
	 * The split trims whitespace around commas, so "A-1 , B-2" becomes the ids "A-1" and "B-2".
	 */
	static final List<String> disabledAlertIds = Arrays.asList(disabledAlertIdsStr.split("\\s*,\\s*"));
	
	/**
	 * With the defaults, at most one notification per message in any one-hour window.
	 */
	static final int maxNumberOfNotifications = Constants.getAsInt("pelvemex.max.frequency.per.alert.msg.number", 1);
	static final long timeInMillis = Constants.getAsLong("pelvemex.max.frequency.per.alert.msg.time.ms", ONE_HOUR_IN_MS);;
	
	static final String exemptAlertIdsStr = Constants.get("pelvemex.max.frequency.exempt.alert.ids", "");
	static final List<String> exemptAlertIds = Arrays.asList(exemptAlertIdsStr.split("\\s*,\\s*"));
	
	// Offset into the log where we previously read up to.  Can use this to
	// see if new content has been added to the log since our last read.
	long charactersAlreadyRead = 0;
	
	/**
	 * Reloaded from the database at the start of every processLog, so the in-memory value only
	 * carries a run's progress until it is saved.
	 */
	long lastMessageTimestamp = 0;
	private static final Logger logger = Logger.getLogger("management");
	
	@Override
	public void run() {
		// Do not process the log unless the email configuration is valid.
		try {
			PelvemexSystem pelvemexSystem = new PelvemexSystem();
			// Returning here leaves charactersAlreadyRead unchanged, so lines appended meanwhile
			// are read on a later run once email is configured.
			if (!pelvemexSystem.isEmailConfigurationValid()) {
				return;
			}
			
			MonitorLog.processLogTimer.start();
			processLog(Constants.get("log.file.path"));
		} catch (Exception e) {
			Log.log(UI_MONITOR_LOG_FAILED,	e.getMessage());
		} finally {
			MonitorLog.processLogTimer.stop();
		}
		
		LogThrottler.logDebug(logger, "MonitorLog.processLogTimer", MonitorLog.processLogTimer.toString());
	} 
	
	private long getLastMessageTimetampFromDB () {
		// 24*60*60*1000*5 is 432,000,000 ms, five days, which still fits in an int. On a
		// NumberFormatException this default is kept.
		long dbLastMessageTimestamp = System.currentTimeMillis() - 1*24*60*60*1000*5;// 5 days ago
		String timestampStr = null;
		
		try {
			timestampStr = new GetGlobalVar(USER_LOG_LAST_TIMESTAMP_STR, DatabaseOperation.DatabaseId.ConfigurationDatabase).execute();
			if (timestampStr != null) {
				dbLastMessageTimestamp = Long.parseLong(timestampStr);
			}
			logger.trace("user_log_last_timestamp = " + dbLastMessageTimestamp);;
		} catch (PersistenceException e) {
			dbLastMessageTimestamp = System.currentTimeMillis() - 1*24*60*60*1000*5;// 5 days ago
			Log.log(UI_MONITOR_LOG_IO_ERROR, e.getMessage());
		} catch (NumberFormatException e) {
			Log.log(UI_MONITOR_INVALID_TIMESTRING_NUMBER_FORMAT, timestampStr, Log.backtrace(e));
		}

		return dbLastMessageTimestamp;
	}
	
	public void processLog (String filename) {
		lastMessageTimestamp = getLastMessageTimetampFromDB();
		
		BufferedReader br = null;
		try {
			File logFile = new File (filename);
			long logFileLength = logFile.length();
			
			// A file shorter than the saved offset has been replaced, so reading restarts at its
			// first character.
			if (logFileLength < charactersAlreadyRead) {
				// The log file has been rotated, so start reading from the beginning.
				charactersAlreadyRead = 0;
			}
			
			FileReader fileReader = new FileReader(logFile);
			br = new BufferedReader(fileReader);
			
			if (charactersAlreadyRead > 0) {
				// Skipping one character fewer than was read lands on the newline that ended the
				// last read line, and readLine consumes it. For example, after "ab" and "cde" the
				// offset is 3+4=7; skipping 6 leaves only that newline, so the next readLine
				// starts on new text.
				br.skip(charactersAlreadyRead-1);
				// Skip to end of line
				br.readLine();
			}
			
			// Keep track of a temporary timestamp in case processAlert() fails for some reason.
            long newMessageTimestamp = lastMessageTimestamp;

			String line = br.readLine();
			while (line != null) {  
				// Every call is passed the same starting time, and only the value returned for the
				// last line read is kept.
				newMessageTimestamp = processAlert(line, lastMessageTimestamp);  
	            // The +1 counts one newline character per line.
	            charactersAlreadyRead += line.length() + 1;
	            line = br.readLine();
	        }
			
			// We've processed this batch of log messages so save
			// the last message timestamp to the database.
            try {  
                // Prevents the saved time from moving backwards when the last line was skipped and
                // returned an older value.
                if (lastMessageTimestamp <= newMessageTimestamp) {
                    lastMessageTimestamp = newMessageTimestamp;  
                    new SetGlobalVar(USER_LOG_LAST_TIMESTAMP_STR, Long.toString(lastMessageTimestamp)).execute(); 
                    logger.trace("Save user.log last timestamp to global_var table: " + lastMessageTimestamp);
                }  
            }  
            catch (PersistenceException e) {  
            	Log.log(UI_MONITOR_LOG_IO_ERROR, e.getMessage());
            }  
		}
		catch (IOException e) {  
        	Log.log(UI_MONITOR_LOG_IO_ERROR, e.getMessage());
        }  
        finally {  
            try {  
                if (br != null)  
                    br.close();  
            } catch (IOException e) {  
            	Log.log(UI_MONITOR_LOG_CLOSING_BUFFER_FAILED, e.getMessage());
            }  
        }  
		
		LogThrottler.logDebug(logger, "MonitorLog.processAlertTimer", MonitorLog.processAlertTimer.toString());
		LogThrottler.logDebug(logger, "MonitorLog.getNotificationTimer", MonitorLog.getNotificationTimer.toString());
	}
	
	private void processUpgradeAlerts(String line) {
		LogEntry logEntry;
		try {
			logEntry = LogEntry.parseLogEntry(line);
		} catch (IllegalArgumentException e) {
			// A line that LogEntry cannot parse is left to processAlert.
			return;
		}
		// Upgrade entries are acted on only while HA is enabled, and only if LogEntry parsed the
		// line.
		if (logEntry != null && HaManager.isHaEnabled()) {
			if ("LOG-UPGRADEHA-0004".equals(logEntry.getTag())) {
				// The delay is the wall-clock age of the entry. For example, an entry 45 s old is
				// acted on, while one 90 s old is ignored.
				long delayInSeconds = 
						(Calendar.getInstance().getTime().getTime() - logEntry.getTimestamp()) / 1000;
				
				if (delayInSeconds < MAX_LOG_DELAY_IN_SEC) {
					logger.info(String.format("Saw %s with %d seconds delay, setting HA-upgrading to %s",
							"LOG-UPGRADEHA-0004", delayInSeconds, true));
					Log.log(HA_UPGRADE_STARTED);
					// A recent LOG-UPGRADEHA-0004 entry marks an HA upgrade as in progress, and a
					// recent LOG-UPGRADEHA-0008 entry clears it.
					HaManager.setUpgradingHa(true);
				}
				else {
					logger.info(String.format("Saw %s with %d seconds delay, ignored",
							"LOG-UPGRADEHA-0004", delayInSeconds));
				}
			}
			else if ("LOG-UPGRADEHA-0008".equals(logEntry.getTag())) {
				long delayInSeconds = 
						(Calendar.getInstance().getTime().getTime() - logEntry.getTimestamp()) / 1000;
				
				if (delayInSeconds < MAX_LOG_DELAY_IN_SEC) {
					Log.log(HA_UPGRADE_FAILED);
					logger.info(String.format("Saw %s with %d seconds delay, setting HA-upgrading to %s",
							"LOG-UPGRADEHA-0008", delayInSeconds, false));
					HaManager.setUpgradingHa(false);
				}
				else {
					logger.info(String.format("Saw %s with %d seconds delay, ignored",
							"LOG-UPGRADEHA-0008", delayInSeconds));
				}
			}
		}
	}
	
	/**
	 * Returns the time of the processed line, or lastTimestamp when the line is skipped or cannot
	 * be parsed. Severity stays null for lines that carry neither tag, and such lines are never
	 * stored.
	 */
	public long processAlert (String line, long lastTimestamp) {
		processUpgradeAlerts(line);
		
		MonitorLog.processAlertTimer.start();
		
		PelvemexSystem.MessageSeverity severity = null;
		
		if (line.contains(TAG_ALERT)) {
			severity = PelvemexSystem.MessageSeverity.USER_ALERT;
		}
		else if (line.contains(TAG_NOTICE)) {
			severity = PelvemexSystem.MessageSeverity.USER_NOTICE;
		}
		
		// Remove what we don't need
		line = line.replace(TAG_ALERT, "");
		line = line.replace(TAG_NOTICE, "");
		
		String timestring = "", source="", message="";
		
		int startIndex=0, endIndex=0;
		
		// For "T1 host: disk full" the time string is "T1", the source is "host" and the message
		// is "disk full". The colon search starts at the first space.
		endIndex = line.indexOf(" ");
		if (endIndex >= 0) {
			timestring = line.substring(startIndex, endIndex);
			timestring = timestring.trim();
			startIndex = endIndex;
			endIndex = line.indexOf(":", startIndex);
			if (endIndex >= 0) {
				source = line.substring(startIndex, endIndex);
				source = source.trim();
			}
		}
		
		// A missing space or a missing colon after it both end here, and the stop call keeps the
		// timer balanced.
		if (endIndex < 0) {
			// Incomplete message: no time or source separator found.
			Log.log(UI_MONITOR_LOG_IGNORED_INCOMPLETE_NOTIFICATION, line);
			MonitorLog.processAlertTimer.stop();
			return lastTimestamp;
		}
		
		startIndex = endIndex+1;
		message = line.substring(startIndex);
		message = message.trim();
		
		if (message.contains("{") && message.contains("}")) {
			try {
				// The JSON is taken from the first '{' through the first '}'. For example, "ID-1
				// {"desc":"Disk full","action":"Free space"}" becomes "ID-1 Disk full Free space".
				int jsonStartIndex = message.indexOf('{');
				int jsonEndIndex = message.indexOf('}');
				String jsonStr = message.substring(jsonStartIndex,  jsonEndIndex+1);
				String messagePrefix = message.substring(0, jsonStartIndex);
				
				AlertMessage jsonMessage = new Gson().fromJson(jsonStr, AlertMessage.class);
				if (jsonMessage != null) {
					// The leading space separates the text before the JSON from the first
					// non-blank field.
					StringBuffer messageStr = new StringBuffer(" ");
					if (StringUtils.isNotBlank(jsonMessage.getDesc())) {
						messageStr.append(jsonMessage.getDesc());
					}
					if (StringUtils.isNotBlank(jsonMessage.getAffected())) {
						messageStr.append(" ").append(jsonMessage.getAffected());
					}
					if (StringUtils.isNotBlank(jsonMessage.getAction())) {
						messageStr.append(" ").append(jsonMessage.getAction());
					}
					message = messagePrefix.trim() + messageStr.toString();
				}
				
			} catch (JsonSyntaxException | StringIndexOutOfBoundsException e) {
				logger.warn("Error unmarshalling JSON from message string = " + message, e);
			}
		}
		

		Timestamp timestamp = null;
		try {
			// The finally below stops the timer on every path, including these early returns.
			timestamp = DateFormatSystemLog.parse(timestring);
			
			// Ignore messages more than an hour older than the last processed timestamp.
			if (timestamp.getTime() < lastTimestamp - ONE_HOUR_IN_MS) {
				// With lastTimestamp at 10:00, a line stamped 08:59 is skipped but one stamped
				// 09:30 is kept.
				return lastTimestamp;
			}
		} catch (ParseException e) {
			Log.log(UI_MONITOR_INVALID_TIMESTRING, timestring, Log.backtrace(e));
			return lastTimestamp;
		} catch (NumberFormatException e) {
			Log.log(UI_MONITOR_INVALID_TIMESTRING_NUMBER_FORMAT, timestring, Log.backtrace(e));
			return lastTimestamp;
		}
		finally {
			MonitorLog.processAlertTimer.stop();
		}
		
		// Skip messages that are already stored as notifications.
		try {
			MonitorLog.getNotificationTimer.start();
			
			// The prefix is added before the duplicate lookup, so it compares against the stored,
			// prefixed text.
			if (ApplianceManagerImpl.getInstance().isInMaintenanceMode(timestamp)) {
				if (!isMaintenanceModeStartMessage(message)) {
					message = "[In Maintenance Mode] " + message;
				}
			}
			
			List<Notification> notifications = new GetNotifications(timestring, message).execute();
			if (notifications.size() > 0) {
				// An existing match still advances the time, so progress is saved without storing
				// the line twice.
				return timestamp.getTime();
			}
		} catch (ParseException e) {
			Log.log(UI_MONITOR_INVALID_TIMESTRING, timestring, Log.backtrace(e));
			return lastTimestamp;
		} catch (PersistenceException e) {
			Log.log(UI_MONITOR_LOG_DO_NOT_KNOW_IF_EMAIL_ALREADY_EXIST, Log.backtrace(e));
			return lastTimestamp;
		} catch (NumberFormatException e) {
			Log.log(UI_MONITOR_INVALID_TIMESTRING_NUMBER_FORMAT, timestring, Log.backtrace(e));
			return lastTimestamp;
		}
		finally {
			MonitorLog.getNotificationTimer.stop();
		}
		
		// Only store notifications for alerts and notices.
		if (StringUtils.isNotEmpty(message) && !isNotificationDisabled(message) && isNotificationBelowMaxFrequency(timestring, message)) {
			try {
				// "a" marks an alert. Any other severity maps to "n", but a null severity is
				// filtered out on the next line.
				String notificationSeverity = (severity == PelvemexSystem.MessageSeverity.USER_ALERT) ? "a" : "n";
				if (severity != null) {
					new SetNotification(timestring, source, message, notificationSeverity, 0, timestring).execute();
				}
			} catch (PersistenceException e) {
				Log.log(UI_MONITOR_STORE_NOTIFICATION_SOURCE_FAILED, source, Log.backtrace(e));
			}
		}
			
		return timestamp.getTime();
	}

	/**
	 * @param message
	 * @return true if this is a starting maintenance mode message.
	 */
	boolean isMaintenanceModeStartMessage(String message) {
		// Case-insensitive substring match on the maintenance-mode-enabled message identifier, so
		// that message is not itself prefixed.
		if (message != null && message.toLowerCase()
			.contains(UI_MAINTENANCE_MODE_ENABLED.getIdentifier().toLowerCase())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true and counts the suppression when the identifier extracted from the message is in
	 * the configured disabled list.
	 */
	boolean isNotificationDisabled(String message) {
		if (StringUtils.isEmpty(message)) {
			throw new IllegalArgumentException("Notification message cannot be empty");
		}
		
		String messageIdentifier = Util.getMessageIdFromLogMessage(message);
		if (disabledAlertIds.contains(messageIdentifier)) {
			MonitorLog.incrementSuppressedCountForMessageId(messageIdentifier);
			logger.trace("Identifier of message " + message 
					+ " is in the list of disabled alerts. Notification will not be generated.");
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Returns true when fewer than maxNumberOfNotifications matching notifications exist since now
	 * minus timeInMillis. With the defaults, a count of 0 allows the notification and 1 blocks it.
	 */
	boolean isNotificationBelowMaxFrequency(String timestring, String message) {
		String messageIdentifierPrefix = Util.getMessageIdFromLogMessage(message);
		
		// Check if this message is in the exempt list, if yes return true
		if (exemptAlertIds.contains(messageIdentifierPrefix)) {
			logger.trace("Identifier of message " + message 
					+ " is in the list of alert exempt from notification frequency limit");
			return true;
		}
		
		// Calculate the time interval in millis which is used to restrict the search for
		// already submitted notifications
		long timestampToSearchFromInMillis = System.currentTimeMillis() - timeInMillis;
		Date dateToSearchFrom = new Date(timestampToSearchFromInMillis);
		
		Integer numOfNotifications = new Integer(0);
		String messageStr = new String(message);
		
		try {
			
			if (message.startsWith("[In Maintenance Mode]")) {
				// The prefix is stripped for matching and moved onto the identifier, so
				// maintenance-mode copies are counted separately from normal ones.
				messageStr = StringUtils.substring(message, "[In Maintenance Mode]".length(), message.length()).trim();
				messageIdentifierPrefix = "[In Maintenance Mode] " + messageIdentifierPrefix;
			}
			
			// Match on the message id and the text after the closing bracket if there is one
			int logSeqNumEnd = messageStr.indexOf(']');
			// When there is a ']' after the first character, matching uses the identifier plus the
			// text after the bracket. For example, "[ID-7] Disk full" matches on "Disk full".
			if (logSeqNumEnd > 0 && StringUtils.isNotBlank(messageIdentifierPrefix)) {
				
				String messageSuffix = StringUtils.substring(messageStr, logSeqNumEnd + 1, messageStr.length());
				// A blank suffix leaves the count at 0, which allows the notification.
				if (StringUtils.isNotBlank(messageSuffix)) {
					numOfNotifications = new GetNotificationCount(dateToSearchFrom, messageIdentifierPrefix,  
							messageSuffix.trim()).execute();
				}
			} else {
				// Without a bracketed identifier, the whole message is matched with an empty
				// identifier.
				numOfNotifications = new GetNotificationCount(dateToSearchFrom, "",  message).execute();
			}
			
			if (numOfNotifications.intValue() < maxNumberOfNotifications) {
				return true;
			} else {
				MonitorLog.incrementSuppressedCountForMessageId(messageIdentifierPrefix);
				logger.trace("Maximum notification frequency has already been reached for "
						+ message + ". Notification will not be generated.");
				return false;
			}
		} catch (Exception e) {
			logger.warn("Exception while reading notifications from the database for message '" 
					+ message + "' since timestamp = " + dateToSearchFrom, e);
			// A failed count lets the notification through rather than dropping it.
			return true;
		}
	}
}
