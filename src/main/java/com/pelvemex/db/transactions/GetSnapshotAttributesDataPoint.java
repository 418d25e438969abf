/*
 * Builds and runs SELECT queries on the snapshots table and turns each returned row into a
 * SnapshotAttributesDataPoint. Each public entry method stores its input in a field, sets the mode
 * enum and calls the inherited execute(); executeImpl then dispatches on that mode. The filter
 * path builds its WHERE clause one condition at a time. An isWhereAdded flag makes the first
 * condition start with WHERE and later ones with AND, and string bind values are collected in the
 * same order as their placeholders. Fields stay set between calls on one instance, so a later
 * query still sees inputs such as includeDeleted left by an earlier one.
 */
package com.pelvemex.db.transactions;

import com.google.common.collect.Lists;
import com.pelvemex.collector.SnapshotInventoryHelper;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SnapshotAttributesDataPoint;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.platform.dataTransfer.GetSnapshotFilter;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.SnapshotKind;
import com.pelvemex.platform.model.SnapshotCloudBackupInfo;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.model.CloudReplLinkDestination;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Queries the snapshots table by a list of VM Pelvemex uuids, a list of VM instance uuids, a collection of snapshot
 * global ids or a snapshot filter, or looks up orphan cloud snapshots.
 */
public class GetSnapshotAttributesDataPoint extends DatabaseOperation<List<SnapshotAttributesDataPoint>> {

	private static final Logger logger = Logger.getLogger("transactions");

	/**
	 * Column list handed to appendSelect, so every query here returns all columns of the snapshots
	 * table.
	 */
	private static final String ALL_COLUMNS = " * ";

	private List<String> pelvemexUuids = null;
	private List<String> instanceUuids = null;
	private Collection<SnapshotGlobalIdWrapper> snapshotIds = null;
	private GetSnapshotFilter filter = null;
	/**
	 * Chooses which query executeImpl builds; it is null until one of the public entry methods has
	 * run.
	 */
	private GetSnasphotFunction getSnapshotFunction = null;

	private DatabaseId database;
	/**
	 * Read only by the global id query; false adds an is_deleted = false condition.
	 */
	private boolean includeDeleted = false;
	/**
	 * Repository ids to leave out of the orphan query; "local" is always added to them.
	 */
	private Collection<String> excludeRepositoryIds;

	/**
	 * One value for each public entry method; executeImpl switches on it.
	 */
	private enum GetSnasphotFunction {
		GET_BY_VM_PELVEMEX_UUID_LIST, //
		GET_BY_VM_INSTANCE_UUID_LIST, //
		GET_BY_SNAPSHOT_FILTER, //
		GET_BY_SNAPSHOT_GLOBAL_ID_WRAPPER_LIST, //
		GET_ORPHAN_CLOUD_SNAPSHOTS
	}

	/**
	 * Create a snapshot attributes query object.
	 * @param database the database to query
	 */
	public GetSnapshotAttributesDataPoint(DatabaseId database) {
		// Checked only when the JVM runs with assertions enabled; otherwise a null database is
		// stored as given.
		assert (database != null) : "database is null";
		this.database = database;
	}

	public List<SnapshotAttributesDataPoint> getSnapshotsByVmPelvemexUuidList(List<String> pelvemexUuids) throws PersistenceException {
		this.pelvemexUuids = pelvemexUuids;
		getSnapshotFunction = GetSnasphotFunction.GET_BY_VM_PELVEMEX_UUID_LIST;
		// Reaches executeImpl below with the mode just set.
		return execute();
	}

	public List<SnapshotAttributesDataPoint> getSnapshotsByVmInstanceUuidList(List<String> instanceUuids) throws PersistenceException {
		this.instanceUuids = instanceUuids;
		getSnapshotFunction = GetSnasphotFunction.GET_BY_VM_INSTANCE_UUID_LIST;
		return execute();
	}

