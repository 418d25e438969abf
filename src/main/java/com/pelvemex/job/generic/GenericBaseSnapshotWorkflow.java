package com.pelvemex.job.generic;

import com.pelvemex.job.rhev.RhevBaseSnapshotWorkflow;

/**
 * GenericBaseSnapshotWorkflow inherits property from RhevBaseSnapshotWorkflow
 * which reveals they have common methods
 */
public abstract class GenericBaseSnapshotWorkflow extends RhevBaseSnapshotWorkflow {
    /**
     * This class adds no state or methods; all of its behaviour comes from
     * RhevBaseSnapshotWorkflow.
     */
    private static final long serialVersionUID = 1L;

}
