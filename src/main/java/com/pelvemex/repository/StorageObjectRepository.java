package com.pelvemex.repository;

import com.pelvemex.exception.ObjectRepositoryException;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.oms.StorageObjectFilterSpec;
import com.pelvemex.oms.StorageObjectQueryResult;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stored storage objects. Lookups return objects with their active children.
 */
public interface StorageObjectRepository {

    void createStorageObject(List<StorageObject> objects) throws ObjectRepositoryException;

    void updateStorageObject(List<StorageObject> objects) throws ObjectRepositoryException;

    void updateStorageObject(StorageObject object) throws ObjectRepositoryException;

    /**
     * Stores records given in their json form (objects or relations), as the key-value store holds them.
     */
    void insertJsonStorageObjects(List<String> ids, List<String> jsonStrings) throws ObjectRepositoryException;

    void updateJsonStorageObjects(List<String> ids, List<String> jsonStrings) throws ObjectRepositoryException;

    StorageObject getStorageObjectById(String id) throws ObjectRepositoryException;

    StorageObjectQueryResult getStorageObject(StorageObjectFilterSpec filterSpec) throws ObjectRepositoryException;

    StorageObjectQueryResult getStorageObjectWithChildren(StorageObjectFilterSpec filterSpec)
            throws ObjectRepositoryException;

    List<String> getStorageObjectIds(StorageObjectFilterSpec filterSpec) throws ObjectRepositoryException;

    /**
     * Active objects whose time to live has run out, a page of limit records from offset (null: all).
     */
    StorageObjectQueryResult getExpiredStorageObjects(Integer limit, Integer offset) throws ObjectRepositoryException;

    Long getStorageObjectCountByState(State state, String type, boolean includeExpired) throws ObjectRepositoryException;

    /**
     * Marks the objects DELETED.
     */
    void deleteStorageObject(List<String> ids) throws ObjectRepositoryException;

    void deleteStorageObject(String id, boolean permanently) throws ObjectRepositoryException;

    void deleteStorageObject(List<String> ids, boolean permanently) throws ObjectRepositoryException;

    List<String> getPurgeableStorageObjectIdsBeforeModifiedTime(long beforeTime) throws ObjectRepositoryException;

    int purgeStorageObjectsBeforeModifiedTime(long beforeTime) throws ObjectRepositoryException;

    /**
     * The json form of the objects, or null for none.
     */
    StorageObjectDataCollection getPersistableStorageObjectData(Set<StorageObject> objects)
            throws ObjectRepositoryException;

    /**
     * The last modified time of each stored record among ids (objects and relations).
     */
    Map<String, Long> getLastModifiedTimestamps(List<String> ids) throws ObjectRepositoryException;
}
