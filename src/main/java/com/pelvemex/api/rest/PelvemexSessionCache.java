package com.pelvemex.api.rest;

import com.pelvemex.sm.common.management.PelvemexSession;

import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Pelvemex session cache to be implemented by clients.
 * 
 *
 */
public interface PelvemexSessionCache {

    /**
     * Returns whether the given session is valid.
     * 
     * @param session Http session
     * @return true when the session is valid; false otherwise
     */
    boolean isSessionValid(HttpSession session);

    /**
     * Returns the Pelvemex session of the given login session identifier.
     * 
     * @param sessionId Http session id
     * @return PELVEMEX session
     */
    PelvemexSession getPelvemexSession(String sessionId);

    /**
     * Returns whether any Pelvemex session takeover has occurred recently.
     * 
     * @return true if session takeover has occurred recently, false otherwise.
     */
    boolean hasRecentlyTakenOver();

    /**
     * Store the Pelvemex session whose identifier is {@link PelvemexSession#getId()}.
     * 
     * @param pelvemexSession PELVEMEX session
     */
    void storePelvemexSession(PelvemexSession pelvemexSession);

    /**
     * Returns the most recent session.
     * 
     * @return the most recent session.
     */
    PelvemexSession getMostRecentPelvemexSession();

    /**
     * Removes the session cache identified by sessionId.
     * 
     * @param sessionId Http session id
     */
    void removePelvemexSession(String sessionId);
    
    /**
     * Gets the user name associated with a specified session.
     * 
     * @param sessionId Http session id
     * @return the user name associated with a specified session.
     */
    String getUser(String sessionId);
    
    /**
     * Gets the cached Pelvemex sessions.
     * 
     * @return the cached Pelvemex sessions.
     */
    List<PelvemexSession> getPelvemexSessions();
    
    /**
     * Gets the creation time associated with a specified session.
     * 
     * @param sessionId Http session id
     * @return the creation time associated with a specified session.
     */
    long getCreationTimes(String sessionId);
    
    /**
     * Gets the user role associated with a specified session.
     * 
     * @param sessionId Http session id
     * @return the user role associated with a specified session.
     */
    String getRole(String sessionId);

    /**
     * Returns a pelvemex session that matches the given external session id.
     * 
     * @param externalSessionId - Id of the session representing the remote session
     * @return the matching pelvemex session.
     */
    PelvemexSession getSessionByExternalId(String externalSessionId);
}