	/**
	 * With includeDeleted true, rows marked deleted are returned as well.
	 */
	public List<SnapshotAttributesDataPoint> getSnapshotsBySnapshotGlobalIdWrapperList(Collection<SnapshotGlobalIdWrapper> snapshotIds, boolean includeDeleted)
			throws PersistenceException {
		this.snapshotIds = snapshotIds;
		this.includeDeleted = includeDeleted;
		getSnapshotFunction = GetSnasphotFunction.GET_BY_SNAPSHOT_GLOBAL_ID_WRAPPER_LIST;
		return execute();
	}

	public List<SnapshotAttributesDataPoint> getSnapshotsBySnapshotFilter(GetSnapshotFilter filter) throws PersistenceException {
		this.filter = filter;
		getSnapshotFunction = GetSnasphotFunction.GET_BY_SNAPSHOT_FILTER;
		return execute();
	}

	/**
	 * Returns snapshots whose repository_id is neither "local" nor any of the given ids. A null or
	 * empty set logs an error and returns an empty list without querying.
	 */
	public List<SnapshotAttributesDataPoint> getOrphanCloudSnapshotAttributes(Set<String> excludeRepoIds) throws PersistenceException {
		this.excludeRepositoryIds = excludeRepoIds;
		getSnapshotFunction = GetSnasphotFunction.GET_ORPHAN_CLOUD_SNAPSHOTS;
		return execute();
	}

	@Override
	protected DatabaseId whichDatabase() {
		return database;
	}

	@Override
	protected List<SnapshotAttributesDataPoint> executeImpl() throws SQLException, PersistenceException {
		switch (getSnapshotFunction) {
		case GET_BY_VM_PELVEMEX_UUID_LIST:
			return getSnapshotByVmPelvemexUuidList();
		case GET_BY_VM_INSTANCE_UUID_LIST:
			return getSnapshotByVmInstanceUuidList();
		case GET_BY_SNAPSHOT_FILTER:
			return getSnapshotBySnapshotFilterSpec();
		case GET_BY_SNAPSHOT_GLOBAL_ID_WRAPPER_LIST:
			return getSnapshotBySnapshotGlobalIdWrapperList();
		case GET_ORPHAN_CLOUD_SNAPSHOTS:
			return getOrphanCloudSnapshotAttributesDataPoints();
		default:
			logger.error("getSnapshotFunction is null, it should never reach here.");
			break;
		}
		// should never reach here.
		return null;
	}

	private List<SnapshotAttributesDataPoint> getSnapshotByVmPelvemexUuidList() throws SQLException, PersistenceException {
		// An empty list would produce "vm_id IN ()", so it is rejected before any SQL is built.
		if (CollectionUtils.isEmpty(pelvemexUuids)) {
			throw new PersistenceException("getSnapshotByVmPelvemexUuidList - pelvemexUuids is null or empty");
		}

		StringBuilder statement = new StringBuilder();
		DatabaseTransaction.appendSelect(statement, ALL_COLUMNS, "snapshots");

		// With three uuids this appends " WHERE vm_id IN (?, ?, ?)"; passing false makes it start
		// with WHERE.
		appendWhereAndInPlaceholders(statement, "vm_id", "IN", pelvemexUuids.size(), false);

		// append(false) writes the word false into the SQL text, giving "AND is_deleted = false"
		// with no bound parameter.
		statement.append(" AND ").append("is_deleted").append(" = ").append(false);

		String select = statement.toString();
		logger.trace("SQL QUERY from getSnapshotByVmPelvemexUuidList - " + select);

		PreparedStatement st = prepareStatement(select);
		// Binds the uuids to positions 1..n in list order, matching the placeholders appended
		// above.
		bindStrings(st, new ArrayList<String>(pelvemexUuids));
		ResultSet rs = st.executeQuery();

		return processingResult(rs);
	}

	private List<SnapshotAttributesDataPoint> getSnapshotByVmInstanceUuidList() throws SQLException, PersistenceException {
		if (CollectionUtils.isEmpty(instanceUuids)) {
			throw new PersistenceException("getSnapshotByVmInstanceUuidList - instanceUuids is null or empty");
		}

		StringBuilder statement = new StringBuilder();
		DatabaseTransaction.appendSelect(statement, ALL_COLUMNS, "snapshots");

		// Same shape as the Pelvemex uuid query, but it matches vcenter_instance_uuid instead of
		// vm_id.
		appendWhereAndInPlaceholders(statement, "vcenter_instance_uuid", "IN", instanceUuids.size(), false);

		statement.append(" AND ").append("is_deleted").append(" = ").append(false);

		String select = statement.toString();
		logger.trace("SQL QUERY from getSnapshotByVmInstanceUuidList - " + select);

		PreparedStatement st = prepareStatement(select);
		bindStrings(st, new ArrayList<String>(instanceUuids));
		ResultSet rs = st.executeQuery();

		return processingResult(rs);
	}

