/*
 * Pairs a list of SNMP notifications with a database generation number and converts them to and
 * from JSON through Gson with one long date style. After parsing, it copies each notification's
 * stored nanosecond value back into its timestamp.
 */
package com.pelvemex.ha;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.alertmgmt.notification.SnmpNotification;

import java.text.DateFormat;
import java.util.List;

public class SnmpNotificationList {
	
	List<SnmpNotification> list;
	long databaseGenerationNumber = 0;

	public SnmpNotificationList() {
		
	}
	
	public SnmpNotificationList(List<SnmpNotification> list, long databaseGenerationNumber){
		this.list = list;
		this.databaseGenerationNumber = databaseGenerationNumber;
	}
	
    public String toJson() {
        Gson gson = new GsonBuilder().setDateFormat(DateFormat.LONG).create();
        return gson.toJson(this);
    }
    
    /**
     * Static, unlike toJson; the input must contain a list with a timestamp on every entry,
     * because the loop dereferences both.
     */
    public static SnmpNotificationList fromJson(String json){
        Gson gson = new GsonBuilder().setDateFormat(DateFormat.LONG).create();
        SnmpNotificationList notificationList = gson.fromJson(json, SnmpNotificationList.class);
        // set nanosecond for the java.sql.Timestamp which has lost precision after serialization. 
        for (SnmpNotification notification:notificationList.list) {
        	notification.getTimestamp().setNanos(notification.getTimestampNano());
        }
        return notificationList;
    }
    
    /**
     * Returns 0 when the parsed JSON had no generation number.
     */
    public long getDatabaseGenerationNumber() { return databaseGenerationNumber; }
}
