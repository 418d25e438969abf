/*
 * Named flag values for replication links: zero means normal replication, and the others come from
 * the generated shared flag enum; ReplLink checks its flags against them by exact equality.
 */
package com.pelvemex.repl;

import com.pelvemex.ipc.generated.ReplSMSharedFlags;

public class ReplSmFlagsHelper {

    public static final long NORMAL_REPLICATION_FLAGS = 0;
    public static final long MIGRATION_FLAGS = ReplSMSharedFlags.VmEnabledForMigration.getValue();
    public static final long REMOTE_ODX_FLAGS = ReplSMSharedFlags.RemoteOdx.getValue();
    public static final long CLOUD_SNAPSHOT_FLAGS = ReplSMSharedFlags.VmEnabledForCloudSnapshot.getValue();
    public static final long CLOUD_SNAPSHOT_RESTORE_FLAGS = ReplSMSharedFlags.VmEnabledForCloudSnapshotRestore.getValue();
}
