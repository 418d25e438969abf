package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.alert.Alert;
import com.pelvemex.alertmgmt.exception.DAOException;

import java.util.List;

/**
 * The alert instances, stored as JSON (the alerts table).
 */
public interface AlertsDAO {

    List<Alert> get() throws DAOException;

    /**
     * The alert of that id, or null.
     */
    Alert getById(long id);

    /**
     * JSON of every alert, by id.
     */
    List<String> getJson() throws DAOException;

    /**
     * JSON of the alerts modified after the time (ms), oldest modification first.
     */
    List<String> getFromLastModifiedTime(long fromTime) throws DAOException;

    /**
     * Stores the alert under its id. With updateModifiedTime the alert's modification time is
     * set to now first; without it the alert's own time is kept (alerts from the peer).
     */
    void upsert(Alert alert, boolean updateModifiedTime);
}
