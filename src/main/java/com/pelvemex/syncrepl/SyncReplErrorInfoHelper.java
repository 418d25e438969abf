/*
 * Looks up the name, short description and detailed description of each SyncRepl error code,
 * fetching them from the SyncRepl service and caching them in a map keyed by code. The public
 * getters go through getErrorMappingByIndex, which asks getSyncReplErrorInfoCache for the map.
 * That method loads the map lazily whenever it is null or empty. A failed or empty fetch leaves
 * the map as it was, so the next lookup tries again. When a code has no text, the getters build
 * default messages instead of returning null.
 */
package com.pelvemex.syncrepl;

import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.client.SyncReplService;
import com.pelvemex.ipc.generated.SyncReplErrorCode;
import com.pelvemex.ipc.generated.SyncReplErrorFullInfo;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Provides functionality to generalize the SyncReplError Mapping and retrieval
 */
public class SyncReplErrorInfoHelper {


    public static final String DEFAULT_ERROR_MSG = "Filesystem reported internal error";
    public static final String DEFAULT_ERROR = "Filesystem Internal Error";

    protected static Logger logger = Logger.getLogger("syncrepl");
    /**
     * The cache is replaced as a whole new map rather than changed in place, and volatile makes
     * the new reference visible to threads that read it without taking the lock.
     */
    protected volatile Map<SyncReplErrorCode, List<String>> syncReplErrorInfoCache = null;

    private static SyncReplErrorInfoHelper instance = null;

    public static SyncReplErrorInfoHelper getInstance(){
        if(instance == null){
            instance = new SyncReplErrorInfoHelper();
        }
        return instance;
    }

    /**
     * Returns map between error codes & (error name, error short description, error detail description)
     */
    public Map<SyncReplErrorCode, List<String>> getSyncReplErrorInfoCache() {
        // The check runs outside the lock, so two threads that find the cache empty may both run
        // the synchronized initializer one after the other; each of them builds and publishes a
        // complete map.
        if(syncReplErrorInfoCache == null || syncReplErrorInfoCache.isEmpty()){
            initSyncReplErrorInfoCache();
        }
        return syncReplErrorInfoCache;
    }

    /**
     * synchronized Initializes error cache map.
     */
    private synchronized void initSyncReplErrorInfoCache(){
        SyncReplService syncReplService = (SyncReplService) ServiceFactory.getSyncReplService();
        List<SyncReplErrorFullInfo> infos;
        try {
            infos = syncReplService.getSyncReplErrorInfo();
            // A null or empty reply leaves the current cache untouched, so lookups keep falling
            // back to the default texts.
            if(infos != null && !infos.isEmpty()){
                Map<SyncReplErrorCode, List<String>> newCache = new HashMap<SyncReplErrorCode, List<String>>();
                for(SyncReplErrorFullInfo info:infos){
                    // The list order fixes the indexes read by getErrorMappingByIndex: 0 is the
                    // name, 1 the short description and 2 the detailed description.
                    List<String> errTextList = new ArrayList<String>();
                    errTextList.add(info.getErrorName());
                    errTextList.add(info.getErrorDescription());
                    errTextList.add(info.getErrorDetailedDescription());
                    // If the service lists the same code twice, the later entry replaces the
                    // earlier one.
                    newCache.put(info.errorCode,errTextList);
                }
                syncReplErrorInfoCache = newCache;
            }
            logger.debug("syncReplErrorInfoCache initialization was successful.");
        } catch (TException e) {
            logger.debug("SyncReplError cache initialization failed : " + Log.backtrace(e));
        }
    }

    /**
     * Returns null when the code is null, the cache is still empty, or the code has no entry; a
     * null text stored at that index also comes back as null, and each caller then substitutes its
     * own default.
     */
    private String getErrorMappingByIndex(SyncReplErrorCode errorCode, int index){
        Map<SyncReplErrorCode, List<String>> cache = getSyncReplErrorInfoCache();
        if(errorCode !=null  && cache != null && !cache.isEmpty() && cache.get(errorCode) != null)
            return cache.get(errorCode).get(index);
        return null;
    }

    public String getErrorName(SyncReplErrorCode errorCode){
        String ret = getErrorMappingByIndex(errorCode,0);

        // For example, a code named X with no cached name yields "X", and a null code yields
        // DEFAULT_ERROR.
        return (ret == null)? (errorCode == null)? DEFAULT_ERROR:errorCode.name():ret;
    }

    public String getErrorDescription(SyncReplErrorCode errorCode){
        String ret = getErrorMappingByIndex(errorCode,1);
        return ret == null? getDefaultErrorMsg(errorCode):ret;
    }

    public String getDetailedErrorDescription(SyncReplErrorCode errorCode){
        String ret = getErrorMappingByIndex(errorCode,2);
        return ret == null? getDefaultErrorMsg(errorCode):ret;
    }

    /**
     * For example, a code named X with value 7 gives "Filesystem reported internal error [ code :
     * X ] [ value : 7 ]"; a null code gives only the bare default message.
     */
    private String getDefaultErrorMsg(SyncReplErrorCode errorCode){
        if (errorCode == null) {
            return DEFAULT_ERROR_MSG;
        }
        return DEFAULT_ERROR_MSG + " [ code : " + errorCode.name() + " ] [ value : " + errorCode.getValue() + " ]";
    }
}
