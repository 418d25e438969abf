/*
 * Serves the paged notification inbox and archive to the UI, and applies state and comment changes
 * that are then mirrored to the HA peer. Reads go through GetNotifications. Writes go through
 * SetNotification while holding notificationsLock, after which the changed notifications are read
 * back and pushed as JSON through HaManager. getNotifications and pushNotifications produce and
 * consume the same NotificationList JSON form, which carries the configuration database generation
 * so a stale reader can be sent everything.
 */
package com.pelvemex.management;

import static com.pelvemex.management.FakeStub.FAKE_POPULATE_ALERTS;
import static com.pelvemex.util.Log.Message.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.FakeStubs;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.GlobalVar;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetNotifications;
import com.pelvemex.db.transactions.SetNotification;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.management.PelvemexSystem.OperationFailedException;
import com.pelvemex.platform.dataTransfer.InParamSo;
import com.pelvemex.platform.dataTransfer.NtListSo;
import com.pelvemex.platform.dataTransfer.NtSo;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.util.Log;

import java.text.DateFormat;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class PelvemexSystemNotifications  {

	/**
	 * Serializes the write loops in setNotificationState, setNotificationComment and
	 * updateNotifications within one instance. Reads do not take this lock.
	 */
	protected Object notificationsLock = new Object();

	private Credentials credentialsProvider = null;
    /**
     * The username from the credentials provider is used only in the audit log entries written by
     * the two setter methods.
     */
    public PelvemexSystemNotifications() {
        this.credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
    }
    public PelvemexSystemNotifications(Credentials credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * Management log
     */
    private static final Logger logger = Logger.getLogger("management");

    /**
     * The inbox passes isNotIn true with state "ac", and the archive passes false with the same
     * state, so the two lists differ only in that flag.
     */
    public NtListSo getInboxNotificationList(InParamSo inParam) throws OperationFailedException {
        return getNotificationList(inParam, true, "ac", "getInboxNotificationList");
    }

    public NtListSo getArchivedNotificationList(InParamSo inParam) throws OperationFailedException
    {
        return getNotificationList(inParam, false, "ac", "getArchivedNotificationList");
    }

    /**
     * The fake-alert population runs before the null check, so it happens even for a request that
     * then fails.
     */
    private NtListSo getNotificationList(InParamSo inParam, boolean isNotIn, String state, String actionName) throws OperationFailedException {
		if (FAKE_POPULATE_ALERTS) {
			FakeStubs.populateFakeAlerts(100);
		}

		if (inParam == null) {
			throw OperationFailedException.createInstance(actionName,
					UI_GET_NOTIFICATIONS_FAILED_MISSING_PARAMS, state);
		}

		NtListSo listSo = new NtListSo();
		try {
	    	// The paging values and the alert and notice totals are read back from the query
	    	// object after execute, rather than copied from inParam.
	    	GetNotifications getNotifications = new GetNotifications(isNotIn, state, inParam.offset, inParam.pageSize, inParam.totalItem, inParam.orderByList);
	        List<Notification> notifications = getNotifications.execute();

	        listSo.inParam.offset = getNotifications.offset;
	        listSo.inParam.pageSize = getNotifications.pageSize;
	        listSo.inParam.totalItem = getNotifications.totalItem;
	        listSo.inParam.orderByList = getNotifications.orderByList;
	        listSo.inParam.absoluteTotalItem = getNotifications.totalAlertsCount;
	        listSo.inParam.absoluteTotalSecondItem = getNotifications.totalNoticesCount;

	        for (Notification notification : notifications) {
	            NtSo so = new NtSo();
	            // The seqnum becomes the string id that the setter methods later parse back with
	            // Integer.parseInt.
	            so.id = Long.toString(notification.getSeqnum());
	            so.st = notification.getState();
	            so.sv = notification.getSeverity();
	            so.cm = notification.getComment();
	            so.m = notification.getMessage();
	            so.ct = notification.getNotifiedTimestamp(false);
	            so.s = notification.getSource();
	            listSo.list.add(so);
	        }
		} catch (Exception e) {
			throw OperationFailedException.createInstance(actionName,
					UI_GET_NOTIFICATIONS_FAILED, actionName, state, e);
		}
		return listSo;
    }

    /**
     * Callers pass the largest id they changed, and 0 means no id above zero was processed. The
     * notifications selected by GetNotifications(minId) are sent with database generation 0.
     */
    private void pushNotificationChange(int minId) throws java.text.ParseException, PersistenceException,
            PelvemexThriftException, TException {
        if (minId == 0) {
            // Nothing is updated.
            return;
        }
        List<Notification> l = new GetNotifications(minId).execute();

        String jsonNotification = new NotificationList(l, 0).toJson();

        HaManager.get().pushNotificationChange(jsonNotification);
    }

    /**
     * Accepts only state "ak" or "ac". Each id is written on its own inside the lock, and the peer
     * is updated afterwards.
     */
    public void setNotificationState(String[] idList, String state) throws OperationFailedException {
        if(idList == null || idList.length == 0) {
            throw OperationFailedException.createInstance("setNotificationState",
                    UI_SET_NOTIFICATION_STATE_FAILED_NO_ID);
        }
        if(state == null || !(state.equals("ak") || state.equals("ac"))) {
            throw OperationFailedException.createInstance("setNotificationState",
                    UI_SET_NOTIFICATION_STATE_FAILED_INVALID_STATE, "ak", "ac");
        }
        int maxId = 0;
        try {
            synchronized (notificationsLock) {
                // A non-numeric id throws NumberFormatException, which the PersistenceException
                // catch does not handle. Ids earlier in the array stay written and no HA push
                // happens.
                for(int i=0; i<idList.length; i++) {
                    int id = Integer.parseInt(idList[i]);
                    new SetNotification(id, state, null).execute();
                    if (maxId < id) {
                        maxId = id;
                    }
                }
                Log.log(USER_ACTION_SET_NOTIFICATION_STATE,
                        credentialsProvider.getUsername(), state, idList.length);
            }
        } catch (PersistenceException e) {
            throw OperationFailedException.createInstance("setNotificationState",
                    UI_SET_NOTIFICATION_STATE_FAILED_PERSISTENCE_EXCEPTION, e);
        }
        // The local change is already stored, so a failed HA push is only logged and the method
        // still returns normally.
        try {
            pushNotificationChange(maxId);
        } catch (Exception e) {
            Log.log(HA_PUSHING_NOTIFICATION_STATE_CHANGES_TO_SECONDARY_FAILED, e.getMessage());
        }
    }

    /**
     * Same flow as setNotificationState, but passes a null state with the comment. The comment
     * value is not validated.
     */
    public void setNotificationComment(String[] idList, String comment) throws OperationFailedException {
        if(idList == null || idList.length == 0) {
            throw OperationFailedException.createInstance("setNotificationComment",
                    UI_SET_NOTIFICATION_COMMENT_FAILED_NO_ID);
        }
        int maxId = 0;
        try {
            synchronized (notificationsLock) {
                for(int i=0; i<idList.length; i++) {
                    int id = Integer.parseInt(idList[i]);
                    new SetNotification(id, null, comment).execute();
                    if (maxId < id) {
                        maxId = id;
                    }
                }
                Log.log(USER_ACTION_SET_NOTIFICATION_COMMENT, credentialsProvider.getUsername(), comment, idList.length);
            }
        } catch (PersistenceException e) {
            throw OperationFailedException.createInstance("setNotificationComment",
                    UI_SET_NOTIFICATION_COMMENT_FAILED_PERSISTENCE_EXCEPTION, e);
        }
        try {
            pushNotificationChange(maxId);
        } catch (Exception e) {
            Log.log(HA_PUSHING_NOTIFICATION_COMMENT_CHANGES_TO_SECONDARY_FAILED, e.getMessage());
        }
    }

    /**
     * List of notifications together with the database generation number,
     * serialized to and from JSON.
     */
    public static class NotificationList {
        List<Notification> list;
        long databaseGenerationNumber = 0;

        public NotificationList() {
        }

        public NotificationList(List<Notification> list, long databaseGenerationNumber) {
            this.list = list;
            this.databaseGenerationNumber = databaseGenerationNumber;
        }

        /**
         * Builds and returns a new instance and leaves this one untouched. Each notification gets
         * postSerialization after parsing, and the date format matches toJson.
         */
        public NotificationList fromJson(String json) {
            Gson gson = new GsonBuilder().setDateFormat(DateFormat.LONG).create();
            NotificationList nl = gson.fromJson(json, NotificationList.class);
            for (Notification notification : nl.list) {
                notification.postSerialization();
            }
            return nl;
        }

        public String toJson() {
            Gson gson = new GsonBuilder().setDateFormat(DateFormat.LONG).create();
            return gson.toJson(this);
        }

        public long getDatabaseGenerationNumber() {
            return databaseGenerationNumber;
        }
    }

    public String getNotifications(int minSeqnum, long dbGeneration) throws java.text.ParseException, PersistenceException {
        // The generation is read before the query, so the returned JSON carries the generation the
        // caller should send back next time.
        long currentDatabaseGeneration = GlobalVar.getDatabaseGeneration(DatabaseOperation.DatabaseId.ConfigurationDatabase);

        // if we have a new database, then resend all notifications
        if (dbGeneration != currentDatabaseGeneration) {
            minSeqnum = GetNotifications.ALL_SEQNUM;
        }

        List<Notification> l = new GetNotifications(minSeqnum).execute();
        return new NotificationList(l, currentDatabaseGeneration).toJson();
    }

    /**
     * Stores the given notifications.
     *
     * @return the seqnum of the last stored notification, or -1 if none
     */
    public int updateNotifications(
            NotificationList notificationList, boolean keepExistingComment)
                    throws PersistenceException {
        // Returns the seqnum of the last notification in list order, which need not be the
        // largest, or -1 for an empty list.
        int currentSeqnum = -1;
        synchronized (notificationsLock) {
            for (Notification notification : notificationList.list) {
                new SetNotification(notification, keepExistingComment, true).execute();
                currentSeqnum = notification.getSeqnum();
            }
        }
        return currentSeqnum;
    }

    /**
     * Stores notifications given as JSON.
     */
    public int pushNotifications(String json) throws PersistenceException {
        // Always stores incoming comments over existing ones, because keepExistingComment is
        // false.
        return updateNotifications(new NotificationList().fromJson(json), false);
    }
}
