/*
 * Holds one notification record: a message, its id, the time it was raised, and a trap delivery
 * state taken from the integer constants below. Instances are built either from the no-argument
 * constructor plus setters, from a Timestamp, or from a time string parsed by DateFormatSystemLog,
 * where parse failures surface as PersistenceException. The trap text and severity are marked
 * transient. setNotifiedTimestamp copies the timestamp's milliseconds and nanoseconds into plain
 * fields so that postSerialization can write them back later.
 */
package com.pelvemex.db;

import com.pelvemex.util.DateFormatSystemLog;

import java.sql.Timestamp;
import java.text.ParseException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A log message for one-time events (not alerts).
 */

public class Notification {
	public static final String TABLE_NAME = "snmp_notifications";

	/**
	 * Trap delivery states stored in state; none of these constants takes the values 6 to 9.
	 */
	public static final int QUEUED = 0;
	public static final int TRAP_DROPPED_QUEUE_FULL = 1;
	public static final int TRAP_DROPPED_NO_TARGET = 2;
	public static final int TRAP_SENT_TIMEOUT = 3;
	public static final int TRAP_SENT_ERROR = 4;
	public static final int TRAP_DROPPED_EXPIRED = 5;
	public static final int TRAP_SENT = 10;
	private static final Logger logger = Logger.getLogger("sql");

	public Notification() {
		super();
	}

	public Notification(String timestring, String messageId, String message,
			int state) throws PersistenceException {
		this.message = message;
		this.state = state;
		this.messageId = messageId;

		try {
			// A ParseException or a NumberFormatException from parsing becomes a
			// PersistenceException whose message includes the offending string.
			this.notifiedTimestamp = DateFormatSystemLog.parse(timestring);
		} catch (ParseException e) {
			throw new PersistenceException("Unable to parse timestamp "
					+ timestring, e);
		} catch (NumberFormatException e) {
			throw new PersistenceException(
					"Unexpected timestamp format " + timestring, e);
		}
	}

	/**
	 * Stores ts directly and leaves the millisecond and nanosecond copies at zero, unlike
	 * setNotifiedTimestamp, which fills them in.
	 */
	public Notification(Timestamp ts, String messageId, String message,
			int state) {
		this.message = message;
		this.state = state;
		this.messageId = messageId;
		this.notifiedTimestamp = ts;
	}
	/**
	 * Sequential log number (in a database table).
	 */
	protected int id;

	public int getSeqnum() {
		return id;
	}

	/** Human friendly message. */
	protected String message = "";

	public String getMessage() {
		// A null or empty message is returned as the empty string.
		return StringUtils.isEmpty(message) ? "" : message;
	}

	/** The message id. */
	protected String messageId = "";

	public String getMessageId() {
		return this.messageId;
	}

	/** When the notification was raised. */
	protected Timestamp notifiedTimestamp;

	public Timestamp getNotifiedTimestamp() {
		return this.notifiedTimestamp;
	}

	/** The trap delivery state. */
	protected int state;

	public int getState() {
		return this.state;
	}

	/*
	 * Transient, so these fields are left out of serialization.
	 */
	protected transient String trap = null;
	protected transient int severity;

	public int getSeverity() {
		return this.severity;
	}

	public String getTrap() {
		return this.trap;
	}

	public void setSeqnum(int id) {
		this.id = id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTrap(String trap) {
		this.trap = trap;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public boolean equals(Notification n) {
		// Timestamps are compared through getTime, so values that differ only below the
		// millisecond count as equal; seqnum, trap and severity play no part.
		return this.message.equals(n.message)
				&& this.messageId.equals(n.messageId)
				&& this.notifiedTimestamp.getTime() == n.notifiedTimestamp
						.getTime() && this.state == n.state;
	}

	/*
	 * Copies of the timestamp parts, used to restore it after serialization.
	 */
	protected long notifiedTimestampMillis;
	protected int notifiedTimestampNano;

	public void setNotifiedTimestamp(Timestamp time) {
		this.notifiedTimestamp = time;

		// Serialize the time into these fields
		this.notifiedTimestampMillis = this.notifiedTimestamp.getTime();
		this.notifiedTimestampNano = this.notifiedTimestamp.getNanos();
	}

	public void postSerialization() {
		// setNanos runs after setTime, so the saved exact nanoseconds replace those that setTime
		// derived from the milliseconds.
		this.notifiedTimestamp.setTime(this.notifiedTimestampMillis);
		this.notifiedTimestamp.setNanos(this.notifiedTimestampNano);
	}

	@Override
	public Notification clone() {
		// The copy holds the same Timestamp object as the original, not a new one, so changing the
		// timestamp of one in place also changes the other.
		Notification n = new Notification();
		n.setSeqnum(this.id);
		n.setNotifiedTimestamp(notifiedTimestamp);
		n.setMessageId(this.messageId);
		n.setMessage(this.message);
		n.setState(this.state);
		n.setSeverity(this.severity);
		n.setTrap(this.trap);

		return n;
	}

	@Override
	public String toString() {
		// The message text and seqnum are left out of this string.
		return "Notification [notifiedTimestamp=" + notifiedTimestamp
				+ ", messageId=" + messageId + ", state=" + state + ", trap="
				+ trap + ", severity=" + severity + "]";
	}

}
