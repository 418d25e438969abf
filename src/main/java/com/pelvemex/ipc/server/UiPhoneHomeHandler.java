/*
 * Implements UiPhoneHome by calling static ReportCreator methods. The generateLocal calls pass
 * ReportReason.QA and false and return the resulting string. The controller raw calls return
 * SecondaryReportParams from the local-half builders. The send calls pass ReportReason.PLATFORM
 * and return nothing. The handler holds no state, and ThriftServerStarter registers one instance
 * under the name UiPhoneHome.
 */
package com.pelvemex.ipc.server;

import com.pelvemex.ipc.generated.SecondaryReportParams;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.UiPhoneHome;
import com.pelvemex.tps.ReportCreationException;
import com.pelvemex.tps.ReportCreator;
import com.pelvemex.tps.ReportReason;

import org.apache.thrift.TException;

/**
 * Handler class for the UiPhoneHome service.
 *
 * This provides the server side set of operations used for communication between
 * the UI and Platform.
 *
 */
public class UiPhoneHomeHandler implements UiPhoneHome.Iface {

    /**
     * Each method turns ReportCreationException into the declared PelvemexThriftException, so the
     * client receives the message instead of a generic Thrift application error.
     */
    @Override
    public String generateLocalTpsReport() throws PelvemexThriftException, TException {
        try {
            // Returns ReportCreator's string unchanged; sendTpsReport uses the one-argument
            // overload instead, without the false flag.
            return ReportCreator.createTPSReport(ReportReason.QA, false);
        } catch (final ReportCreationException e) {
            throw new PelvemexThriftException("Couldn't create the report: " + e.getMessage());
        }
    }

    @Override
    public String generateLocalSupportBundle() throws PelvemexThriftException, TException {
        try {
            return ReportCreator.createSupportBundle(ReportReason.QA, false);
        } catch (final ReportCreationException e) {
            throw new PelvemexThriftException("Couldn't create the support bundle: " + e.getMessage());
        }
    }

    @Override
    public SecondaryReportParams generateControllerRawTpsReport() throws PelvemexThriftException, TException {
        try {
            // No ReportReason is passed here, unlike the createTPSReport calls.
            return ReportCreator.createTpsLocalHalf();
        } catch (final ReportCreationException e) {
            throw new PelvemexThriftException("Couldn't create the report: " + e.getMessage());
        }
    }

    @Override
    public SecondaryReportParams generateControllerRawSupportBundle() throws PelvemexThriftException, TException {
        try {
            return ReportCreator.createSupportBundleLocalHalf();
        } catch (final ReportCreationException e) {
            throw new PelvemexThriftException("Couldn't create the report: " + e.getMessage());
        }
    }

    @Override
    public void sendTpsReport() throws PelvemexThriftException, TException {
        try {
            // Any result of this call is dropped; the client learns only success or a
            // PelvemexThriftException.
            ReportCreator.createTPSReport(ReportReason.PLATFORM);
        } catch (final ReportCreationException e) {
            throw new PelvemexThriftException("Couldn't create the report: " + e.getMessage());
        }
    }

    @Override
    public void sendSupportBundle() throws PelvemexThriftException, TException {
        try {
            ReportCreator.createSupportBundle(ReportReason.PLATFORM);
        } catch (final ReportCreationException e) {
            throw new PelvemexThriftException("Couldn't create the support bundle: " + e.getMessage());
        }
    }

    @Override
    public void waitForReport(final String location) throws PelvemexThriftException, TException {
        try {
            // The calling pool worker is held until waitForReport returns or throws, so each
            // waiting client occupies one of the limited worker threads.
            ReportCreator.waitForReport(location);
        } catch (final ReportCreationException e) {
            // Uses toString rather than getMessage, so the message also carries the exception
            // class name.
            throw new PelvemexThriftException("Couldn't create the report: " + e.toString());
        }
    }
}
