/*
 * Client for the Quota Thrift service. Each method checks out a protocol from ServiceFactory with
 * this instance's socket timeout, wraps it in a new Quota.Client and makes one remote call. It
 * then returns the transport in a finally block. Results and server-reported
 * PelvemexThriftException pass to the caller unchanged. No state other than the timeout is kept
 * between calls, so one instance can serve any number of calls.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.GetQuotaResult;
import com.pelvemex.ipc.generated.Quota;
import com.pelvemex.ipc.generated.QuotaErrorFullInfo;
import com.pelvemex.ipc.generated.QuotaInfo;
import com.pelvemex.ipc.generated.QuotaSpaceAccountingMode;
import com.pelvemex.ipc.generated.QuotaType;
import com.pelvemex.ipc.generated.SetQuotaResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.UnsetQuotaResult;
import com.pelvemex.util.Constants;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * The timeout is an instance field, read from pelvemex.quota.thrift.timeout.ms (default 45000 ms)
 * each time a QuotaService is constructed. An instance keeps the value it saw at construction,
 * while instances built later pick up a changed property.
 */
public class QuotaService implements Quota.Iface {
    private static final String SERVICE_NAME = "Quota";
    // Socket timeout for all quota calls, 45 seconds by default
    private int socketTimeOut = Constants.getAsInt("pelvemex.quota.thrift.timeout.ms", 45000);

    @Override
    public SetQuotaResult setQuota(String path, QuotaType type, QuotaSpaceAccountingMode mode, long sizeBytes)
            throws PelvemexThriftException, TException {
        // Checkout precedes the try, so when it throws there is no transport to check in and the
        // finally is never entered.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // Path, type, mode and sizeBytes are forwarded as given; nothing here rejects a
            // negative size or a null path.
            return new Quota.Client(p).setQuota(path, type, mode, sizeBytes);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public UnsetQuotaResult unsetQuota(String path) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // Same checkout, call and checkin sequence as setQuota, with only the path sent.
            return new Quota.Client(p).unsetQuota(path);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public GetQuotaResult getQuota(String path) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // The result object is returned exactly as the server sent it, with no interpretation
            // on this side.
            return new Quota.Client(p).getQuota(path);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<QuotaInfo> listQuotas() throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // The server's list is returned as received, with no copying, sorting or filtering
            // here.
            return new Quota.Client(p).listQuotas();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Declares only TException, unlike the other four methods, which also list
     * PelvemexThriftException.
     */
    @Override
    public List<QuotaErrorFullInfo> getQuotaErrorInfo() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, socketTimeOut);
        try {
            // Uses the same instance timeout as the other calls even though it takes no arguments.
            return new Quota.Client(p).getQuotaErrorInfo();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }
}