	private List<SnapshotAttributesDataPoint> getOrphanCloudSnapshotAttributesDataPoints() throws SQLException {
		// Unlike the uuid queries, an empty input here is logged and returns an empty list instead
		// of throwing.
		if (CollectionUtils.isEmpty(excludeRepositoryIds)) {
			logger.error("getnaphotAttrbutesDataPoint - The excludeRepositoryIds is not provided.");
			return new ArrayList<SnapshotAttributesDataPoint>();
		}
		// Exclude the "local" repository as well as the given repository IDs
		List<String> excludeRepoIdsList = Lists.newArrayList();
		// "local" is placed first. For {"r1","r2"} the clause is "WHERE repository_id NOT IN (?,
		// ?, ?)", bound to local, r1, r2.
		excludeRepoIdsList.add("local");
		excludeRepoIdsList.addAll(excludeRepositoryIds);

		StringBuilder statement = new StringBuilder();
		DatabaseTransaction.appendSelect(statement, ALL_COLUMNS, "snapshots");
		// No is_deleted condition is added, so deleted rows are included in the orphan result.
		appendWhereAndInPlaceholders(statement, "repository_id", "NOT IN", excludeRepoIdsList.size(), false);
		String select = statement.toString();

		PreparedStatement st = prepareStatement(select);
		bindStrings(st, excludeRepoIdsList);
		ResultSet rs = st.executeQuery();

		return processingResult(rs);
	}

	private List<SnapshotAttributesDataPoint> getSnapshotBySnapshotGlobalIdWrapperList() throws SQLException, PersistenceException {
		// Returns an empty list without querying, because there would be no tuples to put in the
		// WHERE clause.
		if (CollectionUtils.isEmpty(snapshotIds)) {
			return new ArrayList<SnapshotAttributesDataPoint>();
		}

		StringBuilder statement = new StringBuilder();
		DatabaseTransaction.appendSelect(statement, ALL_COLUMNS, "snapshots");

		// No values are bound after prepareStatement for this query, so these strings carry the
		// ids directly in the SQL text.
		List<String> snapshotGlobalIdTupes = SnapshotAttributesDataPoint.prepareSnapshotGlobalIdWrapperTupleStrings(//
				"creator_filesystem_uuid", //
				"creator_snapshot_id", //
				snapshotIds, //
				"uploader_filesystem_uuid", //
				"repository_id");
		DatabaseTransaction.appendWhereOrTuples(statement, snapshotGlobalIdTupes);

		if (!includeDeleted) {
			statement.append(" AND ").append("is_deleted").append(" = ").append(false);
		}

		String select = statement.toString();

		PreparedStatement st = prepareStatement(select);
		ResultSet rs = st.executeQuery();

		return processingResult(rs);
	}

	/**
	 * Resolves a location name to a replication link through the ReplManager singleton; a null
	 * result makes the filter query return an empty list.
	 */
	protected ReplLink getReplLinkForLocation(String location) {
		return ReplManager.getInstance().findReplLinkByName(location);
	}

