/*
 * Turns quota error codes into a readable name and description. The texts are fetched from the
 * quota service over Thrift and kept in a per-code cache. getErrorName and getErrorDescription
 * both read the cache through getErrorMappingByIndex. Each falls back to text built from the code
 * itself when no entry is found. The singleton holds the only cache. While that cache is null or
 * empty, every lookup asks the service again.
 */
package com.pelvemex.quota;

import com.pelvemex.ipc.client.QuotaService;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.QuotaErrorCode;
import com.pelvemex.ipc.generated.QuotaErrorFullInfo;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class QuotaErrorInfoHelper {


    private static QuotaErrorInfoHelper instance = null;
    public static final String DEFAULT_ERROR_MSG = "Filesystem reported internal error";
    public static final String DEFAULT_ERROR = "Filesystem Internal Error";

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public synchronized static QuotaErrorInfoHelper getInstance() {
        if (instance == null) {
            instance = new QuotaErrorInfoHelper();
        }
        return instance;
    }

    protected static Logger logger = Logger.getLogger("quota");

    // initially get done lazy
    protected volatile Map<QuotaErrorCode, List<String>> quotaErrorInfoCache = null;

    /**
     * Triggers a reload on every call while the cache is null or empty, so lookups keep asking the
     * service until it returns entries.
     */
    public Map<QuotaErrorCode, List<String>> getQuotaErrorInfoCache() {

        if (quotaErrorInfoCache == null || quotaErrorInfoCache.isEmpty()) {
            initQuotaErrorInfoCache();
        }

        return quotaErrorInfoCache;
    }

    /**
     * Builds a new map and publishes it with one write to the volatile field, so readers see
     * either the old map or the full new one. Each list holds the name at index 0 and the
     * description at index 1. A later info with the same code replaces an earlier one. A
     * TException is only logged, leaving the cache as it was.
     */
    private synchronized void initQuotaErrorInfoCache() {

        QuotaService quotaService = (QuotaService) ServiceFactory.getQuotaService();

        try {
            List<QuotaErrorFullInfo> infos = quotaService.getQuotaErrorInfo();

            if (infos != null && !infos.isEmpty()) {
                Map<QuotaErrorCode, List<String>> newCache = new HashMap<QuotaErrorCode, List<String>>();
                for (QuotaErrorFullInfo info : infos) {
                    List<String> errTextList = new ArrayList<String>();
                    errTextList.add(info.getErrorName());
                    errTextList.add(info.getErrorDescription());
                    newCache.put(info.errorCode, errTextList);
                }
                quotaErrorInfoCache = newCache;
            }
            // Logged even when the service returned no entries and the cache was left unchanged.
            logger.debug("quotaErrorInfoCache initialization was successful.");
        } catch (TException e) {
            logger.debug("quotaErrorInfoCache initialization failed : " + Log.backtrace(e));
        }
    }

    /**
     * Returns null when the code is null, the cache is absent or empty, or the code has no entry.
     * An exception from the list read, such as an index past its end, is logged and also gives
     * null.
     */
    private String getErrorMappingByIndex(QuotaErrorCode errorCode, int index) {

        String result = null;
        Map<QuotaErrorCode, List<String>> cache = getQuotaErrorInfoCache();
        if (errorCode != null && cache != null && !cache.isEmpty() && cache.get(errorCode) != null) {
            try {
                result = cache.get(errorCode).get(index);
            } catch (Exception e) {
                logger.debug("Unable to get error string for error code " + errorCode + " index " + index, e);
            }
        }
        return result;
    }

    /**
     * For a code with no cached entry, this returns the enum name. A null code gives
     * DEFAULT_ERROR.
     */
    public String getErrorName(QuotaErrorCode errorCode) {
        String ret = getErrorMappingByIndex(errorCode, 0);
        if (ret == null) {
            ret = errorCode == null ? DEFAULT_ERROR : errorCode.name();
        }

        return ret;
    }

    public String getErrorDescription(QuotaErrorCode errorCode) {
        String ret = getErrorMappingByIndex(errorCode, 1);
        if (ret == null) {
            ret = getDefaultErrorMsg(errorCode);
        }

        return ret;
    }

    /**
     * For a code named N with value V, the text is DEFAULT_ERROR_MSG followed by " [ code : N ] [
     * value : V ]".
     */
    private String getDefaultErrorMsg(QuotaErrorCode errorCode) {
        if (errorCode == null) {
            return DEFAULT_ERROR_MSG;
        }

        return DEFAULT_ERROR_MSG + " [ code : " + errorCode.name() + " ] [ value : " + errorCode.getValue() + " ]";
    }

}
