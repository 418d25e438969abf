package com.pelvemex.api.rest;

import javax.servlet.http.HttpSession;

/**
 * Session validator interface to be implemented by clients.
 *
 */
public interface SessionValidator {
    /**
     * Returns whether the given session is valid.
     * 
     * @param session
     *            Http session
     * @return true when the session is valid; false otherwise
     */
    boolean isSessionValid(HttpSession session);
}
