/*
 * Holds one notification row and the rules for merging two copies of it. columns() names the table
 * columns in the same order that populatePreparedStatement binds its eight parameters, so the two
 * must change together. takeLatestState and takeLatestEmailFlag merge another copy's state and
 * email state into this one, and the equals methods compare stored content while ignoring the
 * sequence number. The notified time is also kept as separate millisecond and nanosecond fields,
 * which postSerialization copies back into the Timestamp.
 */
package com.pelvemex.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;

public class Notification {

	public static final String TABLE_NAME = "notifications";
	public static final String STATE_ACKNOWLEDGED = "ak";
	public static final String STATE_NEW = "n";
	public static final String STATE_ARCHIVED = "ac";
	public static final String SEVERITY_ALERT = "a";
	public static final String SEVERITY_NOTICE = "n";

	public Notification() {
	}

	public Notification(String timestring, String source, String message,
			String severity, int emailState, String updatetimestring) throws PersistenceException {
		// A row built from text always starts as new with an empty comment.
		this.message = message;
		this.comment = "";
		this.severity = severity;
		this.source = source;
		this.state = STATE_NEW;
		this.emailState = emailState;

		try {
			// Both time strings go through DateFormatSystemLog, and a parse failure of either
			// becomes a PersistenceException.
			this.notifiedTimestamp = DateFormatSystemLog.parse(timestring);
			notifiedTimestampMillis = this.notifiedTimestamp.getTime();
			this.updatetimestamp = DateFormatSystemLog.parse(updatetimestring);
		} catch (ParseException e) {
			throw new PersistenceException("Unable to parse timestamp " + timestring, e);
		} catch (NumberFormatException e) {
			throw new PersistenceException("Unexpected timestamp format " + timestring, e);
		}
	}

	protected int id;
	public int getSeqnum() { return id; }
	public String getMessage() { return message; }
	public String getSource() { return source; }
	public String getSeverity() { return severity; }
	public String getState() { return state; }
	public String getComment() { return comment; }
	public String getMessageId() { return messageId; }
	public Timestamp getNotifiedTimestamp() { return notifiedTimestamp; }
	public Timestamp getNotifiedTimestamp(boolean forDisplay) {
		Timestamp t = notifiedTimestamp;
		if (forDisplay) {
			// Works on a copy, so the stored Timestamp and any clone sharing it keep
			// their sub-second precision.
			t = new Timestamp(t.getTime());
			t.setNanos(0);
		}
		return t;
	}
	public Timestamp getUpdateTimestamp(boolean forDisplay) {
		Timestamp t = updatetimestamp;
		// Unlike the notified getter, this truncates the stored Timestamp in place, so the object
		// and any clone sharing it lose sub-second precision.
		if (forDisplay) {
			t.setNanos(0);
		}
		return t;
	}
	/**
	 * Only email state 2 counts as sent.
	 */
	public boolean isEmailSent() { return emailState == 2; }

	public void setSeqnum(int id) { this.id = id; }
	public void setMessage(String message) { this.message = message; }
	public void setSource(String src) { this.source = src; }
	public void setSeverity(String svrity) { this.severity = svrity; }
	public void setState(String state) { this.state = state; }
	public void setComment(String cmnt) { this.comment = cmnt; }
	public void setNotifiedTimestamp(Timestamp time) {
		notifiedTimestamp = time;
		// A null time throws NullPointerException; the cached millis and nanos feed
		// postSerialization.
		notifiedTimestampMillis = notifiedTimestamp.getTime();
		notifiedTimestampNano = notifiedTimestamp.getNanos();
	}
	public void setUpdateTimestamp(Timestamp time) { updatetimestamp = time; }

	public void postSerialization() {
		// setTime also resets the nanoseconds from the millisecond fraction, so setNanos must
		// follow it to restore the full value.
		notifiedTimestamp.setTime(notifiedTimestampMillis);
		notifiedTimestamp.setNanos(notifiedTimestampNano);
	}
	public void setEmailState(int state) { this.emailState = state; }

