package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.exception.DAOException;

import java.sql.Timestamp;
import java.util.List;

/**
 * The user messages read from the event log.
 */
public interface UserMessagesDAO {

    /**
     * Messages with an id above minSeqnum, by id; all of them when limit is null.
     */
    List<Event> getFromSeqNumber(long minSeqnum, Integer limit) throws DAOException;

    /**
     * Messages logged at or after the timestamp, oldest first, at most limit of them.
     */
    List<Event> getFromTimestamp(Timestamp timestamp, int limit) throws DAOException;

    /**
     * Stores messages read from the event log; the alert service stores their notifications.
     */
    void insert(List<Event> events) throws DAOException;

    /**
     * Stores messages under the ids they carry (those of the peer controller); ids already stored
     * are skipped. Returns the number of rows stored.
     */
    int insertWithId(List<Event> events) throws DAOException;

    int purge() throws DAOException;
}
