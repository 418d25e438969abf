package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.snapshot.SnapshotSpec;
import com.pelvemex.api.rest.v300.dto.PageFilterSpec;

import java.util.List;

/**
 * createClone and createSnapshots declare plain Exception, so callers must catch or rethrow any
 * checked exception.
 */
public interface SnapshotBroker {

    /**
     * Returns the v300 Page and declares no checked exception.
     */
    com.pelvemex.api.rest.v300.dto.Page getSnapshots(PageFilterSpec pageFilterSpec);

    /**
     * Support clone of VM
     */
    Task createClone(VirtualMachineCloneSpec vmCloneSpec) throws Exception;

    /**
     * Create snapshots of vm. Provides support for single / multiple and
     * consistent snapshots.
     */
    List<String> createSnapshots(List<SnapshotSpec> snapshotSpecs) throws Exception;

}
