/*
 * Rotates the syslog event log once it reaches a size limit, without losing events that have not
 * yet been parsed. run() checks the file size and calls rotateLog(), which renames the log to a
 * backup, reloads rsyslog and waits for the log path to reappear. It then parses the backup with a
 * new ParseLogTask and deletes it. If the reload fails, the backup is moved back into place.
 */
package com.pelvemex.platform;

import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

/**
 * A task for rotating the log files of syslog.
 */
class RotateLogTask implements Runnable {
    private static final Logger logger = Logger.getLogger("monitor");

    // Relative or absolute path for the event log file
    private final String fileName;

    // Name for the backup of the log file while it is being parsed
    private final String backupFileName;

    // Max size in bytes beyond which the log file has to be rotated
    private final long maxFileSizeBytes;

    private int logCreationWaitIntervalMs;

    private int logCreationWaitMaxMs;

    /**
     * Constructor for RotateLogTask
     */
    public RotateLogTask() {
        fileName = Constants.get("log.file.path", "/var/log/pelvemex/event/event.log");
        backupFileName = fileName + ".backup";
        // The setting is in kilobytes, so the default of 10 * 1024 gives 10 * 1024 * 1024 =
        // 10485760 bytes.
        maxFileSizeBytes = Constants.getAsInt("log.file.maxsize", 10 * 1024) * 1024;

        logCreationWaitIntervalMs = Constants.getAsInt("log.file.creation.wait.interval.ms", 1000);
        logCreationWaitMaxMs = Constants.getAsInt("log.file.creation.wait.max.ms", 30000);

        logger.debug("Event log file path = " + fileName + ", max file size = " + maxFileSizeBytes);
    }

    @Override
    public void run() {
        try {
            // Files.size throws if the log is missing; the catch below only logs it, so the
            // rotation is tried again on the next run.
            long fileSize = Files.size(Paths.get(fileName));
            if (fileSize >= maxFileSizeBytes) {
                rotateLog();
            } else {
                logger.debug("Size of event.log file: " + fileSize +
                        " is smaller than the configured max size: " + maxFileSizeBytes +
                        ", log rotation not required at this time.");
            }
        } catch (Throwable e) {
            Log.log(Log.Message.ROTATE_LOG_FAILED, e.getMessage(), Log.backtrace(e));
        }
    }

    protected ParseLogTask getParseLogTask() {
        // Overridable so that a different parser can be supplied; each call returns a new
        // instance.
        return new ParseLogTask();
    }

    public void rotateLog() throws Exception {
        logger.debug("Starting to rotate log file " + fileName);
        Path filePath = Paths.get(fileName);
        Path backupFilePath = Paths.get(backupFileName);
        try {
            // REPLACE_EXISTING overwrites a backup left by an earlier rotation whose delete
            // failed.
            Files.move(filePath, backupFilePath, StandardCopyOption.REPLACE_EXISTING);
            logger.debug("Renamed " + fileName + " to " + backupFileName);
            restartSyslogd();
            waitForFileCreation(filePath, logCreationWaitMaxMs, logCreationWaitIntervalMs);

            ParseLogTask parseLogTask = getParseLogTask();
            // A new task starts with zero characters read, so the whole backup is scanned. Lines
            // older than the timestamp stored in the database are dropped by parseLogLine, so
            // events already saved are not stored twice.
            parseLogTask.readLog(backupFileName);
            try {
                // A failed delete is only logged, so the rotation still counts as completed.
                Files.delete(backupFilePath);
            } catch (Exception e) {
                logger.error("Exception while deleting file " + backupFileName, e);
            }
            logger.debug("Rotation of log file " + fileName + " completed");
        } catch (IOException e) {
            logger.error("Exception while rotating events log file", e);
        } catch (ExecFailedException e) {
            logger.error("Exception while restarting rsyslog", e);
            // Now that syslogd did not get restarted, the event.log file is
            // invalid. Move it back!
            Files.move(backupFilePath, filePath, StandardCopyOption.REPLACE_EXISTING);
            logger.debug("Renamed " + backupFileName + " back to " + fileName);
        }
    }

    protected void restartSyslogd() throws ExecFailedException {
        Platform.get().reloadRsyslog();
        logger.debug("Sent SIGHUP signal to syslogd");
    }

    protected void waitForFileCreation(Path filePath, int maxWaitTimeMs, int sleepIntervalMs) {
        int accumulatedWaitTimeMs = 0;

        // The do-while runs the body at least once, so a maximum of zero still checks for the file
        // once. With the defaults of 1000 ms and 30000 ms, it checks at most 30 times, at 0
        // through 29000 ms.
        do {
            try {
                logger.debug("Waiting for " + filePath + " to be created.");
                if (Files.exists(filePath)) {
                    logger.debug(filePath + " has been created. Accumlated wait time: " + accumulatedWaitTimeMs);
                    return;
                }
                if (accumulatedWaitTimeMs >= maxWaitTimeMs) {
                    logger.debug("Maximum wait time of " + maxWaitTimeMs + " ms for the creation of " + filePath + " has been reached.");
                   return;
                }
                Thread.sleep(sleepIntervalMs);
                accumulatedWaitTimeMs += sleepIntervalMs;
            } catch (Exception e) {
                logger.debug("Error while waiting for " + filePath + " to be created. Accumlated wait time: " + accumulatedWaitTimeMs, e);
            }
        } while (accumulatedWaitTimeMs < maxWaitTimeMs);
    }
}
