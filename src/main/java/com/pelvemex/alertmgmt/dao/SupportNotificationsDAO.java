package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.Notification;

import java.sql.Timestamp;
import java.util.List;

/**
 * The support notifications (the support_notifications table).
 */
public interface SupportNotificationsDAO {

    /**
     * Notifications with an id above minSeqnum, by id; all of them when limit is null.
     */
    List<Notification> getFromSeqNumber(long minSeqnum, Integer limit) throws DAOException;

    /**
     * Notifications notified at or after the timestamp, oldest first.
     */
    List<Notification> getFromTimestamp(Timestamp timestamp) throws DAOException;

    List<Notification> getByProcessedState(boolean processed) throws DAOException;

    /**
     * Stores the notifications under new ids.
     */
    void insert(List<Notification> notifications) throws DAOException;

    /**
     * Stores notifications under the ids they carry (those of the peer controller); ids already
     * stored are skipped. Returns the number of rows stored.
     */
    int insertWithId(List<Notification> notifications) throws DAOException;

    /**
     * Rewrites the stored notification of the same id; returns the number of rows changed.
     */
    int update(Notification notification) throws DAOException;

    int purge() throws DAOException;
}
