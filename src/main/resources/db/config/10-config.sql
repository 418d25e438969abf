-- Configuration database (JNDI db.jndi.name): the tables that com.pelvemex.db reads and writes
-- there. Loaded by bin/setup-db.sh into a freshly created database, before the other files of this
-- folder in name order. Timestamps carry their zone: the code binds java.sql.Timestamp and writes
-- ISO-8601 literals with an offset.

-- Appliance alerts and notices (db.Notification; GetNotifications, SetNotification, StatusServlet).
CREATE TABLE notifications (
    id serial PRIMARY KEY,
    message text,
    source text,
    severity text,
    state text,
    comment text,
    notifiedtimestamp timestamp with time zone,
    updatetimestamp timestamp with time zone,
    email_state integer
);

-- HA sync positions per peer host; the same table is in the performance database.
CREATE TABLE last_synced_points (
    id serial PRIMARY KEY,
    hostname text NOT NULL UNIQUE,
    db_generation bigint,
    notifications_seqnum integer,
    system_stats_time bigint,
    vm_stats_time bigint,
    vd_stats_time bigint,
    host_stats_time bigint,
    repl_stats_time bigint,
    svg_stats_time bigint,
    vm_change_rate_time bigint,
    vm_deleted_time bigint,
    snapshot_deleted_time bigint,
    persistent_vm_seqnum bigint,
    vm_old_perf_stats_time bigint,
    vd_old_perf_stats_time bigint,
    snapshots_time bigint,
    storage_objects_time bigint,
    job_progress_time bigint,
    phasetimers_seqnum bigint,
    phasetimer_stats_seqnum bigint,
    global_vars_time bigint
);

-- The SNMP agent's HA sync positions (001 Get/SetSnmpLastSyncedPoints).
CREATE TABLE snmp_last_synced_points (
    id serial PRIMARY KEY,
    hostname text NOT NULL UNIQUE,
    db_generation bigint,
    snmp_notifications_seqnum integer,
    support_notifications_seqnum integer,
    usermsgs_seqnum integer,
    supportmsgs_seqnum integer,
    alerts_time bigint,
    notification_policies_time bigint
);

CREATE TABLE global_vars (
    variable text PRIMARY KEY,
    value text
);

-- A new database gets a new generation, so an HA peer resends all notifications to it.
INSERT INTO global_vars (variable, value)
    VALUES ('DB_GENERATION', (extract(epoch from now()) * 1000)::bigint::text);

-- Name/value settings keyed by db.SystemConfigKey.
CREATE TABLE system_config (
    name text PRIMARY KEY,
    value text
);

-- Hypervisor managers (vCenter and others).
CREATE TABLE system_vcenters (
    id integer PRIMARY KEY,
    host text,
    username text,
    password text,
    hypervisortype text,
    mountpoint text,
    region text,
    otherconfigs text,
    hypervisoruuid text
);

-- Network interfaces by PelvemexSystem.NicType db value.
CREATE TABLE system_vifs (
    id integer PRIMARY KEY,
    name text
);

INSERT INTO system_vifs (id, name) VALUES (1, 'admin'), (2, 'data'), (3, 'repl');

CREATE TABLE system_ips (
    ip text,
    netmask text,
    gateway text,
    vif_id integer,
    vlan_id integer,
    service_type integer
);

CREATE TABLE local_users (
    id serial PRIMARY KEY,
    username text NOT NULL UNIQUE,
    password text
);

-- Workflow progress as JSON (JobProgressDBRepository).
CREATE TABLE job_progress (
    id text PRIMARY KEY,
    data jsonb
);

CREATE TABLE vm_pinned (
    vcenter_uuid text PRIMARY KEY,
    pinned integer,
    sample_ts timestamp with time zone
);

CREATE TABLE vd_pinned (
    vcenter_uuid text,
    vdisk_uuid text,
    pinned integer,
    sample_ts timestamp with time zone,
    PRIMARY KEY (vcenter_uuid, vdisk_uuid)
);

CREATE TABLE vm_deleted (
    sample_ts timestamp with time zone,
    pelvemex_uuid text,
    vcenter_uuid text,
    name text,
    vcenter_name text,
    json_attributes text
);

-- Snapshot inventory; it moves here from the performance database while that one does not answer
-- (SnapshotInventoryImpl.checkAndSwitchDatabase).
CREATE TABLE snapshots (
    snapshot_name text,
    snapshot_creator text,
    vm_name text,
    vm_id text,
    vmware_snapshot_taken boolean,
    creation_ts bigint,
    expiration_ts bigint,
    num_clone_references integer,
    deletion_policy integer,
    snapshot_kind integer,
    error_code integer,
    total_logical_space_used bigint,
    vm_snapshot_id text,
    vm_is_template boolean,
    is_replica boolean,
    is_collapsed boolean,
    replica_retention_minutes bigint,
    file_ids bigint[],
    file_paths text[],
    deletion_state integer,
    vcenter_instance_uuid text,
    creator_filesystem_uuid text,
    creator_snapshot_id bigint,
    last_update_ts bigint,
    snapshot_format integer,
    snapshot_format_version integer,
    snapshot_id bigint,
    total_physical_space_used bigint,
    is_deleted boolean,
    db_last_update_ts bigint,
    snapshot_pelvemex_uuid text,
    local_expiration_ts bigint,
    incomplete_vm boolean,
    snapshot_tag text,
    sync_repl_id bigint,
    uploader_filesystem_uuid text,
    repository_id text,
    restore_time bigint,
    totalLogicalSpaceUsedMapped bigint
);
