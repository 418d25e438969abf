/*
 * Builds support artifacts on request: each method writes a log entry naming the current API
 * session user, then asks ReportCreator for an interactive report or support bundle and returns
 * the string it gives back. Failures are logged again and rethrown as PelvemexException carrying
 * the logged text.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.api.rest.ApiSessionContext;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v300.broker.AutoSupportBroker;
import com.pelvemex.tps.ReportCreator;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Log;

/**
 * Broker to create support reports.
 */
public class AutoSupportBrokerImpl extends com.pelvemex.broker.impl.v110.AutoSupportBrokerImpl implements
        AutoSupportBroker {

    @Override
    public String generateAutoSupportReport() throws PelvemexException {
        // This try also covers the request log entry, so a failure while reading the session user
        // is wrapped in PelvemexException too.
        try {
            Log.log(Log.Message.TPS_INTERACTIVE_REPORT_CREATION_REQUESTED,
                    new Object[]{ApiSessionContext.getApiSessionContext().getApiSessionUser()});
            return ReportCreator.createTPSReport(ReportReason.INTERACTIVE);
        } catch (Exception e) {
            // Log.log returns a String that becomes the exception text, while the original
            // exception is kept as the cause.
            String message = Log.log(Log.Message.TPS_INTERACTIVE_REPORT_CREATION_FAILED, new Object[]{e});
            throw new PelvemexException(message, e);
        }
    }

    @Override
    public String generateSupportBundle() throws PelvemexException {
        // Unlike generateAutoSupportReport, this logging runs outside the try. An exception here
        // propagates as is rather than wrapped in PelvemexException.
        Log.log(Log.Message.TPS_INTERACTIVE_SUPPORT_BUNDLE_CREATION_REQUESTED,
                new Object[]{ApiSessionContext.getApiSessionContext().getApiSessionUser()});
        try {
            return ReportCreator.createSupportBundle(ReportReason.INTERACTIVE);
        } catch (Exception e) {
            String message = Log.log(Log.Message.TPS_INTERACTIVE_SUPPORT_BUNDLE_CREATION_FAILED, new Object[]{e});
            throw new PelvemexException(message, e);
        }
    }
}
