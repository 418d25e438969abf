/*
 * Package-private client for the RealstorePhoneHome Thrift service. Both methods check out a
 * protocol, call a fresh generated client and return the transport in a finally block. They yield
 * nothing beyond completion or an exception.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.RealstorePhoneHome;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.util.Constants;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

class RealstorePhoneHomeService implements RealstorePhoneHome.Iface {
    private static final String SERVICE_NAME = "RealstorePhoneHome";

    @Override
    public void writeTpsFiles(String outputDirectoryPath) throws PelvemexThriftException, TException {
        // The timeout comes from a Constants getter evaluated on every call, separate from the one
        // writeSupportBundleFiles uses, so each operation gets its own limit.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, Constants.getThriftFsPhonehomeSocketTimeoutInMs());
        try {
            new RealstorePhoneHome.Client(p).writeTpsFiles(outputDirectoryPath);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void writeSupportBundleFiles(String outputDirectoryPath) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, Constants.getThriftSupportBundleSocketTimeoutInMs());
        try {
            new RealstorePhoneHome.Client(p).writeSupportBundleFiles(outputDirectoryPath);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }
}
