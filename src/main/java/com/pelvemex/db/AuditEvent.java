/*
 * Holds one row of the auditevents table: identifiers, source, message, severity, comment and
 * timestamp, plus a sequence number. Two constructors fill it from a log-formatted time string or
 * from a Date. populatePreparedStatement binds its fields to statement parameters in the order
 * listed by columns(). clone copies an event and the field-wise equals compares two events.
 */
package com.pelvemex.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * A Audit System Event.
 *
 *
 */
public class AuditEvent {
	public static final String TABLE_NAME = "auditevents";

	/**
	 * Callers can use these severity names, but the constructors and setters do not check that a
	 * severity is one of them.
	 */
	public static final String SEVERITY_TRIVIA = "trivia";
	public static final String SEVERITY_VERBOSE = "verbose";
	public static final String SEVERITY_INFO = "info";
	public static final String SEVERITY_WARNING = "warning";
	public static final String SEVERITY_ERROR = "error";

	protected int id;
	protected String message = "";
	protected String messageidentifier = "";
	protected String operationidentifier = "";
	protected String source = "";
	protected String severity = "";
	protected String comment = "";

	protected Timestamp eventtimestamp;

	public AuditEvent() {
	}

	/**
	 * A blank or null comment or severity becomes an empty string; other strings are stored as
	 * given. The time string is parsed by DateFormatSystemLog. A ParseException or
	 * NumberFormatException from that parse is wrapped in PersistenceException together with the
	 * offending text.
	 */
	public AuditEvent(String eventtimestring,
			String messageidentifier,
			String operationidentifier,
			String source,
			String message,
			String severity,
			String comment) throws PersistenceException {

		this.messageidentifier = messageidentifier;
		this.operationidentifier = operationidentifier;
		this.source = source;
		this.message = message;
		this.comment = StringUtils.isNotBlank(comment) ? comment : "";
		this.severity = StringUtils.isNotBlank(severity) ? severity : "";

		try {
			this.eventtimestamp = DateFormatSystemLog.parse(eventtimestring);
		} catch (ParseException e) {
			throw new PersistenceException("Unable to parse event timestamp " + eventtimestring, e);
		} catch (NumberFormatException e) {
			throw new PersistenceException("Unexpected event timestamp format " + eventtimestring, e);
		}
	}

	/**
	 * Stores eventtype as messageidentifier and csid as operationidentifier, and leaves source and
	 * severity empty. The Date is copied into a new Timestamp by its millisecond value, so later
	 * changes to that Date do not reach this event.
	 */
	public AuditEvent(Date eventtimestamp,
			String eventtype,
			String csid,
			String message,
			String comment) {

		this.messageidentifier = eventtype;
		this.operationidentifier = csid;
		this.source = "";
		this.message = message;
		this.comment = StringUtils.isNotBlank(comment) ? comment : "";
		this.severity = "";

		this.eventtimestamp = new Timestamp(eventtimestamp.getTime());
	}

	/**
	 * The sequence number lives in id and is never bound by populatePreparedStatement, so it is
	 * not part of an insert.
	 */
	public int getSeqnum() {
		return id;
	}

	public void setSeqnum(int id) {
		this.id = id;
	}

	/** @return MessageIdentifier */
	public String getMessageidentifier() {
		return messageidentifier;
	}

	/** @param messageidentifier MessageIdentifier */
	public void setMessageidentifier(String messageidentifier) {

		this.messageidentifier = messageidentifier;
	}

	/** @return OperationIdentifier */
	public String getOperationidentifier() {
		return operationidentifier;
	}

	/** @param operationidentifier OperationIdentifier */
	public void setOperationidentifier(String operationidentifier) {

		this.operationidentifier = operationidentifier;
	}

	public Timestamp getEventtimestamp() {
		return eventtimestamp;
	}

	public void setEventtimestamp(Timestamp eventtimestamp) {
		this.eventtimestamp = eventtimestamp;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	// column name should match the setter methods
	protected static String[] NORMALIZED_COLUMNS = { "messageidentifier", "operationidentifier", "message", "source", "severity",
			"comment", "eventtimestamp" };

	/**
	 * Returns the shared static array itself. Its order must match the parameter order used in
	 * populatePreparedStatement.
	 */
	public String[] columns() {
		return NORMALIZED_COLUMNS;
	}

	/**
	 * Each populate call resets this to 1, so every statement is filled from index 1 through 7.
	 */
	protected transient int pos;

	/**
	 * Binds seven parameters in NORMALIZED_COLUMNS order, so the statement needs seven matching
	 * placeholders.
	 */
	public void populatePreparedStatement(PreparedStatement ps) throws SQLException {
		pos = 1;
		ps.setString(pos++, this.messageidentifier);
		ps.setString(pos++, this.operationidentifier);
		ps.setString(pos++, this.message);
		ps.setString(pos++, this.source);
		ps.setString(pos++, this.severity);
		ps.setString(pos++, this.comment);
		ps.setTimestamp(pos++, eventtimestamp);

	}

	/**
	 * Compares every field except the sequence number, matching timestamps by millisecond value.
	 * All fields of this event must be non-null, and so must the other event's timestamp.
	 */
	public boolean equals(AuditEvent ae) {
		return this.messageidentifier.equals(ae.messageidentifier) && this.operationidentifier.equals(ae.operationidentifier) &&
				this.message.equals(ae.message) &&
				this.source.equals(ae.source) && this.severity.equals(ae.severity) &&
				this.comment.equals(ae.comment) && this.eventtimestamp.getTime() == ae.eventtimestamp.getTime();
	}

	@Override
	public AuditEvent clone() {
		// Copies every field including the sequence number. The Timestamp object is shared with
		// the copy rather than duplicated.
		AuditEvent ae = new AuditEvent();
		ae.setSeqnum(this.id);
		ae.setMessageidentifier(this.messageidentifier);
		ae.setOperationidentifier(this.operationidentifier);
		ae.setMessage(this.message);
		ae.setComment(this.comment);
		ae.setEventtimestamp(this.eventtimestamp);
		ae.setSeverity(this.severity);
		ae.setSource(this.source);
		return ae;
	}

	@Override
	public String toString() {
		return "AuditEvent [message=" + message + ", messageidentifier=" + messageidentifier +
			", operationidentifier=" + operationidentifier +
			", source=" + source + ", severity=" + severity + ", comment=" + comment + ", eventtimestamp=" + eventtimestamp + "]";
	}

}
