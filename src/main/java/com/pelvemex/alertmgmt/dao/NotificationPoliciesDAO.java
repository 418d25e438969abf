package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.NotificationPolicy;

import java.util.List;
import java.util.UUID;

/**
 * The notification policies, stored as JSON (the notification_policies table).
 */
public interface NotificationPoliciesDAO {

    List<NotificationPolicy> get() throws DAOException;

    /**
     * The policy of that id, or null.
     */
    NotificationPolicy getById(UUID id) throws DAOException;

    /**
     * The policy that names the alert id, or null.
     */
    NotificationPolicy getByAlertPolicyId(String alertId) throws DAOException;

    /**
     * JSON of every policy, by creation time.
     */
    List<String> getJson() throws DAOException;

    /**
     * JSON of the policies modified after the time (ms), oldest modification first.
     */
    List<String> getFromLastModifiedTime(long fromTime) throws DAOException;

    /**
     * Stores a new policy, giving it an id when it has none and setting its creation and
     * modification times. Throws IllegalArgumentException for an alert id on the black list.
     */
    void insert(NotificationPolicy policy) throws DAOException;

    /**
     * Replaces the stored policy of the same id and sets its modification time; returns 0 when
     * no such policy is stored. Throws IllegalArgumentException for an alert id on the black list.
     */
    int update(NotificationPolicy policy) throws DAOException;

    int delete(UUID id) throws DAOException;

    /**
     * Stores the policy under its id with its own times (policies from the peer).
     */
    void upsert(NotificationPolicy policy);
}
