/*
 * Keeps storage objects and their relations as json rows in two tables of the configuration
 * database, and queries them with Postgres json operators on the data column. Each public database
 * operation wraps a Work callback in run, which executes it through a fresh Txn and logs and
 * rethrows any failure as an ObjectRepositoryException. Txn supplies the shared statement helpers:
 * binding parameters, reading a first column, decoding objects or relations, upserting, marking
 * rows deleted and attaching active children recursively. Replicated json records are routed to a
 * table by tableOf. Expiry is computed from the lastModifiedTimeInMs and timeToLiveInMs fields.
 */
package com.pelvemex.repository.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.exception.ObjectRepositoryException;
import com.pelvemex.oms.FilterConstraint;
import com.pelvemex.oms.StorageObjectDataCollection;
import com.pelvemex.oms.StorageObjectFilterSpec;
import com.pelvemex.oms.StorageObjectQueryResult;
import com.pelvemex.persistence.tso.PersistenceStorageObject;
import com.pelvemex.repository.StorageObjectRepository;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Storage objects in the configuration database, table storage_object (id, data jsonb), with the
 * relations of table storage_object_relation read for the children of an object. Records in their
 * json form (from the key-value store or the peer controller) go to the table of their kind.
 */
public class DBStorageObjectRepository implements StorageObjectRepository {
    /**
     * Shared with the relation repository. run logs every failed operation here before rethrowing
     * it.
     */
    protected static final Logger logger = Logger.getLogger("oms.repository");

    protected static final String OBJECT_TABLE = "storage_object";
    protected static final String RELATION_TABLE = "storage_object_relation";
    private static final String ID_COLUMN = "id";
    private static final String JSON_COLUMN_NAME = "data";
    /**
     * Row cap of getAllStorageObjectContentsFromTime when its caller passes no maxRecords.
     */
    private static final Integer DEFAULT_MAX_RECORDS_TO_LOAD = 1000;

    /**
     * The ->> operator yields text, so the numeric fields below are cast to bigint and compare as
     * numbers rather than as strings.
     */
    private static final String STATE = "data ->> 'state'";
    private static final String TYPE = "data ->> 'type'";
    private static final String MODIFIED = "cast(data ->> 'lastModifiedTimeInMs' as bigint)";
    private static final String TTL = "cast(data ->> 'timeToLiveInMs' as bigint)";
    // an object expires once its time to live (when not negative) has passed since its last change
    private static final String EXPIRED_BEFORE = "(" + TTL + " >= 0 and " + MODIFIED + " + " + TTL + " <= ";

    /**
     * Gson instances are thread-safe, so this one serves every call in both repositories.
     */
    protected static final Gson gson = new Gson();

    /**
     * Created lazily by getInstance; the relation repository keeps a separate instance.
     */
    private static DBStorageObjectRepository instance = null;

    protected DBStorageObjectRepository() {
    }

    public static synchronized DBStorageObjectRepository getInstance() {
        if (instance == null) {
            instance = new DBStorageObjectRepository();
        }
        return instance;
    }

    /**
     * The query of the report of the objects in a state, e.g. all active objects that have not
     * expired. It is run as it is, so the values are part of it.
     */
    public static String getStorageObjectByStateQuery(State state, Integer limit, Integer offset,
            boolean includeExpired) {
        // state.name() is an enum constant name, so it is the only value quoted into the text.
        String sql = "select data from " + OBJECT_TABLE + " where " + STATE + " = '" + state.name() + "'";
        if (!includeExpired) {
            // EXPIRED_BEFORE leaves a parenthesis open, which is closed here after the current
            // time. For example, with a TTL of 5000 and a modified time of 1000, the object counts
            // as expired from 6000 on.
            sql += " and not " + EXPIRED_BEFORE + System.currentTimeMillis() + ")";
        }
        return sql + page(limit, offset);
    }

    public static String getExpiredStorageObjectsQuery(Integer limit, Integer offset) {
        // Same expiry test as the state report, but it keeps only ACTIVE objects that have
        // expired.
        return "select data from " + OBJECT_TABLE + " where " + STATE + " = '" + State.ACTIVE.name() + "' and "
                + EXPIRED_BEFORE + System.currentTimeMillis() + ")" + page(limit, offset);
    }

