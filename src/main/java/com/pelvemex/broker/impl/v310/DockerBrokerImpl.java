/*
 * Exposes Docker volume create, delete and id lookup on top of the iSCSI service from
 * IscsiServiceFactory. Each method checks its input first and calls the service. A negative volume
 * id from the service is treated as failure. ResourceNotFoundException and ValidationException
 * reach the caller as they are. Other failures are rethrown as PelvemexException, wrapping them
 * once if they are not already of that type.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.v310.broker.DockerBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType;
import com.pelvemex.api.rest.v310.dto.domain.beans.docker.DockerVolume;
import com.pelvemex.ipc.client.IscsiServiceFactory;
import com.pelvemex.ipc.generated.VolumeCreateRequest;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.PelvemexDebugLogger;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Implementation class for restFULLy exposed APIs for Docker
 * </p>
 * 
 * <p>
 * 
 * <pre>
 * It performs the following:
 * <ol>
 * <li> Logs the API calls and input params
 * <li> Has the implementation of the APIs
 * <li> Throws exception if any
 * </ol>
 * 
 * </pre>
 * 
 * </p>
 */
public class DockerBrokerImpl implements DockerBroker {
	
	/**
	 * Common text passed to LogThrottler.logDebug by the create and delete operations.
	 */
	public static final String DOCKER_LOG_MESSAGE = "Docker volume: ";
	protected static final PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("api");

	@Override
	public DockerVolume createDockerVolume(DockerVolume volSpec) throws PelvemexException {
		try{
			validateVolumeParameters(volSpec);
			// The result is filled from the request before the service call and returned only when
			// the service reports a non-negative id.
			DockerVolume dockerVol = new DockerVolume();
			VolumeCreateRequest volumeReq = new VolumeCreateRequest();

			volumeReq.setVolumeName(volSpec.getVolumeName());
			volumeReq.setVolumeSizeInBytes(volSpec.getVolumeSizeInBytes());
			volumeReq.setVolumePathOnVmstore(volSpec.getVolumePathOnVmstore());

			LogThrottler.logDebug(logger, DOCKER_LOG_MESSAGE, 
					"Creat request for volume " +volSpec.getVolumeName());

			// Result Object
			dockerVol.setVolumeName(volSpec.getVolumeName());
			dockerVol.setVolumePathOnVmstore(volSpec.getVolumePathOnVmstore());
			dockerVol.setVolumeSizeInBytes(volSpec.getVolumeSizeInBytes()); 	

			long volumeId = IscsiServiceFactory.getIscsiService().createVolume(volumeReq);
			// Zero counts as a valid id; only negative values mean the vmstore failed.
			if (volumeId < 0){
				throw new PelvemexException("Volume creation failed on vmstore.");
			}else{
				dockerVol.setVolumeID(volumeId);
				return dockerVol;
			}

		}catch (Exception e) {
			// Known API exceptions, including the PelvemexException thrown just above, are
			// rethrown unchanged so they are not double-wrapped. Anything else is wrapped once.
			if(e instanceof ResourceNotFoundException){
				throw (ResourceNotFoundException)e;
			}else if(e instanceof ValidationException){
				throw (ValidationException)e;
			}else if(e instanceof PelvemexException){
				throw (PelvemexException)e;
			}
			throw new PelvemexException(e);
		}
	}

	@Override
	public void deleteDockerVolume(String volumeName) throws PelvemexException {
		// Checked outside the try, so the ValidationException reaches the caller directly.
		if(StringUtils.isBlank(volumeName)){
			throw new ValidationException(ValidationExceptionType.INVALID_DATA,
					"VolumeName is empty or null");
		}
		try{
			LogThrottler.logDebug(logger, DOCKER_LOG_MESSAGE, 
					"Delete request for volume " +volumeName);
			// The service reports an unknown volume with a negative id, which validateVolumeId
			// turns into ResourceNotFoundException.
			long volumeId = IscsiServiceFactory.getIscsiService().deleteVolume(volumeName);
			validateVolumeId(volumeId, volumeName);			
		}catch (Exception e) {
			if(e instanceof ResourceNotFoundException){
				throw (ResourceNotFoundException)e;
			}
			if(e instanceof ValidationException){
				throw (ValidationException)e;
			}
			throw new PelvemexException(e);
		}
	}

	@Override
	public DockerVolume getDockerVolumeId(String volumeName)
			throws PelvemexException {
		if(StringUtils.isBlank(volumeName)){
			throw new ValidationException(ValidationExceptionType.INVALID_DATA,
					"VolumeName is empty or null");
		}
		try{
			DockerVolume dockerVol = new DockerVolume();
			dockerVol.setVolumeName(volumeName);
			// A negative id from the lookup means no such volume, and the call fails with
			// not-found instead of returning it.
			dockerVol.setVolumeID(IscsiServiceFactory.getIscsiService().getVolumeId(volumeName));
			validateVolumeId(dockerVol.getVolumeID(), volumeName);
			return dockerVol;
		}catch (Exception e) {
			if(e instanceof ResourceNotFoundException){
				throw (ResourceNotFoundException)e;
			}
			if(e instanceof ValidationException){
				throw (ValidationException)e;
			}
			throw new PelvemexException(e);
		}
	}

	/**
	 * A null spec throws NullPointerException here; createDockerVolume wraps it in
	 * PelvemexException.
	 */
	public void validateVolumeParameters(DockerVolume volSpec) throws ValidationException{
		if(StringUtils.isBlank(volSpec.getVolumeName())){
			throw new ValidationException(ValidationExceptionType.INVALID_DATA,
					"VolumeName is empty or null.");
		}
		// Zero and negative sizes are both rejected, so the smallest accepted size is 1 byte.
		if (volSpec.getVolumeSizeInBytes() <= 0){
			throw new ValidationException(ValidationExceptionType.INVALID_DATA,
					"Volume size should be non-zero.");
		}
	}

	/**
	 * Negative ids mean not found; zero and above pass. The exception names the DockerVolume type
	 * and the volume name.
	 */
	public void validateVolumeId(long volumeId, String volumeName) throws ResourceNotFoundException{
		if (volumeId < 0){
			throw new ResourceNotFoundException(DockerVolume.class.getSimpleName(), volumeName);
		}
	}

}
