package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;

import java.io.IOException;

/**
 * Admin broker.
 */
public interface AdminBroker {

    /**
     * Sets a system property to the given value.
     *
     * @param name - system property name
     * @param value - system property value
     * @param persist - whether the value is saved to the custom properties
     */
    public void setSystemProperty(String name, String value, boolean persist) throws UnsupportedApiException, ValidationException, IOException;
    
    /**
     * Clears a system property.
     *
     * @param name - system property name
     * @param persist - check persistency after restart
     */
    public void clearSystemProperty(String name, boolean persist) throws UnsupportedApiException, ValidationException, IOException;

    /**
     * Gets the value for the given system property.
     *
     * @param name - system property name
     * @return system property value
     */
    public String getSystemProperty(String name) throws UnsupportedApiException;

    /**
     * Only UnsupportedApiException is declared, so callers need no PelvemexException handling for
     * the crash and delay point calls that follow.
     */
    public void setCrashPoint(String crashPointName) throws UnsupportedApiException;

    /**
     * Same as the single-argument overload but also passes a count. The count is boxed, so callers
     * can pass null.
     */
    public void setCrashPoint(String crashPointName, Integer count) throws UnsupportedApiException;

    /**
     * The delay is in milliseconds, as the parameter name says. The point is removed with
     * clearDelayPoint or clearAllDelayPoints, not with the crash point calls.
     */
    public void setDelayPoint(String delayPointName, Integer delayMs) throws UnsupportedApiException;

    /**
     * Removes one named crash point. Delay points have their own clear method and are not affected
     * here.
     */
    public void clearCrashPoint(String crashPointName) throws UnsupportedApiException;

    public void clearDelayPoint(String delayPointName) throws UnsupportedApiException;

    /**
     * Clears every crash point at once. Delay points are left alone and need clearAllDelayPoints.
     */
    public void clearAllCrashPoints() throws UnsupportedApiException;

    public void clearAllDelayPoints() throws UnsupportedApiException;

    /**
     * The dump comes back as a String for the caller to read or show.
     */
    public String getThreadDump() throws UnsupportedApiException;

    public String getHeapDump() throws UnsupportedApiException;

    public String runGarbageCollection() throws UnsupportedApiException;

    /**
     * Unlike the other diagnostic calls here, this one also declares PelvemexException, so callers
     * must handle both.
     */
    public void runCollector(boolean manual) throws UnsupportedApiException, PelvemexException;

    /**
     * Undoes setExceptionPoint for one name. Only UnsupportedApiException is declared here.
     */
    public void clearExceptionPoint(String exceptionPointName) throws UnsupportedApiException;
    /**
     * Unlike clearExceptionPoint, this can throw PelvemexException. exceptionName picks which
     * exception is raised at the named point.
     */
    public void setExceptionPoint(String exceptionPointName, String exceptionName) throws UnsupportedApiException, PelvemexException;

    /**
     * Fully automated vmstore refresh. If triggered from the coordinator will refresh the master txg only.
     * @param vmstoreId uuid of the vmstore
     * @throws PelvemexException
     */
    public void refreshVmstore(String vmstoreId) throws PelvemexException, UnsupportedApiException;

    /**
     * Generic admin operation
     * @throws PelvemexException
     */
    public void doAdminOperation(String name) throws PelvemexException, UnsupportedApiException;
}