	private List<SnapshotAttributesDataPoint> getSnapshotBySnapshotFilterSpec() throws SQLException, PersistenceException {

		// Returned whenever the filter names something that cannot match, such as an unknown
		// instance id, a malformed uuid or an unusable location.
		List<SnapshotAttributesDataPoint> emptyResult = new ArrayList<>();

		if (filter == null) {
			throw new PersistenceException("getSnapshotBySnapshotFilterSpec - SnapshotFilter is null");
		}

		StringBuilder statement = new StringBuilder();
		DatabaseTransaction.appendSelect(statement, ALL_COLUMNS, "snapshots");

		// isWhereAdded and params are threaded through every append helper below, and params must
		// end up in the same order as the ? placeholders.
		boolean isWhereAdded = false;
		List<String> params = new ArrayList<>();

		// Only the first list element is read. "both" adds no condition, and any word other than
		// yes, no or both throws UnsupportedOperationException.
		if (CollectionUtils.isNotEmpty(filter.getHasClone()) && StringUtils.isNotBlank(filter.getHasClone().get(0))) {
			Boolean bool = adaptToBoolean(filter.getHasClone().get(0));
			if (bool != null) {
				isWhereAdded = appendWhereAndBooleanInt(statement, "num_clone_references", bool, isWhereAdded);
			}
		}

		if (CollectionUtils.isNotEmpty(filter.getIncludeOrphan()) && StringUtils.isNotBlank(filter.getIncludeOrphan().get(0))) {
			Boolean bool = adaptToBoolean(filter.getIncludeOrphan().get(0));
			if (bool != null) {
				// yes selects snapshots whose vm_id is not among the live VMs, no selects those
				// whose vm_id is.
				List<String> liveVmUuids = getHypervisorMultiplexor().getAllLiveVirtualMachinePelvemexUuids();
				// With no live VMs the placeholder form would give "IN ()", so the value-based
				// helpers are used instead and nothing is added to params.
				if (CollectionUtils.isEmpty(liveVmUuids)) {
					if (bool) {
						isWhereAdded = appendWhereAndNotInStrings(statement, "vm_id", liveVmUuids, isWhereAdded);
					} else {
						isWhereAdded = appendWhereAndInStrings(statement, "vm_id", liveVmUuids, isWhereAdded);
					}
				} else {
					// Values are added before their placeholders are appended; this holds the
					// order because no other placeholders come between them.
					params.addAll(liveVmUuids);
					isWhereAdded = appendWhereAndInPlaceholders(statement, "vm_id", bool ? "NOT IN" : "IN",
							liveVmUuids.size(), isWhereAdded);
				}
			}
		}

		// The instance uuid takes precedence, and the Pelvemex uuid is used only when the instance
		// uuid is blank.
		if (StringUtils.isNotBlank(filter.getVmInstanceUuid())) {
			isWhereAdded = appendWhereAndStringParam(statement, "vcenter_instance_uuid", filter.getVmInstanceUuid(), params,
					isWhereAdded);
		} else if (StringUtils.isNotBlank(filter.getVmPelvemexUuid())) {
			isWhereAdded = appendWhereAndStringParam(statement, "vm_id", filter.getVmPelvemexUuid(), params, isWhereAdded);
		}

		if (CollectionUtils.isNotEmpty(filter.getSnapshotPelvemexUuids())) {
			// Each snapshot uuid becomes one IN placeholder, bound in list order.
			params.addAll(filter.getSnapshotPelvemexUuids());
			isWhereAdded = appendWhereAndInPlaceholders(statement, "snapshot_pelvemex_uuid", "IN",
					filter.getSnapshotPelvemexUuids().size(), isWhereAdded);
		}

		if (CollectionUtils.isNotEmpty(filter.getReplica()) && StringUtils.isNotBlank(filter.getReplica().get(0))) {
			Boolean bool = adaptToBoolean(filter.getReplica().get(0));
			if (bool != null) {
				isWhereAdded = appendWhereAndBoolean(statement, "is_replica", bool, isWhereAdded);
			}
		}

		// Without this condition, deleted and undeleted rows are both returned.
		if (CollectionUtils.isNotEmpty(filter.getIsDeleted()) && StringUtils.isNotBlank(filter.getIsDeleted().get(0))) {
			Boolean bool = adaptToBoolean(filter.getIsDeleted().get(0));
			if (bool != null) {
				isWhereAdded = appendWhereAndBoolean(statement, "is_deleted", bool, isWhereAdded);
			}
		}

		if (StringUtils.isNotBlank(filter.getInstanceId())) {
			// The instance id is turned into an uploader filesystem and repository pair; a null
			// answer means there is nothing to match.
			SnapshotCloudBackupInfo cbi = SnapshotUtils.getCloudBackupInfo(filter.getInstanceId());
			if (cbi == null) {
				return emptyResult;
			}

			// If the uploader uuid is null, appendWhereAndStringParam takes its null branch and
			// adds no param.
			isWhereAdded = appendWhereAndStringParam(statement, "uploader_filesystem_uuid", cbi.getUploaderFilesystemUUID(),
					params, isWhereAdded);

			isWhereAdded = appendWhereAndStringParam(statement, "repository_id", cbi.getRepositoryId(), params, isWhereAdded);
		}

		// A uuid that SnapshotPelvemexUuid rejects returns an empty list instead of an error. The
		// creator part is lowercased before matching.
		if (StringUtils.isNotBlank(filter.getUuid())) {
			try {
				SnapshotPelvemexUuid ssPelvemexUuid = new SnapshotPelvemexUuid(filter.getUuid());

				isWhereAdded = appendWhereAndStringParam(statement, "creator_filesystem_uuid",
						ssPelvemexUuid.getSnapshotCreator().toLowerCase(), params, isWhereAdded);

				// The numeric snapshot id is turned into a string because bindStrings binds every
				// param with setString.
				isWhereAdded = appendWhereAndStringParam(statement, "creator_snapshot_id",
						String.valueOf(ssPelvemexUuid.getCreatorSnapshotId()), params, isWhereAdded);
			} catch (IllegalArgumentException e) {
				return emptyResult;
			}
		}

		if (StringUtils.isNotBlank(filter.getLocation())) {
			// "local" is written through appendWhereAndString and adds nothing to params. Any
			// other name must resolve to a cloud replication link that has a repository id, or the
			// result is empty.
			if ("local".equals(filter.getLocation())) {
				isWhereAdded = appendWhereAndString(statement, "repository_id", "local",
						isWhereAdded);
			} else {
				ReplLink replLink = getReplLinkForLocation(filter.getLocation());

				if (replLink == null) {
					return emptyResult;
				}

				if (!replLink.isCloudDestination()) {
					return emptyResult;
				}

				CloudReplLinkDestination cloudDest = replLink.getCloudReplLinkDestination();
				if (cloudDest.getRepoId() == null) {
					return emptyResult;
				}
				isWhereAdded = appendWhereAndStringParam(statement, "repository_id", cloudDest.getRepoId(), params, isWhereAdded);
			}
		}

		// Choosing as many kinds as SnapshotKind defines adds no condition, the same as choosing
		// none.
		if (CollectionUtils.isNotEmpty(filter.getType()) && filter.getType().size() != SnapshotKind.values().length) {
			List<Integer> values = new ArrayList<>();
			for (SnapshotKind type : filter.getType()) {
				values.add(type.getValue());
			}
			isWhereAdded = appendWhereAndInInts(statement, "snapshot_kind", values, isWhereAdded);
		}

		if (CollectionUtils.isNotEmpty(filter.getConsistency())) {
			boolean isCrashConsistent = filter.getConsistency().contains(SnapshotConsistency.CRASH_CONSISTENT);
			boolean isVmConsistent = filter.getConsistency().contains(SnapshotConsistency.VM_CONSISTENT);
			Boolean bool = null;
			// Both consistencies chosen leaves bool null and adds no condition. VM_CONSISTENT
			// alone gives vmware_snapshot_taken = true, and CRASH_CONSISTENT alone gives false.
			if (!isCrashConsistent || !isVmConsistent) {
				if (isVmConsistent) {//VM consistent
					bool = true;
				} else {//Crash consistent
					bool = false;
				}
			}
			if (bool != null) {
				isWhereAdded = appendWhereAndBoolean(statement, "vmware_snapshot_taken", bool, isWhereAdded);
			}
		}

		if (StringUtils.isNotBlank(filter.getContain())) {
			List<String> columns = new ArrayList<>(2);
			columns.add("vm_name");
			columns.add("snapshot_name");
			// Placeholders for the two LIKE patterns are appended here, but their values are only
			// added to params after the statement is prepared.
			isWhereAdded = appendWhereAndContainString(statement, columns, filter.getContain(), isWhereAdded);
		}

		if (filter.getFromDate() != null) {
			String column = "creation_ts"; //Default column is create time
			// The date range applies to the sort column when that is lastUpdatedTime or
			// expirationTime, and to creation_ts otherwise. An unsupported sortedBy throws
			// PersistenceException from adaptSortedByToColumn.
			if (StringUtils.isNotBlank(filter.getSortedBy())) {
				String sortByColumn = adaptSortedByToColumn(filter.getSortedBy());
				if (sortByColumn.equals("db_last_update_ts")) {
					column = "db_last_update_ts";
				} else if (sortByColumn.equals("local_expiration_ts")) {
					column = "local_expiration_ts";
				} else {
					column = "creation_ts";
				}
			}
			// getToDate is used only here, so a to-date without a from-date adds no condition.
			isWhereAdded = appendWhereAndFromToDates(statement, column, filter.getFromDate(), filter.getToDate(), isWhereAdded);
		}

		if (StringUtils.isNotBlank(filter.getSortedBy()) && StringUtils.isNotBlank(filter.getSortOrder())) {
			String sortOrder = filter.getSortOrder();
			String sortedBy = filter.getSortedBy();

			// Any order string that contains "asc" in any case, such as "ASC" or "ascending",
			// sorts ascending; everything else, including "desc", sorts descending.
			Ordering order = sortOrder.toLowerCase().contains("asc") ? Ordering.ASCENDING : Ordering.DESCENDING;
			DatabaseTransaction.appendOrderBy(statement, order, adaptSortedByToColumn(sortedBy));
		}

		// A limit of zero or less falls back to 2000 rows.
		if (filter.getLimit() > 0) {
			DatabaseTransaction.appendLimit(statement, filter.getLimit());
		} else {
			//Default limit on the number of snapshots returned
			int MAX_RETURN_SNAPSHOTS = 2000;
			DatabaseTransaction.appendLimit(statement, MAX_RETURN_SNAPSHOTS);
		}

		// The offset is added only when it is positive.
		if (filter.getOffset() > 0) {
			DatabaseTransaction.appendOffset(statement, filter.getOffset());
		}

		String select = statement.toString();
		logger.debug("SQL QUERY from getSnapshotBySnapshotFilterSpec - " + select);

		PreparedStatement st = prepareStatement(select);

		// Set the string for searching the pattern
		if (StringUtils.isNotBlank(filter.getContain())) {
			// No condition after the contain clause adds to params, so the two pattern values go
			// last. A contain of "abc" becomes "%abc%" for both vm_name and snapshot_name.
			String containPattern = "%" + filter.getContain() + "%";
			params.add(containPattern);
			params.add(containPattern);
		}
		bindStrings(st, params);

		ResultSet rs = st.executeQuery();

		return processingResult(rs);
	}