    private static String page(Integer limit, Integer offset) {
        // Ordering by id keeps pages stable. A limit of 10 with an offset of 20 gives " order by
        // id limit 10 offset 20"; a null value drops its clause.
        return " order by id" + (limit == null ? "" : " limit " + limit.intValue())
                + (offset == null ? "" : " offset " + offset.intValue());
    }

    @Override
    public void createStorageObject(final List<StorageObject> objects) throws ObjectRepositoryException {
        run("create storage objects", new Work<Void>() {
            @Override
            public Void run(Txn<Void> txn) throws SQLException {
                // All inserts run in one callback and so share one transaction. toJson writes the
                // PersistenceStorageObject form that toObject reads back.
                for (StorageObject obj : objects) {
                    txn.update("insert into " + OBJECT_TABLE + " (id, data) values (?, cast(? as jsonb))", obj.getId(),
                            toJson(obj));
                }
                return null;
            }
        });
    }

    @Override
    public void updateStorageObject(final List<StorageObject> objects) throws ObjectRepositoryException {
        run("update storage objects", new Work<Void>() {
            @Override
            public Void run(Txn<Void> txn) throws SQLException {
                for (StorageObject obj : objects) {
                    // newerOnly is false, so the stored row is replaced whatever its timestamp.
                    txn.save(OBJECT_TABLE, obj.getId(), toJson(obj), false);
                }
                return null;
            }
        });
    }

    @Override
    public void updateStorageObject(StorageObject object) throws ObjectRepositoryException {
        // Wraps the single object in a one-element list.
        updateStorageObject(Lists.newArrayList(object));
    }

    @Override
    public void insertJsonStorageObjects(List<String> ids, List<String> jsonStrings) throws ObjectRepositoryException {
        // Both json store methods pass newerOnly false, so an incoming record always replaces a
        // stored one of the same id.
        saveJson(ids, jsonStrings, false);
    }

    @Override
    public void updateJsonStorageObjects(List<String> ids, List<String> jsonStrings) throws ObjectRepositoryException {
        saveJson(ids, jsonStrings, false);
    }

    private void saveJson(final List<String> ids, final List<String> jsonStrings, final boolean newerOnly)
            throws ObjectRepositoryException {
        // Checked before run, so lists of different lengths write nothing.
        if (ids.size() != jsonStrings.size()) {
            throw new ObjectRepositoryException("Got " + ids.size() + " ids for " + jsonStrings.size() + " records");
        }
        run("store storage object records", new Work<Void>() {
            @Override
            public Void run(Txn<Void> txn) throws SQLException {
                for (int i = 0; i < ids.size(); i++) {
                    // The table is chosen per record, so one call may mix objects and relations.
                    txn.save(tableOf(jsonStrings.get(i)), ids.get(i), jsonStrings.get(i), newerOnly);
                }
                return null;
            }
        });
    }

    /**
     * Stores the records that the peer controller sent (maps of id and data), keeping a stored
     * record that is newer.
     */
    public void persistAllStorageObjectContents(List<Map<String, String>> records) throws ObjectRepositoryException {
        // A null or empty list opens no transaction.
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        List<String> ids = Lists.newArrayList();
        List<String> jsonStrings = Lists.newArrayList();
        for (Map<String, String> record : records) {
            // Every record is checked before saveJson runs, so one record without data stops the
            // whole batch before any write.
            if (StringUtils.isEmpty(record.get(JSON_COLUMN_NAME))) {
                throw new ObjectRepositoryException("No storage object data found for id " + record.get(ID_COLUMN));
            }
            ids.add(record.get(ID_COLUMN));
            jsonStrings.add(record.get(JSON_COLUMN_NAME));
        }
        // newerOnly true keeps a stored record unless the incoming one is strictly newer. A stored
        // 200 survives an incoming 150 or 200, and is replaced by 250.
        saveJson(ids, jsonStrings, true);
    }

