package com.pelvemex.repository;

import com.pelvemex.exception.ObjectRepositoryException;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.tso.StorageObjectRelation;

import java.util.Collection;
import java.util.List;

/**
 * The stored relations between storage objects.
 */
public interface StorageObjRelationRepository {

    void createRelation(List<StorageObjectRelation> relations) throws ObjectRepositoryException;

    void updateRelation(List<StorageObjectRelation> relations) throws ObjectRepositoryException;

    /**
     * The relations, in any state, whose destination is the given object.
     */
    Collection<StorageObjectRelation> getParentRelations(String destinationObjId) throws ObjectRepositoryException;

    /**
     * The relations, in any state, whose source is the given object.
     */
    Collection<StorageObjectRelation> getChildRelations(String sourceObjId) throws ObjectRepositoryException;

    Collection<StorageObjectRelation> getDeletedRelations() throws ObjectRepositoryException;

    /**
     * Marks the relations DELETED, or removes them when permanently is set.
     */
    void deleteRelation(List<StorageObjectRelation> relations, boolean permanently) throws ObjectRepositoryException;

    StorageObjectDataCollection getStorageObjRelationDataForCreation(Collection<StorageObjectRelation> relations)
            throws ObjectRepositoryException;

    /**
     * The json form of the relations as DELETED, or null for none.
     */
    StorageObjectDataCollection getStorageObjRelationDataForDeletion(Collection<StorageObjectRelation> relations)
            throws ObjectRepositoryException;
}
