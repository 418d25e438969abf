package com.pelvemex.stubs.engine;

import com.pelvemex.ipc.generated.VolumeCreateRequest;

import java.util.TreeMap;

/**
 * Stand-in for the storage engine's Iscsi service: the volumes that the Docker volume backend
 * creates, by name, each with its id, size and path on the VMstore. No target serves them. As the
 * service does, a failed call answers a negative id.
 */
class IscsiVolumes {
    final TreeMap<String, VolumeCreateRequest> volumes = new TreeMap<>();
    final TreeMap<String, Long> ids = new TreeMap<>();
    long nextId = 1;

    public synchronized long createVolume(VolumeCreateRequest volCreateReq) {
        String name = volCreateReq.volumeName;
        if (name == null || name.isEmpty() || volCreateReq.volumeSizeInBytes <= 0 || volumes.containsKey(name)) {
            return -1;
        }
        volumes.put(name, new VolumeCreateRequest(volCreateReq));
        ids.put(name, nextId);
        return nextId++;
    }

    public synchronized long getVolumeId(String volName) {
        return ids.getOrDefault(volName, -1L);
    }

    public synchronized long deleteVolume(String volName) {
        volumes.remove(volName);
        Long id = ids.remove(volName);
        return id == null ? -1 : id;
    }
}
