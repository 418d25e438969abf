/*
 * Starts the local storage engine once, then in one test creates two volumes, checks their ids
 * differ and map back by name, and checks that a repeated name is refused. It then deletes both,
 * expecting the first to be gone while the second keeps its id.
 */
package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.docker.DockerVolume;
import com.pelvemex.ipc.client.LocalEngine;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Docker volumes as the volume plugin's REST calls handle them: DockerBrokerImpl and the storage
 * engine's Iscsi service, which answers a negative id for a volume it cannot create or find.
 */
public class DockerBrokerImplTest {

    @BeforeClass
    public static void startEngine() throws Exception {
        LocalEngine.start();
    }

    /**
     * Every test volume is 1L << 30 bytes, one GiB; only the name varies.
     */
    private static DockerVolume volume(String name) {
        DockerVolume v = new DockerVolume();
        v.setVolumeName(name);
        v.setVolumeSizeInBytes(1L << 30);
        return v;
    }

    @Test
    public void volumesAreCreatedLookedUpAndDeleted() throws Exception {
        DockerBrokerImpl broker = new DockerBrokerImpl();
        long first = broker.createDockerVolume(volume("vol-a")).getVolumeID();
        long second = broker.createDockerVolume(volume("vol-b")).getVolumeID();
        assertNotEquals(first, second);
        assertEquals(first, broker.getDockerVolumeId("vol-a").getVolumeID());
        try {
            // A second create with a taken name throws PelvemexException instead of returning
            // another id.
            broker.createDockerVolume(volume("vol-a"));
            fail("a volume was created twice");
        } catch (PelvemexException e) {
            // the name is taken
        }

        broker.deleteDockerVolume("vol-a");
        try {
            // After deletion the name lookup throws ResourceNotFoundException.
            broker.getDockerVolumeId("vol-a");
            fail("a deleted volume was found");
        } catch (ResourceNotFoundException e) {
            // deleted
        }
        // Deleting vol-a leaves vol-b with the same id it got at creation.
        assertEquals(second, broker.getDockerVolumeId("vol-b").getVolumeID());
        broker.deleteDockerVolume("vol-b");
    }
}
