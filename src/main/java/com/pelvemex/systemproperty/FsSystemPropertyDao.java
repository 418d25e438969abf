/*
 * Reads and changes filesystem space threshold properties through the system configuration Thrift
 * service and returns them as REST SystemProperty objects. getProperties walks every
 * FsSystemPropertyName constant through getPropertyByName and skips any that are unsupported.
 * setProperty and resetProperty send the threshold change and pass the returned error code to
 * translateToSmException, which turns it into an exception whose text comes from
 * FsSpaceErrorInfoHelper. Thrift failures are wrapped in IOException. The single-property methods
 * are synchronized on the one instance.
 */
package com.pelvemex.systemproperty;

import com.pelvemex.api.rest.v310.dto.domain.SystemProperty;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FilesystemSpaceConfiguration;
import com.pelvemex.ipc.generated.FilesystemSpaceErrorCode;
import com.pelvemex.ipc.generated.FilesystemSpaceThresholdId;
import com.pelvemex.ipc.generated.FilesystemSpaceThresholdInfo;
import com.pelvemex.ipc.generated.SystemConfiguration;
import com.pelvemex.ipc.generated.PelvemexThriftException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class FsSystemPropertyDao
{
    private static FsSystemPropertyDao instance;
    private static final Logger logger = Logger.getLogger(FsSystemPropertyDao.class);

    private SystemConfiguration.Iface fsService;
    private FsSpaceErrorInfoHelper errorInfoHelper;

    private FsSystemPropertyDao()
    {
        fsService = ServiceFactory.getSystemConfigurationService();
        // The error helper is fetched here so it is ready before any error code needs translating.
        errorInfoHelper = FsSpaceErrorInfoHelper.getInstance();
    }

    public static synchronized FsSystemPropertyDao getInstance()
    {
        if (instance == null) instance = new FsSystemPropertyDao();
        return instance;
    }

    /**
     * Each constant triggers its own getPropertyByName call and so its own remote configuration
     * read. With two constants that means two fetches, and the calls are not held under one lock
     * together.
     */
    public List<SystemProperty> getProperties() throws IOException
    {
        List<SystemProperty> systemProperties = new ArrayList<>();
        for (FsSystemPropertyName fsSystemPropertyName : FsSystemPropertyName.values()) {
            try {
                systemProperties.add(getPropertyByName(fsSystemPropertyName));
            } catch (SystemPropertyUnsupportedException e) {
                // It may happen when a new property is added as an enum but SM does not support it yet.
                // In this case, we want to skip that property for now until we support it in SM.
                logger.debug("Unsupported FS property " + fsSystemPropertyName + " found. Skipping it.");
            }
        }
        return systemProperties;
    }

    public synchronized SystemProperty getPropertyByName(FsSystemPropertyName fsSystemPropertyName)
            throws IOException, SystemPropertyUnsupportedException
    {
        try {
            // The whole configuration is fetched before the switch, so even an unsupported name
            // costs one remote call.
            FilesystemSpaceConfiguration fsSpaceConfig = fsService.getFilesystemSpaceConfiguration();
            // This placeholder is overwritten in every supported case, and the default case
            // throws, so it never reaches the mapping below.
            FilesystemSpaceThresholdInfo info = new FilesystemSpaceThresholdInfo();
            switch (fsSystemPropertyName) {
            case SPACE_USED_PERCENT_DISABLE_REPLICATION_THRESHOLD:
                info = fsSpaceConfig.getUsedSpacePercentThresholdDisableReplication();
                break;
            case SPACE_USED_PERCENT_DISABLE_SNAPSHOTS_THRESHOLD:
                info = fsSpaceConfig.getUsedSpacePercentThresholdDisableSnapshots();
                break;
            default:
                assert fsSystemPropertyName != null;
                 throw new SystemPropertyUnsupportedException(
                         "There is a new property added: " + fsSystemPropertyName + ", but it is not supported yet.");
            }
            assert info != null: "FS service returns null info, which is not supposed to happen.";
            SystemProperty systemProperty = new SystemProperty();
            systemProperty.setName(fsSystemPropertyName.getPropertyName());
            systemProperty.setIsCustom(info.isIsCustom());
            // The value and the default are written as decimal strings; for example, a threshold
            // of 85 becomes "85".
            systemProperty.setValue(Integer.toString(info.getValue()));
            systemProperty.setDefaultValue(Integer.toString(info.getDefaultValue()));
            return systemProperty;
        } catch (TException | PelvemexThriftException e) {
            throw new IOException(e);
        }
    }

    public synchronized void setProperty(FsSystemPropertyName fsSystemPropertyName, String newValue, boolean isForce)
            throws IOException, SystemPropertyInvalidValueException, SystemPropertyUnsupportedException
    {
        try {
            FilesystemSpaceThresholdId fsSpaceThresholdId = fsSystemPropertyName.getFsSpaceThresholdId();
            // Parsing happens before the remote call, so text that is not an integer never reaches
            // the service. For example, "abc" produces the message "abc. The value must be an
            // integer.", and a null value produces "null. The value must be an integer.". Range
            // checks are left to the service.
            int newThreshold = Integer.parseInt(newValue);
            FilesystemSpaceErrorCode errorCode = fsService.setCustomUsedSpacePercentThreshold(fsSpaceThresholdId, newThreshold, isForce);
            // A success code returns normally; every other code ends in an exception.
            translateToSmException(errorCode);
        }  catch (NumberFormatException e) {
            String errorMessage = newValue + ". The value must be an integer.";
            throw new SystemPropertyInvalidValueException(errorMessage);
        } catch (TException | PelvemexThriftException e) {
            throw new IOException(e);
        }
    }

    public synchronized void resetProperty(FsSystemPropertyName fsSystemPropertyNamePropertyName, boolean isForce)
            throws IOException, SystemPropertyInvalidValueException, SystemPropertyUnsupportedException
    {
        try {
            FilesystemSpaceThresholdId fsSpaceThresholdId = fsSystemPropertyNamePropertyName.getFsSpaceThresholdId();
            // The service's result code is handled exactly as in setProperty.
            FilesystemSpaceErrorCode errorCode = fsService.deleteCustomUsedSpacePercentThreshold(fsSpaceThresholdId, isForce);
            translateToSmException(errorCode);
        } catch (PelvemexThriftException | TException e) {
            throw new IOException(e);
        }
    }

    /**
     * Maps a service result code to an outcome. spaceErrNoError returns normally. An invalid
     * argument, or used space that is near or above the threshold, becomes
     * SystemPropertyInvalidValueException. A concurrent update or a generic error becomes
     * IOException. Any other code becomes SystemPropertyUnsupportedException. A null code makes
     * the switch throw NullPointerException.
     */
    private void translateToSmException(FilesystemSpaceErrorCode errorCode)
            throws SystemPropertyInvalidValueException, SystemPropertyUnsupportedException, IOException
    {
        switch(errorCode) {
        case spaceErrNoError: // Suppress the success message.
            break;
        case spaceErrInvalidArgument:
            throw new SystemPropertyInvalidValueException(errorInfoHelper.getDetailedErrorDescription(errorCode));
        case spaceErrUsedSpaceNearOrExceedsThreshold:
            throw new SystemPropertyInvalidValueException(errorInfoHelper.getDetailedErrorDescription(errorCode));
        // This case has no body, so it shares the IOException branch of the generic error.
        case spaceErrSetThresholdFailedConcurrentUpdate: // Intentional fall through
        case spaceErrGenericError:
            throw new IOException(errorInfoHelper.getDetailedErrorDescription(errorCode));
        default: // All other types of codes are unexpected.
            throw new SystemPropertyUnsupportedException(errorInfoHelper.getDetailedErrorDescription(errorCode));
        }
    }
}