    /**
     * The records (objects and relations, as maps of id and data) changed at or after
     * lastModifiedTime, oldest first, at most maxRecords (null: 1000) of them.
     */
    public List<Map<String, String>> getAllStorageObjectContentsFromTime(final long lastModifiedTime,
            Integer maxRecords) throws ObjectRepositoryException {
        // A null maxRecords means 1000 rows.
        final int limit = maxRecords == null ? DEFAULT_MAX_RECORDS_TO_LOAD : maxRecords;
        return run("read storage object records", new Work<List<Map<String, String>>>() {
            @Override
            public List<Map<String, String>> run(Txn<List<Map<String, String>>> txn) throws SQLException {
                // union all merges both tables. The >= bound returns records at exactly
                // lastModifiedTime again. Ordering by time and then id makes the limit cut the
                // same rows on each call.
                ResultSet rs = txn.statement("select id, data from (select id, data from " + OBJECT_TABLE
                        + " union all select id, data from " + RELATION_TABLE + ") records where " + MODIFIED
                        + " >= ? order by " + MODIFIED + ", id limit ?", lastModifiedTime, limit).executeQuery();
                List<Map<String, String>> rows = Lists.newArrayList();
                while (rs.next()) {
                    // Each row is a new map with the id and data keys that
                    // persistAllStorageObjectContents reads.
                    Map<String, String> row = Maps.newHashMap();
                    row.put(ID_COLUMN, rs.getString(ID_COLUMN));
                    row.put(JSON_COLUMN_NAME, rs.getString(JSON_COLUMN_NAME));
                    rows.add(row);
                }
                return rows;
            }
        });
    }

    @Override
    public StorageObject getStorageObjectById(final String id) throws ObjectRepositoryException {
        return run("look up storage object " + id, new Work<StorageObject>() {
            @Override
            public StorageObject run(Txn<StorageObject> txn) throws SQLException {
                List<StorageObject> found = txn.objects("select data from " + OBJECT_TABLE + " where id = ?", id);
                // Only the first match is used; with no row the result is null. withChildren fills
                // that object's children in the same transaction.
                return found.isEmpty() ? null : txn.withChildren(found.get(0));
            }
        });
    }

    @Override
    public StorageObjectQueryResult getStorageObject(StorageObjectFilterSpec filterSpec)
            throws ObjectRepositoryException {
        return query(filterSpec, false);
    }

    @Override
    public StorageObjectQueryResult getStorageObjectWithChildren(StorageObjectFilterSpec filterSpec)
            throws ObjectRepositoryException {
        return query(filterSpec, true);
    }

    private StorageObjectQueryResult query(StorageObjectFilterSpec filterSpec, final boolean withChildren)
            throws ObjectRepositoryException {
        // where adds values to params in placeholder order. It runs before the callback, which
        // then binds the finished list.
        final List<Object> params = Lists.newArrayList();
        final String where = where(filterSpec, params);
        return run("look up storage objects by " + filterSpec, new Work<StorageObjectQueryResult>() {
            @Override
            public StorageObjectQueryResult run(Txn<StorageObjectQueryResult> txn) throws SQLException {
                List<StorageObject> found = txn.objects("select data from " + OBJECT_TABLE + where + " order by id",
                        params.toArray());
                // Children cost extra queries per object, all in the same transaction.
                if (withChildren) {
                    for (StorageObject obj : found) {
                        txn.withChildren(obj);
                    }
                }
                // Nothing is paged here, so both counts are the number found. The LinkedHashSet
                // keeps the id order.
                return new StorageObjectQueryResult(Sets.newLinkedHashSet(found), found.size(), found.size());
            }
        });
    }

    @Override
    public List<String> getStorageObjectIds(StorageObjectFilterSpec filterSpec) throws ObjectRepositoryException {
        final List<Object> params = Lists.newArrayList();
        final String where = where(filterSpec, params);
        return run("look up storage object ids by " + filterSpec, new Work<List<String>>() {
            @Override
            public List<String> run(Txn<List<String>> txn) throws SQLException {
                // Same where clause as query, but only the id column is read.
                return txn.column("select id from " + OBJECT_TABLE + where + " order by id", params.toArray());
            }
        });
    }