	protected String message = "";
	protected String source = "";
	protected String severity = SEVERITY_ALERT;
	protected String state = STATE_NEW;
	protected String comment = "";
	protected String messageId = "";
	protected Timestamp notifiedTimestamp;
	protected long notifiedTimestampMillis;
	protected int notifiedTimestampNano;
	protected Timestamp updatetimestamp;
	protected int emailState = 0;


	/**
	 * The order matches the parameters set by populatePreparedStatement, one to one.
	 */
	protected static String[] NORMALIZED_COLUMNS = { "message", "source","severity", "state","comment","notifiedTimestamp", "updatetimestamp", "email_state"};

	public String[] columns() {
		return NORMALIZED_COLUMNS;
	}

	protected transient int pos;
	public void populatePreparedStatement(PreparedStatement ps )
	throws SQLException
	{
		// JDBC parameters start at 1; resetting pos on each call lets the same object fill several
		// statements.
		this.pos = 1;
		ps.setString(pos++, message );
		ps.setString(pos++, source );
		ps.setString(pos++, severity);
		ps.setString(pos++, state);
		ps.setString(pos++, comment );
		ps.setTimestamp(pos++, notifiedTimestamp);
		ps.setTimestamp(pos++, updatetimestamp);
		ps.setInt(pos++, emailState);
	}

	/**
	 * Times are compared to the millisecond only; seqnum and messageId are ignored, and a null
	 * argument throws NullPointerException.
	 */
	public boolean equals(Notification n ) {
		return (this.message.equals(n.message) &&
				this.source.equals(n.source) &&
				this.severity.equals(n.severity) &&
				this.state.equals(n.state) &&
				this.comment.equals(n.comment) &&
				this.notifiedTimestamp.getTime()==n.notifiedTimestamp.getTime() &&
				this.updatetimestamp.getTime()==n.updatetimestamp.getTime() &&
				this.emailState==n.emailState);
	}

	public boolean equalsIgnoreUpdateTime(Notification n) {
		return (this.message.equals(n.message) &&
				this.source.equals(n.source) &&
				this.severity.equals(n.severity) &&
				this.state.equals(n.state) &&
				this.comment.equals(n.comment) &&
				this.notifiedTimestamp.getTime()==n.notifiedTimestamp.getTime() &&
				this.emailState==n.emailState);
	}

	public boolean isSeverityAlert() { return this.severity.equals(SEVERITY_ALERT); }
	public boolean isSeverityNotice() { return this.severity.equals(SEVERITY_NOTICE); }

	public void takeLatestState(Notification n)
	{
		// Precedence is archived, then acknowledged, then new. Example: this new and n
		// acknowledged gives acknowledged; an archived side always wins; two unknown states give
		// new.
		if (STATE_ARCHIVED.equals(n.getState()) || STATE_ARCHIVED.equals(this.state)) {
			setState(STATE_ARCHIVED);
		} else if (STATE_ACKNOWLEDGED.equals(n.getState()) || STATE_ACKNOWLEDGED.equals(this.state)) {
			setState(STATE_ACKNOWLEDGED);
		} else {
			setState(STATE_NEW);
		}
	}

	public void takeLatestEmailFlag(Notification n)
	{
		// Example: email states 0 and 2 merge to 2, so this merge never lowers the email state.
		this.emailState = Math.max(n.emailState, this.emailState);
	}

	@Override
	public Notification clone() {
		Notification n = new Notification();
		n.setSeqnum(this.id);
		n.setMessage(this.message);
		n.setComment(this.comment);
		n.setNotifiedTimestamp(this.notifiedTimestamp);
		n.setUpdateTimestamp(this.updatetimestamp);
		n.setSeverity(this.severity);
		n.setSource(this.source);
		n.setState(this.state);
		n.setEmailState(this.emailState);
		return n;
	}
}
