package com.pelvemex.rbac.model;

import java.util.List;

/**
 * An interface to store credential objects.
 * 
 * 
 */
public interface CredentialStore {

    /**
     * Add credentials.
     */
    void store(String role, Credentials credentials);

    /**
     * Delete credentials.
     */
    boolean delete(String role);

    /**
     * Get credentials in the store identified by the given username and role.
     */
    Credentials getCredential(String userName, String role);

    /**
     * Get credentials in the store for the given username.
     */
    List<Credentials> getCredential(String userName);

}
