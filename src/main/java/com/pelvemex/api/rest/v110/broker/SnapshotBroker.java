/*
 * Declares paged snapshot listing plus clone and snapshot creation; the creators throw plain
 * Exception, so callers must catch Exception broadly, and createSnapshots returns a List of
 * Strings.
 */
package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.snapshot.SnapshotSpec;

import java.util.List;

public interface SnapshotBroker {
    public Page getSnapshots(PageFilterSpec pageFilterSpec);

    public void createClone(VirtualMachineCloneSpec virtualMachineCloneSpec) throws Exception;

    public List<String> createSnapshots(List<SnapshotSpec> snapshotSpecs) throws Exception;

}
