/*
 * Client-side proxy for the UiPhoneHome Thrift service on the peer UI node, reached through
 * UiServiceFactory. Each method checks out a protocol for the service name with a socket timeout,
 * wraps it in a new generated client, forwards one call with its arguments and result unchanged,
 * and checks the transport back in within finally. The transport is returned whether the call
 * succeeds or throws. No state is kept between calls; the methods differ only in the remote call
 * made and, for waitForReport, in the timeout.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.SecondaryReportParams;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.UiPhoneHome;
import com.pelvemex.util.Constants;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

class UiPhoneHomeService implements UiPhoneHome.Iface {
    private static final String SERVICE_NAME = "UiPhoneHome";
    /**
     * Twenty minutes, 20 * 60 * 1000 = 1,200,000 ms, used on every checkout in this class except
     * waitForReport, which reads its own limit.
     */
    private static final int SOCKET_TIMEOUT_MS = 20 * 60 * 1000; // 20min

    @Override
    public String generateLocalTpsReport() throws PelvemexThriftException, TException {
        // Checkout happens before the try, so if it throws there is no transport to check in and
        // the finally block is not reached.
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new UiPhoneHome.Client(p).generateLocalTpsReport();
        } finally {
            // Runs on success and on any exception, so the transport goes back to the factory even
            // when the remote call fails.
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String generateLocalSupportBundle() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new UiPhoneHome.Client(p).generateLocalSupportBundle();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SecondaryReportParams generateControllerRawTpsReport() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new UiPhoneHome.Client(p).generateControllerRawTpsReport();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SecondaryReportParams generateControllerRawSupportBundle() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new UiPhoneHome.Client(p).generateControllerRawSupportBundle();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void waitForReport(String location) throws PelvemexThriftException, TException {
        // The configured value is in seconds and is multiplied into milliseconds; with the default
        // of 3600 seconds the socket timeout is 3,600,000 ms, one hour.
        int timeout = 1000 * Constants.getAsInt("pelvemex.etph.wait.secondary.report.timeout.in.sec", 60 * 60);
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, timeout);
        try {
            new UiPhoneHome.Client(p).waitForReport(location);
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void sendTpsReport() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new UiPhoneHome.Client(p).sendTpsReport();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void sendSupportBundle() throws PelvemexThriftException, TException {
        TProtocol p = UiServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new UiPhoneHome.Client(p).sendSupportBundle();
        } finally {
            UiServiceFactory.checkinProtocol(p.getTransport());
        }
    }
}
