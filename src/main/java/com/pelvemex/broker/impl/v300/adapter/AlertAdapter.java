/*
 * Converts database Notification records into version 310 Alert DTOs, either one at a time or as a
 * list. The list form runs each element through the single-record form and drops the nulls that
 * form returns.
 */
package com.pelvemex.broker.impl.v300.adapter;

import com.pelvemex.api.rest.v310.dto.domain.Alert;
import com.pelvemex.db.Notification;

import java.util.ArrayList;
import java.util.List;

/**
 * Convert DB notifcation to api alert; and a list of Notification to a list of alert.
 */
public class AlertAdapter {

    /**
     * A null input list yields an empty, modifiable list, and null entries are skipped, so the
     * result can be shorter than the input.
     */
    public static List<Alert> adaptToAlerts(List<Notification> notifList) {
        List<Alert> list = new ArrayList<Alert>();
        if (notifList == null) {
            return list;
        }

        for (Notification notif : notifList) {
            Alert alert = AlertAdapter.adaptToAlert(notif);
            if (alert != null) {
                list.add(alert);
            }
        }
        return list;
    }

    public static Alert adaptToAlert(Notification notif) {
        if (notif == null) {
            return null;
        }

        int alertId = notif.getSeqnum();
        Alert.AlertSeverityType alertSeverity = Alert.AlertSeverityType.ALERT;
        // Only the code "n" gives NOTICE; any other or missing severity stays ALERT.
        if (notif.getSeverity() != null && notif.getSeverity().equals("n")) {
            alertSeverity = Alert.AlertSeverityType.NOTICE;
        }
        Alert.AlertState alertState = Alert.AlertState.NEW;
        // State "ak" maps to ACKNOWLEDGED and "ac" maps to ARCHIVED; null or any other code leaves
        // the state as NEW.
        if (notif.getState() != null) {
            if (notif.getState().equals("ak")) {
                alertState = Alert.AlertState.ACKNOWLEDGED;
            } else if (notif.getState().equals("ac")) {
                alertState = Alert.AlertState.ARCHIVED;
            }
        }
        // Both timestamps become epoch milliseconds through getTime.
        return new Alert(alertId, notif.getMessage(), notif.getSource(), alertSeverity, alertState, notif.getComment(), notif
                .getNotifiedTimestamp(false).getTime(), notif.isEmailSent(), notif.getUpdateTimestamp(false).getTime());
    }
}
