/*
 * Static, stateless helpers for replication VM configurations. They take the last part of a
 * destination path, check UUID text, group replication ids by getVcenterInstanceUuid, format byte
 * and throughput counters, sort configs by creation time, and test whether two configs refer to
 * the same replication.
 */
package com.pelvemex.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvemex.repl.ReplVmConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class ReplicationUtils {

    /**
     * Finds the last '/'-separated part of the destPath.
     *
     * @param destPath
     * @return String the last part of destPath, or null if destPath is null or empty
     */
    @Deprecated
    public static String parseUUidDestPath(final String destPath) {
        if ((destPath == null) || (destPath.length() == 0)) {
            return null;
        }
        final String delimeter = "/";
        // split takes a regular expression and drops trailing empty strings, so "vol/abc/" gives
        // ["vol", "abc"] and the method returns "abc".
        final String[] parts = destPath.split(delimeter);

        String targetPart = null;

        if (parts.length == 1) {
            targetPart = parts[0];
        } else {
            // For "a/b/c" the parts are ["a", "b", "c"], so "c" is returned.
            targetPart = parts[parts.length - 1];
        }

        if (targetPart == null) {
            return null;
        }

        return targetPart;
    }

    /**
     * UUID.fromString throws on malformed text and on null, and both cases are caught and return
     * false. It never returns null, so a successful parse always gives true.
     */
    public static boolean validateUuid(final String uuidString) {
        try {
            final UUID uuid = UUID.fromString(uuidString);
            return uuid != null;
        } catch (final Exception ex) {
            return false;
        }
    }

    /**
     * Configs whose replId is 0 or less are skipped. Example: (A,5), (A,7), (B,0) gives {A=[5,7]}.
     * Only the map is concurrent; each value is a plain ArrayList, and duplicate ids are kept.
     */
    public static ConcurrentMap<String, List<Long>> buildReplIdMap(final Collection<ReplVmConfiguration> configs,
            final boolean isOneshot,
            final Logger logger) {
        final ConcurrentMap<String, List<Long>> vmToReplMap = Maps.newConcurrentMap();

        for (final ReplVmConfiguration vmConfig : configs) {
            if (vmConfig.getReplId() > 0) {
                // Concurrent hash maps reject null keys, so a config with a null vCenter instance
                // UUID makes this get throw NullPointerException.
                List<Long> replIds = vmToReplMap.get(vmConfig.getVcenterInstanceUuid());
                if (replIds == null) {
                    replIds = Lists.newArrayList();
                    vmToReplMap.put(vmConfig.getVcenterInstanceUuid(), replIds);
                }

                replIds.add(vmConfig.getReplId());
            }
        }

        return vmToReplMap;
    }

    /**
     * Builds the same grouping as buildReplIdMap: positive replIds only, listed under their
     * vCenter instance UUID in input order.
     */
    public static ConcurrentMap<String, List<Long>> buildReplIdsMap(final Collection<ReplVmConfiguration> configs) {
        final ConcurrentMap<String, List<Long>> vmToReplsMap = new ConcurrentHashMap<String, List<Long>>();

        for (final ReplVmConfiguration vmConfig : configs) {
            if (vmConfig.getReplId() > 0) {
                if (vmToReplsMap.get(vmConfig.getVcenterInstanceUuid()) != null) {
                    vmToReplsMap.get(vmConfig.getVcenterInstanceUuid()).add(vmConfig.getReplId());
                } else {
                    // create the list and add it to the map.
                    final List<Long> replIds = Lists.newArrayList();
                    replIds.add(vmConfig.getReplId());
                    vmToReplsMap.put(vmConfig.getVcenterInstanceUuid(), replIds);
                }
            }
        }

        return vmToReplsMap;
    }

    /**
     * Example: toString(1024, 10, 5) gives "TotalBytesRemaining: 1024, LogicalThroughput: 10,
     * PhysicalThroughput: 5".
     */
    public static String toString(final long totalBytesRemaining, final long logicalThroughput, final long physicalThroughput) {
        final StringBuilder buf = new StringBuilder();

        buf.append("TotalBytesRemaining: ");
        buf.append(totalBytesRemaining);
        buf.append(", LogicalThroughput: ");
        buf.append(logicalThroughput);
        buf.append(", PhysicalThroughput: ");
        buf.append(physicalThroughput);

        return buf.toString();
    }

    /**
     * This method sorts the list of ReplicationVMConfigurations based on the FS Creation time of the ReplicationVMConfiguration,
     * falling back to the create time when the FS Creation time is not set.
     *
     * @param rcList
     *            a collection of replication VM configurations; returned as is if null or empty.
     * @return A sorted collection based on the FS Creation time.
     */
    public static Collection<ReplVmConfiguration> sortVmReplConfigByFsCreationTime(final Collection<ReplVmConfiguration> rcList) {
        // Returns the same instance for null or empty input. Otherwise the elements are sorted in
        // a new list and the caller's collection is left unchanged.
        if (CollectionUtils.isEmpty(rcList)) {
            return rcList;
        }
        final List<ReplVmConfiguration> resultList = Lists.newArrayList(rcList);
        // Collections.sort is stable, so configs that compare equal keep their input order.
        Collections.sort(resultList, new ReplVmConfigurationComparator());
        return resultList;
    }

    public static boolean matchVmReplConfigs(final ReplVmConfiguration config1, final ReplVmConfiguration config2) {
        if ((config1 == null) || (config2 == null)) {
            return false;
        }

        // Two configs match when their replIds are equal, whatever the value, or when config1's
        // non-null replLink equals config2's. A null replLink on config1 never matches by link.
        return config1.getReplId() == config2.getReplId() || ((config1.getReplLink() != null) && config1.getReplLink().equals(config2.getReplLink()));
    }

    /**
     * Sorts null elements first. Non-null configs are ordered oldest first by time.
     */
    private static class ReplVmConfigurationComparator implements Comparator<ReplVmConfiguration> {
        @Override
        public int compare(final ReplVmConfiguration rc1, final ReplVmConfiguration rc2) {
            if ((rc1 == null) && (rc2 == null)) {
                return 0;
            } else if (rc1 == null) {
                return -1;
            } else if (rc2 == null) {
                return 1;
            }

            // FS creation time is used only when both values are positive. Example: fs times 100
            // and 0 make the comparison fall back to create time for both configs.
            if ((rc1.getFsCreationTimeInMs() > 0) && (rc2.getFsCreationTimeInMs() > 0)) {
                return (rc1.getFsCreationTimeInMs() > rc2.getFsCreationTimeInMs()) ? 1 : (rc1.getFsCreationTimeInMs() < rc2.getFsCreationTimeInMs()) ? -1 : 0;
            } else {
                // The assert runs only when assertions are enabled; otherwise a null create time
                // causes a NullPointerException on the next line.
                assert rc1.getCreateTime() != null && rc2.getCreateTime() != null : "ReplVmConfiguration create time cannot be null";
                // use the create time instead.
                return (rc1.getCreateTime().getTime() > rc2.getCreateTime().getTime()) ? 1 : (rc1.getCreateTime().getTime() < rc2.getCreateTime().getTime()) ? -1 : 0;
            }
        }
    }
}
