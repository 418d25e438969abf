package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.Notification;

import java.sql.Timestamp;
import java.util.List;

/**
 * The alert notifications (the notifications table).
 */
public interface NotificationsDAO {

    /**
     * Notifications with an id above minSeqnum, by id; all of them when limit is null.
     */
    List<Notification> getFromSeqNumber(long minSeqnum, Integer limit) throws DAOException;

    List<Notification> getByProcessedState(boolean processed) throws DAOException;

    /**
     * How many notifications of that message were notified at or after the timestamp.
     */
    int countFromTimestamp(String message, Timestamp timestamp) throws DAOException;

    /**
     * Stores the notifications under new ids.
     */
    void insert(List<Notification> notifications) throws DAOException;

    /**
     * Rewrites the stored notification of the same id; returns the number of rows changed.
     */
    int update(Notification notification) throws DAOException;
}
