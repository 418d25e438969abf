/*
 * Stores relations between storage objects as json rows in the relation table, reusing the
 * transaction helper, the shared Gson and the run wrapper of the object repository it extends.
 * Each public database method hands a Work callback to run, which executes it in its own
 * transaction and reports any failure as an ObjectRepositoryException. The three lookups share one
 * query builder that filters on a single json field and orders by id. The two data methods build
 * the json form of relations for replication without touching the database, and they put back any
 * state they change.
 */
package com.pelvemex.repository.impl;

import com.google.common.collect.Lists;
import com.pelvemex.exception.ObjectRepositoryException;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.repository.StorageObjRelationRepository;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObjectRelation;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Relations between storage objects in the configuration database, table
 * storage_object_relation (id, data jsonb).
 */
public class DBStorageObjRelationRepository extends DBStorageObjectRepository implements StorageObjRelationRepository {

    /**
     * Ends in "where " so that each lookup only appends its condition on the json data.
     */
    private static final String SELECT = "select data from " + RELATION_TABLE + " where ";

    /**
     * Separate from the object repository's own instance field, so each class keeps its own single
     * instance.
     */
    private static DBStorageObjRelationRepository instance = null;

    protected DBStorageObjRelationRepository() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DBStorageObjRelationRepository getInstance() {
        if (instance == null) {
            instance = new DBStorageObjRelationRepository();
        }
        return instance;
    }

    @Override
    public void createRelation(final List<StorageObjectRelation> relations) throws ObjectRepositoryException {
        // Plain inserts. An id that is already stored makes its insert fail, and run reports that
        // as an ObjectRepositoryException; updateRelation is the upsert.
        run("create storage object relations", new Work<Void>() {
            @Override
            public Void run(Txn<Void> txn) throws SQLException {
                for (StorageObjectRelation relation : relations) {
                    txn.update("insert into " + RELATION_TABLE + " (id, data) values (?, cast(? as jsonb))",
                            relation.getId(), gson.toJson(relation));
                }
                return null;
            }
        });
    }

    @Override
    public void updateRelation(final List<StorageObjectRelation> relations) throws ObjectRepositoryException {
        run("update storage object relations", new Work<Void>() {
            @Override
            public Void run(Txn<Void> txn) throws SQLException {
                for (StorageObjectRelation relation : relations) {
                    // With newerOnly false, save replaces any stored row of the same id whatever
                    // its timestamp.
                    txn.save(RELATION_TABLE, relation.getId(), gson.toJson(relation), false);
                }
                return null;
            }
        });
    }

    @Override
    public Collection<StorageObjectRelation> getParentRelations(String destinationObjId)
            throws ObjectRepositoryException {
        // Compares the text value of destinationObjId in the stored json, so relations in every
        // state are returned.
        return relations("data ->> 'destinationObjId' = ?", destinationObjId);
    }

    @Override
    public Collection<StorageObjectRelation> getChildRelations(String sourceObjId) throws ObjectRepositoryException {
        return relations("data ->> 'sourceObjId' = ?", sourceObjId);
    }

    @Override
    public Collection<StorageObjectRelation> getDeletedRelations() throws ObjectRepositoryException {
        // States are compared by enum name, which is how the json holds them.
        return relations("data ->> 'state' = ?", State.DELETED.name());
    }

    private Collection<StorageObjectRelation> relations(final String condition, final String value)
            throws ObjectRepositoryException {
        return run("look up storage object relations", new Work<Collection<StorageObjectRelation>>() {
            @Override
            public Collection<StorageObjectRelation> run(Txn<Collection<StorageObjectRelation>> txn)
                    throws SQLException {
                // The caller's value is bound as the single parameter. Ordering by id gives a
                // stable result order.
                return txn.relations(SELECT + condition + " order by id", value);
            }
        });
    }

    @Override
    public void deleteRelation(final List<StorageObjectRelation> relations, final boolean permanently)
            throws ObjectRepositoryException {
        run("delete storage object relations", new Work<Void>() {
            @Override
            public Void run(Txn<Void> txn) throws SQLException {
                for (StorageObjectRelation relation : relations) {
                    // A permanent delete removes the row. Otherwise the caller's relation object
                    // itself is set to DELETED and its whole json is rewritten, keeping the
                    // relation's own lastModifiedTimeInMs.
                    if (permanently) {
                        txn.update("delete from " + RELATION_TABLE + " where id = ?", relation.getId());
                    } else {
                        relation.setState(State.DELETED);
                        txn.save(RELATION_TABLE, relation.getId(), gson.toJson(relation), false);
                    }
                }
                return null;
            }
        });
    }

    @Override
    public StorageObjectDataCollection getStorageObjRelationDataForCreation(Collection<StorageObjectRelation> relations) {
        // A null state serializes each relation in the state it already has.
        return data(relations, null);
    }

    @Override
    public StorageObjectDataCollection getStorageObjRelationDataForDeletion(Collection<StorageObjectRelation> relations) {
        return data(relations, State.DELETED);
    }

    /**
     * The json form of the relations, in the given state (null: as they are), or null for none.
     */
    private StorageObjectDataCollection data(Collection<StorageObjectRelation> relations, State state) {
        if (CollectionUtils.isEmpty(relations)) {
            return null;
        }
        List<String> ids = Lists.newArrayList();
        List<String> jsonStrings = Lists.newArrayList();
        List<Long> timestamps = Lists.newArrayList();
        for (StorageObjectRelation relation : relations) {
            // The current state is remembered so the relation is left as given once it has been
            // serialized.
            State current = relation.getState();
            if (state != null) {
                relation.setState(state);
            }
            ids.add(relation.getId());
            jsonStrings.add(gson.toJson(relation));
            // The timestamp is read from the relation object, not from the database.
            timestamps.add(relation.getLastModifiedTimeInMs());
            relation.setState(current);
        }
        // The three lists are index-aligned, one entry per relation in iteration order.
        return new StorageObjectDataCollection(ids, jsonStrings, timestamps);
    }
}
