/*
 * Declares two creation calls that each take a spec object, return a String, and report failure
 * only through PelvemexException.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.cinder.CinderCloneSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.cinder.CinderSnapshotSpec;

/**
 * Snapshot and clone requests use separate spec types, so each is built with its own spec class.
 */
public interface CinderBroker {

    /**
     * Creates a cinder snapshot.
     */
    public String createCinderSnapshot(CinderSnapshotSpec cinderSnapshotSpec) throws PelvemexException;

    /**
     * Creates a cinder clone.
     */
    public String createCinderClone(CinderCloneSpec cinderCloneSpec) throws PelvemexException;
}