	/**
	 * Maps each row with setDataPoint and passes the result to
	 * SnapshotInventoryHelper.populateUuidAssocRecordFromSnapshot. resultSetSize always equals the
	 * list size and is only logged.
	 */
	private List<SnapshotAttributesDataPoint> processingResult(ResultSet rs) throws SQLException {
		int resultSetSize = 0;
		List<SnapshotAttributesDataPoint> snapshots = new ArrayList<>();
		while (rs.next()) {
			resultSetSize++;
			SnapshotAttributesDataPoint snapshotAttribute = new SnapshotAttributesDataPoint();
			snapshotAttribute.setDataPoint(rs);
			snapshots.add(snapshotAttribute);
			SnapshotInventoryHelper.populateUuidAssocRecordFromSnapshot(snapshotAttribute);
		}
		logger.debug("ResultSet size: " + resultSetSize);
		return snapshots;
	}

	/**
	 * Trims the input and matches yes, no and both case-insensitively, with both mapping to null,
	 * meaning no condition. Blank input throws IllegalArgumentException and any other word throws
	 * UnsupportedOperationException; callers here check for blank first.
	 */
	private Boolean adaptToBoolean(String booleanString) {
		if (StringUtils.isNotBlank(booleanString)) {
			booleanString = booleanString.trim();

			if (booleanString.equalsIgnoreCase("both")) {
				return null;
			} else if (booleanString.equalsIgnoreCase("yes")) {
				return true;
			} else if (booleanString.equalsIgnoreCase("no")) {
				return false;
			} else {
				throw new UnsupportedOperationException(booleanString + " is not a valid boolean string representation.");
			}

		} else {
			throw new IllegalArgumentException("BooleanString is null or blank.");
		}
	}

