/*
 * Client-side proxy for the SystemConfiguration Thrift service, covering drive counts and sizes,
 * access lists, tuning variables, IOPS and filesystem space settings. Each forwarding method
 * borrows a protocol from ServiceFactory by the name "SystemConfiguration", wraps it in a new
 * generated client, passes its arguments through, and hands the transport back in finally. Unlike
 * SyncReplService, no timeout is given: the one-argument checkout overload is used, so whatever
 * that overload applies governs these calls. PelvemexThriftException and TException propagate to
 * the caller only after the transport has been returned.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.AccessControlListEntry;
import com.pelvemex.ipc.generated.Export;
import com.pelvemex.ipc.generated.FilesystemSpaceConfiguration;
import com.pelvemex.ipc.generated.FilesystemSpaceErrorCode;
import com.pelvemex.ipc.generated.FilesystemSpaceErrorInfo;
import com.pelvemex.ipc.generated.FilesystemSpaceReportingProtocol;
import com.pelvemex.ipc.generated.FilesystemSpaceThresholdId;
import com.pelvemex.ipc.generated.SystemConfiguration;
import com.pelvemex.ipc.generated.PelvemexThriftException;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Implementation of the SystemConfigurationService
 */
class SystemConfigurationService implements com.pelvemex.ipc.generated.SystemConfiguration.Iface {

    /**
     * Lookup name handed to ServiceFactory for every checkout in this class.
     */
    private static final String SERVICE_NAME = "SystemConfiguration";

    @Override
    public List<Short> refreshPortmap() throws TException {
        // The port list arrives as List<Short> and is returned as received.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).refreshPortmap();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public short getNumberOfFlashDrives() throws TException {
        // The count is a short straight from the server. Nothing is cached between calls.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).getNumberOfFlashDrives();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public short getNumberOfHardDrives() throws TException {
        // Same pattern as the flash count, but for hard drives.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).getNumberOfHardDrives();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public long getUsableFlashSize() throws TException {
        // The size is returned as a long exactly as the server reports it. No unit conversion
        // happens here.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).getUsableFlashSize();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public long getUsableDiskSize() throws TException {
        // Disk counterpart of getUsableFlashSize, also passed through without conversion.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).getUsableDiskSize();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public long getRawFlashSize(short index) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // index is forwarded as a short without bounds checking here. An out-of-range index is
            // left to the server, which may answer with the declared PelvemexThriftException.
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).getRawFlashSize(index);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public long getRawDiskSize(short index) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Same as getRawFlashSize, but for disks. The index is forwarded unchecked.
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).getRawDiskSize(index);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<AccessControlListEntry> getAccessControlList() throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The entries are returned as the generated AccessControlListEntry list, untouched.
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).getAccessControlList();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<Export> getNfsAcl() throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // NFS export entries come back as generated Export objects in a list.
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).getNfsAcl();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public boolean filesystemSupportsInlineCompression() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // A single boolean from the server. It is asked anew on every call.
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).filesystemSupportsInlineCompression();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getTuningVariable(String tuningVariableName) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The value comes back as a String whatever the variable's type. The typed setters
            // below choose the wire type on the way in.
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).getTuningVariable(tuningVariableName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void setStringTuningVariable(String tuningVariableName, String tuningVariableValue)
            throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // A void remote call: success is signalled only by the absence of an exception.
            new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).setStringTuningVariable(tuningVariableName,
                    tuningVariableValue);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void setIntegerTuningVariable(String tuningVariableName, long tuningVariableValue)
            throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The integer setter takes a long, so the full 64-bit range can be sent.
            new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).setIntegerTuningVariable(tuningVariableName,
                    tuningVariableValue);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void setBooleanTuningVariable(String tuningVariableName, boolean tuningVariableValue)
            throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Boolean setter. Like the others, a rejected name or value surfaces only as an
            // exception.
            new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).setBooleanTuningVariable(tuningVariableName,
                    tuningVariableValue);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void setFloatTuningVariable(String tuningVariableName, double tuningVariableValue)
            throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Despite the Float name, the value parameter is a double and is forwarded at double
            // precision.
            new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).setFloatTuningVariable(tuningVariableName,
                    tuningVariableValue);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void resetTuningVariableToDefaultValue(String tuningVariableName) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Void call that passes only the variable name. The restored value is not returned
            // here and must be read with getTuningVariable.
            new com.pelvemex.ipc.generated.SystemConfiguration.Client(p)
                    .resetTuningVariableToDefaultValue(tuningVariableName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public String getDefaultValueOfTuningVariable(String tuningVariableName) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Reads the default without changing the current value. The default is returned as a
            // String.
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p)
                    .getDefaultValueOfTuningVariable(tuningVariableName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<String> listStats() throws PelvemexThriftException, TException {
        assert (false);
        return null;
    }

    @Override
    public long getStatValue(String statName) throws PelvemexThriftException, TException {
        assert (false);
        return 0;
    }

    @Override
    public void setStatValue(String statName, long value) throws PelvemexThriftException, TException {
        assert (false);
    }

    @Override
    public long getSystemSupportedNormalizedIops() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The IOPS figure is a long passed through from the server.
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).getSystemSupportedNormalizedIops();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public FilesystemSpaceConfiguration getFilesystemSpaceConfiguration() throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Returns the generated FilesystemSpaceConfiguration as received.
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).getFilesystemSpaceConfiguration();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<FilesystemSpaceErrorInfo> getFilesystemSpaceErrorInfo() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The error list is returned unfiltered.
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).getFilesystemSpaceErrorInfo();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public FilesystemSpaceErrorCode setCustomUsedSpacePercentThreshold(FilesystemSpaceThresholdId id,
            int usedSpacePercentThreshold, boolean force) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The percent threshold is forwarded as an int with no 0 to 100 clamping on this side.
            // The force flag is sent alongside the threshold.
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).setCustomUsedSpacePercentThreshold(id,
                    usedSpacePercentThreshold, force);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public FilesystemSpaceErrorCode deleteCustomUsedSpacePercentThreshold(FilesystemSpaceThresholdId id, boolean force)
            throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Deletes by threshold id with the force flag. The FilesystemSpaceErrorCode reply
            // reports the outcome.
            return new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).deleteCustomUsedSpacePercentThreshold(id,
                    force);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void setFilesystemSpaceVaaiThickSupportDisabled(boolean disable) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // Void call carrying one boolean. The result is known only through the absence of an
            // exception.
            new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).setFilesystemSpaceVaaiThickSupportDisabled(
                    disable);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void setProtocolLogicalSystemSpaceReporting(FilesystemSpaceReportingProtocol protocol,
            boolean enableLogicalReporting) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The protocol enum and the enable flag are forwarded together, so each call changes
            // one protocol's setting.
            new com.pelvemex.ipc.generated.SystemConfiguration.Client(p).setProtocolLogicalSystemSpaceReporting(
                    protocol, enableLogicalReporting);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }
}
