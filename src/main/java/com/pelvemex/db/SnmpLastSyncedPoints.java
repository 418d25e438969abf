package com.pelvemex.db;

/*
 * Keep track of the last synced points for notifications so
 * we can know where we are at.
 */
public class SnmpLastSyncedPoints {
	/**
	 * Public fields, all starting at zero or null.
	 */
	public int id = 0;
	public String hostname = null;
	public long dbGeneration = 0;
	public int notificationsSeqnum = 0;

	public int snmpNotificationsSeqnum = 0;
	public int supportNotificationsSeqnum = 0;

	
	public int userMessagesSeqNum = 0;
	public int supportMessagesSeqNum = 0;

	public long alertsTime = 0;
	public long notificationPoliciesTime = 0;
}
