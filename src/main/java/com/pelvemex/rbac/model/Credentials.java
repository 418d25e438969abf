package com.pelvemex.rbac.model;

import java.util.List;

/**
 * user needs to implement this class to define his own credential object.
 * 
 * 
 */
public interface Credentials {

    String getUsername();

    String getPassword();

    /**
     * Separate from getPassword so a request can carry both the current and the new password.
     */
    String getNewPassword();

    List<String> getRoles();

    void setRoles(List<String> roles);
}
