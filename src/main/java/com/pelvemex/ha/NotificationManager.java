/*
 * Serves and applies batches of notifications stored in the database, tagged with a database
 * generation number so that a caller holding stale sequence numbers gets a full list.
 * getNotifications reads notifications from a starting sequence number, or all of them when the
 * caller's generation differs from the current one, and returns JSON built by the nested
 * NotificationList. updateNotifications writes each notification of a received list under a shared
 * lock and returns the last sequence number it saw. One lazily created instance is reached through
 * getInstance.
 */
package com.pelvemex.ha;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.db.GlobalVar;
import com.pelvemex.db.Notification;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetNotifications;
import com.pelvemex.db.transactions.SetNotification;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.List;

import org.apache.log4j.Logger;

public class NotificationManager {
	
	/**
	 * Serializes updateNotifications calls so that batches from different threads are written one
	 * after another, not interleaved.
	 */
	protected Object notificationsLock = new Object();
	
	private static final Logger logger = Logger.getLogger("ha");
	
	private static NotificationManager theInstance = null;

	/**
	 * Synchronized so that two threads calling at first use cannot each create an instance.
	 */
	public static synchronized NotificationManager getInstance() {
		if(theInstance == null) {
			theInstance = new NotificationManager();
		}
		return theInstance;
	}
	

	protected NotificationManager() {
		// protect against instantiation
	}
	
	/*
	 * JSON-serializable list of notifications together with the database generation number.
	 */
	public static class NotificationList {
		
		List<Notification> list;
		long databaseGenerationNumber = 0;
	
		public NotificationList() {
			
		}
		
		public NotificationList(List<Notification> list, long databaseGenerationNumber){
			this.list = list;
			this.databaseGenerationNumber = databaseGenerationNumber;
		}
		
	    /**
	     * An instance method, so the caller needs an existing NotificationList to parse with;
	     * postSerialization runs on each notification after Gson has filled it in.
	     */
	    public NotificationList fromJson(String json){
	        Gson gson = new GsonBuilder().setDateFormat(DateFormat.LONG).create();
	        
	        NotificationList nl = gson.fromJson(json, NotificationList.class);
	        
	        for (Notification notification:nl.list) {
	        	notification.postSerialization();
	        }
	        
	        return nl;
	    }
	    
	    public String toJson() {
	        Gson gson = new GsonBuilder().setDateFormat(DateFormat.LONG).create();
	        return gson.toJson(this);
	    }
	    
        public long getDatabaseGenerationNumber() { return databaseGenerationNumber; }
	}
	

	
	/**
	 * Example: a caller at generation 3 asking from seqnum 50 while the database is at generation
	 * 4 receives every notification, and the JSON carries 4, so its next call matches.
	 */
	public String getNotifications(int minSeqnum, long dbGeneration) throws ParseException, PersistenceException {
		long currentDatabaseGeneration = GlobalVar.getDatabaseGeneration();
		
	    if (dbGeneration != currentDatabaseGeneration) {
	        // database changed: return all notifications
	        minSeqnum = GetNotifications.ALL_SEQNUM;
	    }
		
	    List<Notification> l = new GetNotifications(minSeqnum).execute();
	     
        return new NotificationList(l, currentDatabaseGeneration).toJson();
	}

	public int updateNotifications(NotificationList notificationList) throws PersistenceException {
		// Stays -1 when the list is null or empty, which tells the caller that nothing was
		// applied.
		int currentSeqnum = -1;
		int size = 0;
		if (notificationList !=null && notificationList.list != null ) {
			size = notificationList.list.size();
			synchronized (notificationsLock) {
				// Sequence numbers come from the incoming notifications in list order, so for
				// seqnums 7, 8, 9 the method returns 9.
				for (Notification notification : notificationList.list) {
					Notification updatedNotification = new SetNotification(notification).execute();
					// Report the incoming sequence number.
					currentSeqnum = notification.getSeqnum();
				}				
			}
		}
		logger.debug(String.format("updateNotifications(list size = %d)", size));
		return currentSeqnum;
	}


}