    /**
     * The where clause of the constraints of a filter, with their values added to params. A
     * property is a path into the object's json, e.g. "metadataProperties.type".
     */
    private static String where(StorageObjectFilterSpec filterSpec, List<Object> params) {
        // A null spec or no constraints gives an empty clause, so every object matches.
        if (filterSpec == null || CollectionUtils.isEmpty(filterSpec.getConstraints())) {
            return "";
        }
        List<String> conditions = Lists.newArrayList();
        for (FilterConstraint c : filterSpec.getConstraints()) {
            // The path parameter is added before the value, matching the placeholder order. For
            // example, "metadataProperties.type" becomes "{metadataProperties,type}", cast to
            // text[]. #>> yields null when the path is absent.
            String property = "data #>> cast(? as text[])";
            params.add("{" + c.getPropertyname().replace('.', ',') + "}");
            Object value = c.getPropertyValue();
            switch (c.getComparisonOp()) {
            case EQUALS:
                conditions.add(property + " = ?");
                params.add(String.valueOf(value));
                break;
            case NOT_EQUALS:
                // "is distinct from" makes an object that lacks the property count as not equal,
                // rather than dropping it as = with null would.
                conditions.add(property + " is distinct from ?");
                params.add(String.valueOf(value));
                break;
            case CONTAINS:
                // strpos finds a substring; a missing property yields null, so that object is not
                // matched.
                conditions.add("strpos(" + property + ", ?) > 0");
                params.add(String.valueOf(value));
                break;
            case NOT_CONTAINS:
                // coalesce makes a missing property count as not containing the value.
                conditions.add("coalesce(strpos(" + property + ", ?), 0) = 0");
                params.add(String.valueOf(value));
                break;
            case IN:
            case NOT_IN: {
                Collection<?> values = (Collection<?>) value;
                boolean in = c.getComparisonOp() == FilterConstraint.ComparisonOperator.IN;
                if (CollectionUtils.isEmpty(values)) {
                    // nothing is in an empty list
                    params.remove(params.size() - 1);
                    conditions.add(in ? "false" : "true");
                } else {
                    StringBuilder list = new StringBuilder();
                    for (Object v : values) {
                        list.append(list.length() == 0 ? "?" : ", ?");
                        params.add(String.valueOf(v));
                    }
                    // The coalesce default !in makes a missing property count as outside the list:
                    // IN drops it and NOT_IN keeps it. Values [a, b] give " in (?, ?)".
                    conditions.add("coalesce(" + property + (in ? " in (" : " not in (") + list + "), " + !in + ")");
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported comparison operator " + c.getComparisonOp());
            }
        }
        // All constraints must hold.
        return " where " + StringUtils.join(conditions, " and ");
    }

    @Override
    public StorageObjectQueryResult getExpiredStorageObjects(final Integer limit, final Integer offset)
            throws ObjectRepositoryException {
        // now is read once, so the count and the page use the same cutoff.
        final long now = System.currentTimeMillis();
        return run("look up expired storage objects", new Work<StorageObjectQueryResult>() {
            @Override
            public StorageObjectQueryResult run(Txn<StorageObjectQueryResult> txn) throws SQLException {
                String where = " where " + STATE + " = ? and " + EXPIRED_BEFORE + "?)";
                // The count ignores limit and offset, so total is every expired active object.
                // column returns text, hence the parse.
                int total = Integer.parseInt(
                        txn.column("select count(*) from " + OBJECT_TABLE + where, State.ACTIVE.name(), now).get(0));
                List<Object> params = Lists.<Object>newArrayList(State.ACTIVE.name(), now);
                String sql = "select data from " + OBJECT_TABLE + where + " order by id";
                if (limit != null) {
                    sql += " limit ?";
                    params.add(limit);
                }
                if (offset != null) {
                    sql += " offset ?";
                    params.add(offset);
                }
                List<StorageObject> found = txn.objects(sql, params.toArray());
                // The third argument is the limit when one is given, else the number actually
                // returned.
                return new StorageObjectQueryResult(Sets.newLinkedHashSet(found), total,
                        limit == null ? found.size() : limit);
            }
        });
    }

    @Override
    public Long getStorageObjectCountByState(final State state, final String type, final boolean includeExpired)
            throws ObjectRepositoryException {
        return run("count storage objects", new Work<Long>() {
            @Override
            public Long run(Txn<Long> txn) throws SQLException {
                List<Object> params = Lists.<Object>newArrayList(state.name());
                String sql = "select count(*) from " + OBJECT_TABLE + " where " + STATE + " = ?";
                // A null type counts objects of every type.
                if (type != null) {
                    sql += " and " + TYPE + " = ?";
                    params.add(type);
                }
                if (!includeExpired) {
                    // Negates the expiry test, with the current time bound as the parameter that
                    // closes it.
                    sql += " and not " + EXPIRED_BEFORE + "?)";
                    params.add(System.currentTimeMillis());
                }
                return Long.valueOf(txn.column(sql, params.toArray()).get(0));
            }
        });
    }

    @Override
    public void deleteStorageObject(List<String> ids) throws ObjectRepositoryException {
        // Marks the objects deleted; the rows are kept.
        deleteStorageObject(ids, false);
    }

    @Override
    public void deleteStorageObject(String id, boolean permanently) throws ObjectRepositoryException {
        deleteStorageObject(Lists.newArrayList(id), permanently);
    }

    @Override
    public void deleteStorageObject(final List<String> ids, final boolean permanently) throws ObjectRepositoryException {
        run("delete storage objects", new Work<Void>() {
            @Override
            public Void run(Txn<Void> txn) throws SQLException {
                for (String id : ids) {
                    // A permanent delete removes the row. Otherwise markDeleted rewrites the row's
                    // state and timestamp in place.
                    if (permanently) {
                        txn.update("delete from " + OBJECT_TABLE + " where id = ?", id);
                    } else {
                        txn.markDeleted(OBJECT_TABLE, id);
                    }
                }
                return null;
            }
        });
    }

    @Override
    public List<String> getPurgeableStorageObjectIdsBeforeModifiedTime(final long beforeTime)
            throws ObjectRepositoryException {
        return run("look up deleted storage objects", new Work<List<String>>() {
            @Override
            public List<String> run(Txn<List<String>> txn) throws SQLException {
                // Compared against lastModifiedTimeInMs, which markDeleted sets to the deletion
                // time.
                return txn.column("select id from " + OBJECT_TABLE + " where " + STATE + " = ? and " + MODIFIED
                        + " < ? order by id", State.DELETED.name(), beforeTime);
            }
        });
    }

    @Override
    public int purgeStorageObjectsBeforeModifiedTime(final long beforeTime) throws ObjectRepositoryException {
        return run("purge deleted storage objects", new Work<Integer>() {
            @Override
            public Integer run(Txn<Integer> txn) throws SQLException {
                // Same condition as the id lookup above; returns the number of rows removed.
                return txn.update("delete from " + OBJECT_TABLE + " where " + STATE + " = ? and " + MODIFIED + " < ?",
                        State.DELETED.name(), beforeTime);
            }
        });
    }

    @Override
    public StorageObjectDataCollection getPersistableStorageObjectData(Set<StorageObject> objects) {
        // A null or empty set gives null, not an empty collection.
        if (CollectionUtils.isEmpty(objects)) {
            return null;
        }
        List<String> ids = Lists.newArrayList();
        List<String> jsonStrings = Lists.newArrayList();
        List<Long> timestamps = Lists.newArrayList();
        // The lists follow the set's iteration order and stay index-aligned.
        for (StorageObject obj : objects) {
            ids.add(obj.getId());
            jsonStrings.add(toJson(obj));
            timestamps.add(obj.getLastModifiedTimeInMs());
        }
        return new StorageObjectDataCollection(ids, jsonStrings, timestamps);
    }

    @Override
    public Map<String, Long> getLastModifiedTimestamps(final List<String> ids) throws ObjectRepositoryException {
        return run("read storage object timestamps", new Work<Map<String, Long>>() {
            @Override
            public Map<String, Long> run(Txn<Map<String, Long>> txn) throws SQLException {
                Map<String, Long> timestamps = Maps.newHashMap();
                // The object table is read first, so an id found in both tables takes the
                // relation's timestamp. Ids found in neither are left out. This runs one query per
                // id per table.
                for (String table : new String[] {OBJECT_TABLE, RELATION_TABLE}) {
                    for (String id : ids) {
                        List<String> modified = txn.column("select " + MODIFIED + " from " + table + " where id = ?", id);
                        if (!modified.isEmpty()) {
                            timestamps.put(id, Long.valueOf(modified.get(0)));
                        }
                    }
                }
                return timestamps;
            }
        });
    }

    protected static String toJson(StorageObject obj) {
        // PersistenceStorageObject is the stored json form; toObject reverses it.
        return gson.toJson(new PersistenceStorageObject(obj));
    }

    protected static StorageObject toObject(String json) {
        return gson.fromJson(json, PersistenceStorageObject.class).toStorageObject();
    }

    /**
     * A relation record names its source object; any other record is a storage object.
     */
    private static String tableOf(String json) {
        // Unparsable json throws inside the Work callback, and run reports it as an
        // ObjectRepositoryException.
        return new JsonParser().parse(json).getAsJsonObject().has("sourceObjId") ? RELATION_TABLE : OBJECT_TABLE;
    }

    protected <T> T run(String what, Work<T> work) throws ObjectRepositoryException {
        try {
            // Each call builds its own Txn, so each Work runs in a separate transaction.
            return new Txn<T>(work).execute();
        } catch (Exception e) {
            logger.error("Could not " + what, e);
            throw new ObjectRepositoryException("Could not " + what + ": " + e.getMessage(), e);
        }
    }

    /**
     * Receives the Txn so the callback can use its statement helpers.
     */
    protected interface Work<T> {
        T run(Txn<T> txn) throws SQLException;
    }

    /**
     * One transaction on the configuration database, with the statements the repositories use.
     */
    protected static final class Txn<T> extends DatabaseTransaction<T> {
        private final Work<T> work;

        Txn(Work<T> work) {
            this.work = work;
        }

        @Override
        public DatabaseOperation.DatabaseId whichDatabase() {
            return DatabaseOperation.DatabaseId.ConfigurationDatabase;
        }

        @Override
        protected T executeImpl() throws SQLException {
            // The superclass calls this; it hands the transaction itself to the Work.
            return work.run(this);
        }

        PreparedStatement statement(String sql, Object... params) throws SQLException {
            PreparedStatement st = prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                // Binds 1-based in array order, so callers must list values in placeholder order.
                st.setObject(i + 1, params[i]);
            }
            return st;
        }

        int update(String sql, Object... params) throws SQLException {
            // Returns the number of rows affected.
            return statement(sql, params).executeUpdate();
        }

        /**
         * The first column of the rows of a query, as strings.
         */
        List<String> column(String sql, Object... params) throws SQLException {
            ResultSet rs = statement(sql, params).executeQuery();
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                // Numbers such as counts come back as text and are parsed by the callers.
                values.add(rs.getString(1));
            }
            return values;
        }

        List<StorageObject> objects(String sql, Object... params) throws SQLException {
            List<StorageObject> objects = Lists.newArrayList();
            for (String json : column(sql, params)) {
                objects.add(toObject(json));
            }
            return objects;
        }

        List<StorageObjectRelation> relations(String sql, Object... params) throws SQLException {
            List<StorageObjectRelation> relations = Lists.newArrayList();
            for (String json : column(sql, params)) {
                // Relations are decoded straight from Gson, unlike objects, which go through
                // PersistenceStorageObject.
                relations.add(gson.fromJson(json, StorageObjectRelation.class));
            }
            return relations;
        }

        /**
         * Adds the object's active children, with theirs, through its active relations.
         */
        StorageObject withChildren(StorageObject obj) throws SQLException {
            // Follows only ACTIVE relations from this object, in id order.
            for (StorageObjectRelation relation : relations("select data from " + RELATION_TABLE
                    + " where data ->> 'sourceObjId' = ? and " + STATE + " = ? order by id", obj.getId(),
                    State.ACTIVE.name())) {
                // The destination must also be ACTIVE; otherwise the relation is skipped.
                List<StorageObject> child = objects("select data from " + OBJECT_TABLE + " where id = ? and " + STATE
                        + " = ?", relation.getDestinationObjId(), State.ACTIVE.name());
                if (!child.isEmpty()) {
                    // Depth-first: the child gets its own children before it is added to this
                    // object.
                    obj.addChild(withChildren(child.get(0)), relation);
                }
            }
            return obj;
        }

        /**
         * Inserts a record or replaces the stored one (only an older one when newerOnly is set).
         */
        void save(String table, String id, String json, boolean newerOnly) throws SQLException {
            // Upsert on the id key. Without newerOnly the stored row is always replaced. With it,
            // the row is replaced only when its stored timestamp is strictly lower, so equal
            // timestamps keep the stored row.
            update("insert into " + table + " (id, data) values (?, cast(? as jsonb)) on conflict (id) do update set"
                    + " data = excluded.data" + (newerOnly ? " where cast(" + table
                    + ".data ->> 'lastModifiedTimeInMs' as bigint) < cast(excluded.data ->> 'lastModifiedTimeInMs' as bigint)"
                    : ""), id, json);
        }

        void markDeleted(String table, String id) throws SQLException {
            // The inner jsonb_set sets the state and the outer one stamps the current time; other
            // fields are kept. An unknown id updates no row.
            update("update " + table + " set data = jsonb_set(jsonb_set(data, '{state}', to_jsonb(cast(? as text))),"
                    + " '{lastModifiedTimeInMs}', to_jsonb(cast(? as bigint))) where id = ?",
                    State.DELETED.name(), System.currentTimeMillis(), id);
        }
    }
}
