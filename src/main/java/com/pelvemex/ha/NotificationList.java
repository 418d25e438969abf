/*
 * Wraps a list of alert notifications with a database generation number and converts the pair to
 * and from JSON with Gson, restoring each notification's timestamp nanoseconds after parsing.
 */
package com.pelvemex.ha;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.alertmgmt.notification.Notification;

import java.text.DateFormat;
import java.util.List;

public class NotificationList {
	
	List<Notification> list;
	/**
	 * Stays 0 when the no-argument constructor is used and the parsed JSON has no such field.
	 */
	long databaseGenerationNumber = 0;

	public NotificationList() {
		
	}
	
	public NotificationList(List<Notification> list, long databaseGenerationNumber){
		this.list = list;
		this.databaseGenerationNumber = databaseGenerationNumber;
	}
	
    public String toJson() {
        // Dates are written and read with the same long date style, so toJson output parses back
        // in fromJson.
        Gson gson = new GsonBuilder().setDateFormat(DateFormat.LONG).create();
        return gson.toJson(this);
    }
    
    public static NotificationList fromJson(String json){
        Gson gson = new GsonBuilder().setDateFormat(DateFormat.LONG).create();
        NotificationList notificationList = gson.fromJson(json, NotificationList.class);
        // set nanosecond for the java.sql.Timestamp which has lost precision after serialization. 
        for (Notification notification:notificationList.list) {
        	notification.getNotifiedtimestamp().setNanos(notification.getTimestampNano());
        }
        return notificationList;
    }
    
    public long getDatabaseGenerationNumber() { return databaseGenerationNumber; }
}
