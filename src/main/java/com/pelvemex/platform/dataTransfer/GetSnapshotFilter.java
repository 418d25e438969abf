/*
 * Holds the criteria of a snapshot search and is marshalled by XStream under the alias
 * GetSnapshotFilter. Most members only store and return values. The logic is in setContain, which
 * normalises free text and may turn it into a list of snapshot uuids through
 * parseToSnapshotPelvemexUuids. After setContain at most one of contain and snapshotPelvemexUuids
 * is set, and exactMatch follows the quoting of the text. Because setContain rewrites exactMatch
 * for non-blank text, a call to setExactMatch must come after it to take effect.
 */
package com.pelvemex.platform.dataTransfer;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@XStreamAlias("GetSnapshotFilter")
public class GetSnapshotFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String DATE_PATTERN = "yyy.MM.dd HH:mm:ss z";
	private static final SimpleDateFormat DateFormatter = new SimpleDateFormat(
			DATE_PATTERN);

	/**
	 * Holds the search text as given to the constructor, or lowercased and unquoted when set
	 * through setContain; it is null when setContain got blank text.
	 */
	private String contain;
	private Date fromDate;
	private Date toDate;

	private List<SnapshotKind> type;
	private List<SnapshotConsistency> consistency;
	private List<String> hasClone;
	private List<String> includeOrphan;
	private List<String> replica;
	private List<String> isDeleted;

	private boolean exactMatch;
	private String sortedBy;
	private String sortOrder;

	private int limit;
	private String vmPelvemexUuid;

	private String vmInstanceUuid;

	private int offset = 0;

	// the exact match search
	private List<String> snapshotPelvemexUuids;
	private String uuid;
	private String location;
	private String instanceId;

	public GetSnapshotFilter() {
	}

	/**
	 * Stores each argument as given: contain is not lowercased or parsed as setContain would do,
	 * and vmInstanceUuid has no parameter, so it stays null.
	 */
	public GetSnapshotFilter(String contain, Date fromDate, Date toDate,
			List<SnapshotKind> type, List<SnapshotConsistency> consistency,
			List<String> hasClone, List<String> includeOrphan,
			List<String> replica, List<String> isDeleted,
			boolean exactMatch, String sortedBy, String sortOrder, int limit,
			String vmPelvemexUuid, int offset, List<String> snapshotPelvemexUuids,
			String uuid, String location, String instanceId) {
		this.contain = contain;

		this.fromDate = fromDate;
		this.toDate = toDate;

		this.type = type;
		this.consistency = consistency;
		this.hasClone = hasClone;
		this.includeOrphan = includeOrphan;
		this.replica = replica;
		this.isDeleted = isDeleted;

		this.exactMatch = exactMatch;
		this.sortedBy = sortedBy;
		this.sortOrder = sortOrder;
		this.limit = limit;
		this.vmPelvemexUuid = vmPelvemexUuid;
		this.offset = offset;
		this.snapshotPelvemexUuids = snapshotPelvemexUuids;
		this.uuid = uuid;
		this.location = location;
		this.instanceId = instanceId;
	}

	public String getContain() {
		return contain;
	}

	public void setContain(String _contain) {
		// Example: "\"Snap-1\"" becomes "snap-1" with exactMatch true, "abc" stays "abc" with
		// exactMatch false, and blank or null text becomes null and leaves exactMatch unchanged.
		String contain = _contain;
		if (!StringUtils.isBlank(contain)) {
			// Lowercasing happens before the quote strip. The length check below keeps a lone
			// quote character, which both starts and ends with itself, from reaching substring(1,
			// 0) and throwing.
			contain = contain.toLowerCase();
			// a quoted value means exact match
			if (contain.length() >= 2
					&& ((contain.startsWith("\"") && contain.endsWith("\""))
					|| (contain.startsWith("'") && contain.endsWith("'")))) {
				exactMatch = true;
				// Text of exactly two quotes gives "" here, which parses to no uuids, so contain
				// ends up as the empty string with exactMatch true.
				contain = contain.substring(1, contain.length() - 1);
			} else {
				exactMatch = false;
			}
		} else {
			contain = null;
		}

		// Uuid tokens are tried in upper case, so stored uuids are the uppercased, space-free
		// tokens while contain keeps the lowercase form.
		List<String> snapshotPelvemexUuids = null;
		if (contain != null) {
			// try to search by pelvemex uuid, convert comma separated ones to a
			// list
			snapshotPelvemexUuids = parseToSnapshotPelvemexUuids(contain
					.toUpperCase());
		}

		// Any valid token switches the search to uuids and drops the text, even when other tokens
		// were not uuids; an empty list or null keeps the text search.
		if (CollectionUtils.isNotEmpty(snapshotPelvemexUuids)) {
			// do exact match search
			this.snapshotPelvemexUuids = snapshotPelvemexUuids;
			this.contain = null;
		} else {
			this.snapshotPelvemexUuids = null;
			this.contain = contain;
		}
	}

	public boolean isExactMatch() {
		return exactMatch;
	}

	public void setExactMatch(boolean isExactMatch) {
		this.exactMatch = isExactMatch;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public List<SnapshotKind> getType() {
		return type;
	}

	/**
	 * The list setters keep the caller's list object, so later changes made through that reference
	 * show in the filter.
	 */
	public void setType(List<SnapshotKind> type) {
		this.type = type;
	}

	public List<SnapshotConsistency> getConsistency() {
		return consistency;
	}

	public void setConsistency(List<SnapshotConsistency> consistency) {
		this.consistency = consistency;
	}

	public List<String> getHasClone() {
		return hasClone;
	}

	public void setHasClone(List<String> hasClone) {
		this.hasClone = hasClone;
	}

	public void setIncludeOrphan(List<String> includeOrphan) {
		this.includeOrphan = includeOrphan;
	}

	public List<String> getIncludeOrphan() {
		return includeOrphan;
	}

	public List<String> getReplica() {
		return replica;
	}

	public void setReplica(List<String> replica) {
		this.replica = replica;
	}

	public String getSortedBy() {
		return sortedBy;
	}

	public void setSortedBy(String sortedBy) {
		this.sortedBy = sortedBy;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public List<String> getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(List<String> isDeleted) {
		this.isDeleted = isDeleted;
	}

	public String getVmPelvemexUuid() {
		return vmPelvemexUuid;
	}

	public void setVmPelvemexUuid(String vmPelvemexUuid) {
		this.vmPelvemexUuid = vmPelvemexUuid;
	}

	public String getVmInstanceUuid() {
		return vmInstanceUuid;
	}

	public void setVmInstanceUuid(String vmInstanceUuid) {
		this.vmInstanceUuid = vmInstanceUuid;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public List<String> getSnapshotPelvemexUuids() {
		return snapshotPelvemexUuids;
	}

	public void setSnapshotPelvemexUuids(List<String> snapshotPelvemexUuids) {
		this.snapshotPelvemexUuids = snapshotPelvemexUuids;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * Removes all whitespace, splits on commas and keeps only the tokens SnapshotPelvemexUuid
	 * accepts; others are dropped silently. Blank input gives null. Text with no valid token gives
	 * an empty list. Any throw from parsing returns null and discards tokens already accepted.
	 */
	public List<String> parseToSnapshotPelvemexUuids(String contain) {
		if (StringUtils.isBlank(contain)) {
			return null;
		}
		List<String> snapshotPelvemexUuids = Lists.newArrayList();

		// split each string by comma, and check if each one is a valid uuid
		contain = contain.replaceAll("\\s", "");
		// String.split drops trailing empty tokens, so "A," yields one token, but a leading comma
		// yields an empty first token that is still tried.
		String[] splits = contain.split(",");
		try {
			for (String split : splits) {
				if (SnapshotPelvemexUuid.parsePelvemexUuid(split) != null) {
					// Accepted tokens keep their input order and their duplicates.
					snapshotPelvemexUuids.add(split);
				}
			}
		} catch (Throwable e) {
			return null;
		}

		return snapshotPelvemexUuids;
	}

	@Override
	public String toString() {
		// Includes every instance field but neither static member.
		return "GetSnapshotFilter [consistency=" + consistency + ", contain="
				+ contain + ", exactMatch=" + exactMatch + ", fromDate="
				+ fromDate + ", hasClone=" + hasClone + ", includeOrphan="
				+ includeOrphan + ", isDeleted=" + isDeleted + ", limit="
				+ limit + ", offset=" + offset + ", replica=" + replica
				+ ", snapshotPelvemexUuids=" + snapshotPelvemexUuids
				+ ", sortOrder=" + sortOrder + ", sortedBy=" + sortedBy
				+ ", toDate=" + toDate + ", type=" + type + ", vmPelvemexUuid="
				+ vmPelvemexUuid + ", vmInstanceUuid=" + vmInstanceUuid
				+ ", uuid=" + uuid + ", location=" + location + ", instanceId="
				+ instanceId + "]";
	}

}
