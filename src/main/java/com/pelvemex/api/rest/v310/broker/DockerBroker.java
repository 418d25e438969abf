/*
 * Declares the Docker volume operations. A volume is created from a DockerVolume, and looked up or
 * deleted by its name string.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.docker.DockerVolume;

public interface DockerBroker {
    DockerVolume createDockerVolume(DockerVolume dockerVolume) throws PelvemexException;
    void deleteDockerVolume(String dockerVolumeName) throws PelvemexException;
    DockerVolume getDockerVolumeId(String dockerVolumeName) throws PelvemexException;
}
