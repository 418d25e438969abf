/*
 * Checks two things about a cloud replication destination: its toString shows the repo id and
 * region but not the info's access and secret key values, and toJson followed by fromJson gives
 * back an equal destination for both an AWS and an S3 info type.
 */
package com.pelvemex.repl.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The text of a cloud replication destination, as it is logged.
 */
public class CloudReplLinkDestinationTest {

    @Test
    public void toStringLeavesOutTheInfosKeys() {
        CloudReplLinkDestination destination = new CloudReplLinkDestination();
        destination.setRepoId("repo-1");
        destination.setDestinationInfo(new AwsReplLinkInfo("ACCESS-1", "SECRET-1", "eu-west-1"));
        String text = destination.toString();
        assertTrue(text, text.contains("repo-1") && text.contains("eu-west-1"));
        assertFalse(text, text.contains("ACCESS-1") || text.contains("SECRET-1"));
    }

    @Test
    public void aDestinationIsReadBackFromItsJson() {
        CloudReplLinkDestination destination = new CloudReplLinkDestination();
        destination.setRepoId("repo-1");
        destination.setDestinationInfo(new AwsReplLinkInfo("ACCESS-1", "SECRET-1", "eu-west-1"));
        assertEquals(destination, destination.fromJson(destination.toJson()));
        // The second round trip swaps in an S3 info with data and admin endpoints and a storage
        // type, so the kind of info must survive too.
        destination.setDestinationInfo(new S3ReplLinkInfo("ACCESS-1", "SECRET-1", "https://data", "https://admin",
                CloudReplLinkDestinationInfo.ReplLinkCloudStorageType.CLEVERSAFE));
        assertEquals(destination, destination.fromJson(destination.toJson()));
    }
}