	/**
	 * Maps sort names to columns with case-sensitive matching, so "VMName" throws
	 * PersistenceException. It is also used to pick the date-range column.
	 */
	private String adaptSortedByToColumn(String sortedBy) throws PersistenceException {
		if (StringUtils.isNotBlank(sortedBy)) {
			if (sortedBy.equals("vmName")) {
				return "vm_name";
			} else if (sortedBy.equals("createTime")) {
				return "creation_ts";
			} else if (sortedBy.equals("sizeChangedMB")) {
				return "total_logical_space_used";
			} else if (sortedBy.equals("sizeChangedPhysicalMB")) {
				return "total_physical_space_used";
			} else if (sortedBy.equals("cloneReferenceCount")) {
				return "num_clone_references";
			} else if (sortedBy.equals("logicalFullSizeGiB")) {
				return "totalLogicalSpaceUsedMapped";
			} else if (sortedBy.equals("expirationTime")) {
				return "local_expiration_ts";
			} else if (sortedBy.equals("lastUpdatedTime")) {
				return "db_last_update_ts";
			} else {
				throw new PersistenceException("getSnapshotBySnapshotFilterSpec - sortedBy:" + sortedBy + " is null or empty or not supported.");
			}
		} else {
			throw new PersistenceException("getSnapshotBySnapshotFilterSpec - sortedBy:" + sortedBy + " is null or empty or not supported.");
		}
	}

