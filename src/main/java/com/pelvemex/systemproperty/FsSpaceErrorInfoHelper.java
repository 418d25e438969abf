/*
 * Maps filesystem space error codes to detailed descriptions that come from the system
 * configuration service. The map is loaded lazily on the first lookup, and unknown codes get a
 * formatted default message. The only lookup method is synchronized on the single instance, and it
 * is the only path that calls the loader, so the plain HashMap is never read and filled at the
 * same time.
 */
package com.pelvemex.systemproperty;

import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.client.ThriftServerCommunicationException;
import com.pelvemex.ipc.generated.FilesystemSpaceErrorCode;
import com.pelvemex.ipc.generated.FilesystemSpaceErrorInfo;
import com.pelvemex.ipc.generated.SystemConfiguration;
import com.pelvemex.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class FsSpaceErrorInfoHelper
{

    private static final Logger logger = Logger.getLogger(FsSpaceErrorInfoHelper.class);
    private static final String DEFAULT_ERROR_MSG_TEMPLATE = "Filesystem reported internal error [ code : %s ] [ value : %s ]";

    private static FsSpaceErrorInfoHelper instance = null;
    private SystemConfiguration.Iface fsService;
    private Map<FilesystemSpaceErrorCode, String> descriptionByErrorCode;

    public static synchronized FsSpaceErrorInfoHelper getInstance()
    {
        if (instance == null) instance = new FsSpaceErrorInfoHelper();
        return instance;
    }


    /**
     * The service client is obtained once, when the first getInstance call builds the instance.
     */
    private FsSpaceErrorInfoHelper(){
    	fsService = ServiceFactory.getSystemConfigurationService();
        descriptionByErrorCode = new HashMap<FilesystemSpaceErrorCode, String>();
    }

    /**
     * Entries with a null detailed description are skipped. If the loop throws partway through,
     * the entries already added stay in the map, and because the map is then non-empty no later
     * reload happens. A null list throws NullPointerException, which the generic catch logs.
     */
    private void initialization(){
        try {
            List<FilesystemSpaceErrorInfo> fsSpaceErrorInfoList = fsService.getFilesystemSpaceErrorInfo();
            for (FilesystemSpaceErrorInfo fsSpaceErrorInfo : fsSpaceErrorInfoList) {
                FilesystemSpaceErrorCode errorCode = fsSpaceErrorInfo.getErrorCode();
                String detailedErrorDescription = fsSpaceErrorInfo.getErrorDetailedDescription();
                if(detailedErrorDescription != null){
                    descriptionByErrorCode.put(fsSpaceErrorInfo.getErrorCode(), detailedErrorDescription);
                }
            }
        } catch (TException | ThriftServerCommunicationException e) {
            logger.debug("FsSpaceError cache initialization failed : " + Log.backtrace(e));
        }
        catch(Exception e){
            logger.debug("FsSpaceError cache initialization failed : " + Log.backtrace(e));
        }
    }

    public synchronized String getDetailedErrorDescription(FilesystemSpaceErrorCode errorCode){
        assert errorCode != null;
        // An empty map means nothing has loaded yet or every earlier attempt came back empty, so
        // each such lookup calls the service again.
        if (descriptionByErrorCode.isEmpty()) initialization();

        String description = descriptionByErrorCode.get(errorCode);
        if (description == null) {
            // For example, a code named X with value 7 gives "Filesystem reported internal error [
            // code : X ] [ value : 7 ]", and a warning is logged.
            description = String.format(DEFAULT_ERROR_MSG_TEMPLATE, errorCode.name(), errorCode.getValue());
            logger.warn("There is no corresponding description for this error code (name: " + errorCode.name() + ", value: " + errorCode.getValue());
        }
        return description;
    }

}
