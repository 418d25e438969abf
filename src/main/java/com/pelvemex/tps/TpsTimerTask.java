package com.pelvemex.tps;

import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.db.transactions.GetSystemConfigValue;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Shared functionality for TPS related Timed Tasks
 *
 */
abstract class TpsTimerTask extends TimerTask
{
    /**
     * All TPS timer tasks share the "tps" logger.
     */
    protected static final Logger logger = Logger.getLogger("tps");

    /**
     * Query if automatic report generation is allowed. If the OOB has completed, allow automatic report generation.
     *
     * @return true - the OOB has completed, allow automatic report generation
     */
    public boolean isAutomaticReportGenerationAllowed()
    {
        // Every failure path returns true: a missing key, an unparsable value, or a database
        // error. Only a stored value that reads as false blocks automatic report generation.
        try {
            SystemConfigValue oobCompletedValue = new GetSystemConfigValue(
                    SystemConfigKey.OOB_COMPLETED).execute();

            // If there is no oob completed key default: report generation is allowed
            if (oobCompletedValue.isNull()) {
                logger.debug("No OOB completed entry, proceeeding..");
                return true;
            }
            try {
                return oobCompletedValue.getBoolean();
            } catch (SystemConfigValue.SystemConfigValueParseException e) {
                // Default: report generation is allowed
                logger.debug("Exception parsing OOB state: " + e.toString());
                return true;
            }
        } catch (PersistenceException e) {
            // Default: report generation is allowed
            logger.debug("Exception getting OOB state from DB: " + e.toString());
            return true;
        }
    }
}
