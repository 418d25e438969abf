-- Configuration database: the tables of the alert subsystem (com.pelvemex.alertmgmt DAOs, also
-- read by db.transactions.GetAlertNotification and written by 001's db.transactions.SetNotification
-- and SetNotificationsState). Loaded by bin/setup-db.sh after 10-config.sql.

-- Whether an alert notification has been handled; an HA peer takes the flag over.
ALTER TABLE notifications ADD COLUMN processed boolean NOT NULL DEFAULT false;

-- User (alert, notice, audit) and support messages parsed from the event log (platform.ParseLogTask).
CREATE TABLE user_messages (
    id bigserial PRIMARY KEY,
    message_id text,
    type text,
    timestamp timestamp with time zone,
    message text,
    subsystem text,
    controller text
);
CREATE INDEX user_messages_timestamp ON user_messages (timestamp);

CREATE TABLE support_messages (
    id bigserial PRIMARY KEY,
    message_id text,
    type text,
    timestamp timestamp with time zone,
    message text,
    subsystem text,
    controller text
);
CREATE INDEX support_messages_timestamp ON support_messages (timestamp);

-- Support notifications: the same columns as notifications.
CREATE TABLE support_notifications (
    id serial PRIMARY KEY,
    message text,
    source text,
    severity text,
    state text,
    comment text,
    notifiedtimestamp timestamp with time zone,
    updatetimestamp timestamp with time zone,
    email_state integer,
    processed boolean NOT NULL DEFAULT false
);

-- Alerts to send as SNMP traps; state is SnmpNotification.State's code (0 queued, 10 sent, ...).
CREATE TABLE snmp_notifications (
    id serial PRIMARY KEY,
    notifiedtimestamp timestamp with time zone,
    messageid text,
    message text,
    state integer NOT NULL DEFAULT 0,
    alert_state text
);
CREATE INDEX snmp_notifications_state ON snmp_notifications (state);

-- Alert instances and notification policies as JSON, with the modification time (ms) that HA sync
-- resumes from.
CREATE TABLE alerts (
    id bigint PRIMARY KEY,
    last_modified_time bigint NOT NULL,
    data jsonb NOT NULL
);

CREATE TABLE notification_policies (
    id uuid PRIMARY KEY,
    last_modified_time bigint NOT NULL,
    data jsonb NOT NULL
);
