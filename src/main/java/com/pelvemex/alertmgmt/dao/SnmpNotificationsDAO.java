package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.SnmpNotification;

import java.util.List;

/**
 * The alerts to be sent as SNMP traps (the snmp_notifications table).
 */
public interface SnmpNotificationsDAO {

    /**
     * Notifications with an id above minSeqnum, by id; all of them when limit is null.
     */
    List<SnmpNotification> getFromSeqNumber(long minSeqnum, Integer limit) throws DAOException;

    List<SnmpNotification> getByState(SnmpNotification.State state) throws DAOException;

    /**
     * Stores the notifications under new ids.
     */
    void insert(List<SnmpNotification> notifications) throws DAOException;

    /**
     * Stores the state of each notification, found by its id.
     */
    void updateState(List<SnmpNotification> notifications) throws DAOException;

    /**
     * Rewrites the stored notification of the same id; returns the number of rows changed.
     */
    int update(SnmpNotification notification) throws DAOException;

    int purge() throws DAOException;
}