	/**
	 * Gives the singleton through which the filter query reads live VM uuids.
	 */
	public HypervisorMultiplexor getHypervisorMultiplexor() {
		return HypervisorMultiplexor.getInstance();
	}

	/**
	 * Always returns true, so the caller's flag says a WHERE has been written. A count of zero
	 * yields "()".
	 */
	private static boolean appendWhereAndInPlaceholders(StringBuilder statement, String column, String operator, int count,
			boolean isWhereAdded) {
		statement.append(isWhereAdded ? " AND " : " WHERE ");
		statement.append(column).append(' ').append(operator).append(" (");
		for (int i = 0; i < count; i++) {
			statement.append(i == 0 ? "?" : ", ?");
		}
		statement.append(")");
		return true;
	}

	/**
	 * A non-null value adds "column = ?" and appends the value to params. A null value goes to
	 * appendWhereAndString and no param is added.
	 */
	private boolean appendWhereAndStringParam(StringBuilder statement, String column, String value, List<String> params,
			boolean isWhereAdded) {
		if (value == null) {
			return appendWhereAndString(statement, column, value, isWhereAdded);
		}
		params.add(value);
		statement.append(isWhereAdded ? " AND " : " WHERE ");
		statement.append(column).append(" = ?");
		return true;
	}

	/**
	 * JDBC parameter indexes start at 1, so list index i binds to placeholder i + 1.
	 */
	private static void bindStrings(PreparedStatement st, List<String> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			st.setString(i + 1, params.get(i));
		}
	}

	/**
	 * For vm_name and snapshot_name this appends " WHERE (LOWER(vm_name) LIKE LOWER( ? )  OR
	 * LOWER(snapshot_name) LIKE LOWER( ? ) )". It returns the flag unchanged when nothing is
	 * appended.
	 */
	private boolean appendWhereAndContainString(StringBuilder statement, List<String> columns, String patternString, boolean isWhereAdded) {
		if (CollectionUtils.isNotEmpty(columns) && StringUtils.isNotBlank(patternString)) {
			if (isWhereAdded) {
				statement.append(" AND (");
			} else {
				statement.append(" WHERE (");
				isWhereAdded = true;
			}
			boolean isFirstOne = true;
			for (String column : columns) {
				if (!isFirstOne) {
					statement.append(" OR ");
				} else {
					isFirstOne = false;
				}
				statement.append("LOWER(" + column + ")").append(" LIKE LOWER( ? ) ");
			}
			statement.append(")");
		}
		return isWhereAdded;
	}
}
