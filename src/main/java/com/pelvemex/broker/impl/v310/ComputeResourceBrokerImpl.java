/*
 * Serves compute resources, hosts and clusters, together with host performance samples read from
 * the database, either as a single read or as a long poll. The public getComputeResources defaults
 * the date range to the epoch through now and runs one fetch. When the timeout is positive, it
 * re-fetches each time the shared update monitor wakes it, until items appear or the deadline
 * passes. A non-polling fetch pages the hypervisor's resources sorted by id and queries stats only
 * for that page's ids. A polling fetch takes every stat in range without paging.
 * buildComputeResourceDtoList joins resources from the managers with the stats by id and returns
 * them sorted by id.
 */
package com.pelvemex.broker.impl.v310;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.pelvemex.api.rest.v310.broker.ComputeResourceBroker;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.ComputeResourceStat;
import com.pelvemex.broker.impl.v310.adapter.ComputeResourceAdapter;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedHostDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPerfStatsHost;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A Broker for the compute resource operations. This implementation uses the database to extract performance stats.
 *
 */
public class ComputeResourceBrokerImpl implements ComputeResourceBroker {

    /**
     * Static logger named "api", shared by every instance.
     */
    private static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("api");

    /**
     * Notified when a compute resource object has been updated.
     */
    private static final Object updateMonitor = new Object();

    /**
     * Returns the lock a long poll waits on. The wait ends early only when other code calls notify
     * or notifyAll on this object while holding it.
     */
    public static Object getUpdateMonitor() {
        return updateMonitor;
    }

    @Override
    public Page getComputeResources(PageFilterSpec params)
            throws PelvemexException {
        // Start of timing. The reported duration includes any time spent waiting in the long poll.
        long startAt = System.currentTimeMillis();

        Page page = new Page(params);

        Date since = params.getSince(); // since param indicates the start date for a period range.
        Date until = params.getUntil(); // until param indicates the end date for a period range.

        if ( since == null){
            // Date(0) is the Unix epoch, so a missing since makes the range open at the start.
            since = new Date(0);
        }

        if ( until == null){
            // Fixed at call time here; in the long-poll loop it is moved forward after each
            // wake-up if the client gave no until.
            until = new Date();
        }

        long longPollTimeout = params.getTimeout();

        // Timeout of 0 means the call should not block and should return immediately with the current list of items.
        // Long Poll is NOT enabled, when timeout is 0.
        boolean isLongPoll = longPollTimeout > 0;

        // With long polling on, this first fetch already uses the polling branch. A non-empty
        // result skips the wait entirely.
        getComputeResources(page, params, since, until, isLongPoll);

        // Blocks until at least one item is found or the timeout runs out. A non-empty
        // first result returns at once.
        if (isLongPoll) {
            // A fixed deadline, so repeated wake-ups never extend the total wait beyond the
            // timeout.
            long longPollDeadline = System.currentTimeMillis() + longPollTimeout;
            while (page.getItems().isEmpty()) {
                // If timeout is 0, the code won't come here, so below logic doesn't apply to 0 timeout.
                Object monitor = getUpdateMonitor();
                // Object.wait needs the caller to hold the monitor, otherwise it throws
                // IllegalMonitorStateException.
                synchronized (monitor) {
                    long startMonitorTime = System.currentTimeMillis();
                    long remainingTime = longPollDeadline - startMonitorTime;
                    // Stops before waiting with a zero or negative time. wait(0) would block with
                    // no limit, and a negative value is rejected by wait.
                    if (remainingTime <= 0) {
                        break;
                    }
                    try {
                        // Returns on notification, on timeout or spuriously. The fetch and the
                        // deadline check below handle all three the same way.
                        monitor.wait(remainingTime);
                        // The client's own until is kept. Otherwise the range is stretched to now,
                        // so samples written while waiting are included.
                        if (params.getUntil() == null) {
                            until = new Date();
                        }
                        getComputeResources(page, params, since, until, true);
                        // Despite its name, this value is the time left of the timeout. With a
                        // 5000 ms timeout and a wake-up after 1200 ms it is 3800, so the loop
                        // waits again, only for the time that is left.
                        long elapsedTime = longPollDeadline - System.currentTimeMillis();
                        if (elapsedTime > 0) {
                            // Woken up before the timeout without any items, so keep waiting.
                            continue;
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the long poll and keeps the thread's interrupt flag set.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        long completedTime = System.currentTimeMillis() - startAt;
        logger.debug("getComputeResources() completed in " + completedTime +
                " ms and got " + page.getItems().size() + " compute resources");

        page.setCompletedIn(completedTime);

        return page;
    }

    /**
     * Fills the page in place and leaves it untouched when nothing is found. During a long poll
     * this keeps the page empty, so the caller loops again.
     */
    protected void getComputeResources(Page page, PageFilterSpec params, Date since, Date until, boolean isLongPoll)
            throws PelvemexException {
        logger.debug("getComputeResources() Input parameters: since date = " + since + ", until date = " + until + ", isLongPoll = " + isLongPoll);

        try {
            if (isLongPoll == false) {
                // The offset comes from the page itself.
                int offset = page.getOffset();

                // If limit is not set in the request, set it to 10 to return only 10 compute resource objects to the client.
                if (page.getLimit() == 2000) {
                    page.setLimit(10);
                }

                int limit = page.getLimit();
                logger.debug("getComputeResources() Pagination parameters: offset = " + offset + ", limit = " + limit);

                // This range-wide query only checks whether any stats exist; its rows are replaced
                // by the per-page query below. With no stats at all, the absolute total and the
                // items stay unset.
                List<PerfStatsNormalizedHostDataPoint> hostPerfStats = new GetPerfStatsHost().hostPerfStats(
                        since, until, DatabaseOperation.Ordering.ASCENDING, Integer.MAX_VALUE);

                if (CollectionUtils.isNotEmpty(hostPerfStats)) {
                    Collection<ComputeResource> computeResources = new ArrayList<>();

                    Collection<ComputeResource> computeHosts = getHypervisorMultiplexor().getComputeHosts();
                    if (CollectionUtils.isNotEmpty(computeHosts)) {
                        computeResources.addAll(computeHosts);
                    }

                    Collection<ComputeResource> computeClusters = getHypervisorMultiplexor().getComputeClusters();
                    if (CollectionUtils.isNotEmpty(computeClusters)) {
                        computeResources.addAll(computeClusters);
                    }

                    // The absolute total counts every host and cluster before paging, whether or
                    // not it has stats.
                    int size = computeResources.size();
                    page.setAbsoluteTotal(size);
                    logger.debug("getComputeResources() Absolute total of all compute resources = " + size);

                    // Page through the compute resources sorted by id.
                    computeResources = getPaginatedList(Lists.newArrayList(computeResources), offset, limit);

                    // Empty when the offset is at or past the end of the sorted list.
                    if (CollectionUtils.isNotEmpty(computeResources)) {
                        List<String> computeResourceIds = Lists.newArrayList();

                        for (ComputeResource computeResource : computeResources) {
                            // Resources with a blank id are left out of the id list, so none of
                            // their stats are queried.
                            if (StringUtils.isNotBlank(computeResource.getId())) {
                                computeResourceIds.add(computeResource.getId());
                            }
                        }

                        // Second query is made only for the compute resources on the requested page.
                        hostPerfStats = new GetPerfStatsHost().
                                hostPerfStats(since, until, computeResourceIds, DatabaseOperation.Ordering.ASCENDING);

                        logger.debug("Found " + hostPerfStats.size() + " host perf stats for since date = " + since +
                                " and until date = " + until);

                        // Only resources whose id is on this page are turned into DTOs.
                        page.setItems(buildComputeResourceDtoList(hostPerfStats, computeResourceIds));
                        // Next and previous links are set only on this non-polling path; long-poll
                        // pages carry none.
                        page.calculateNextUrl(params);
                        page.calculatePrevUrl(params);
                    } else {
                        logger.debug("Empty sublist of compute resource starting from offset = " + offset + " and limit = " + limit);
                    }
                }
            } else {
                // Long polling returns every resource in range, with no paging, no filter and no
                // absolute total.
                List<PerfStatsNormalizedHostDataPoint> hostPerfStats = new GetPerfStatsHost().hostPerfStats(
                        since, until, DatabaseOperation.Ordering.ASCENDING, Integer.MAX_VALUE);

                if (CollectionUtils.isNotEmpty(hostPerfStats)) {
                    // A null filter keeps every resource, including those with no stats in range.
                    page.setItems(buildComputeResourceDtoList(hostPerfStats, null));
                } else {
                    logger.debug("No host perf stats found for given start date = " + since +
                            " and end date = " + until);
                }
            }
        } catch (PersistenceException e) {
            logger.error("Exception reading host perf stats from the DB", e);
            throw new PelvemexException(e);
        } catch (Exception e) {
            logger.error("Exception while getting compute resource objects", e);
            throw new PelvemexException(e);
        }
    }

    private List<com.pelvemex.api.rest.v310.dto.domain.ComputeResource> buildComputeResourceDtoList(
            List<PerfStatsNormalizedHostDataPoint> hostPerfStats, List<String> filteredComputeResourceIds) {
        List<com.pelvemex.api.rest.v310.dto.domain.ComputeResource> computeResources = Lists.newArrayList();

        // Keyed by DTO id. If two managers yield the same id, the later put replaces the earlier
        // DTO.
        Map<String, com.pelvemex.api.rest.v310.dto.domain.ComputeResource> computeResourceIdMap = new HashMap<>();
        Collection<VirtualMachineManager> managers = getHypervisorMultiplexor().getRealManagers(null);

        for (VirtualMachineManager vmm : managers) {
            Collection<ComputeResource> vmmComputeResources = new ArrayList<>();

            if (CollectionUtils.isNotEmpty(vmm.getComputeHosts())) {
                vmmComputeResources.addAll(vmm.getComputeHosts());

                if (CollectionUtils.isNotEmpty(vmm.getComputeClusters())) {
                    vmmComputeResources.addAll(vmm.getComputeClusters());
                }

                for (ComputeResource computeResource : vmmComputeResources) {
                    // A null or empty filter keeps every resource; otherwise only listed ids pass.
                    if (CollectionUtils.isNotEmpty(filteredComputeResourceIds)) {
                        if (!filteredComputeResourceIds.contains(computeResource.getId())) {
                            continue;
                        }
                    }

                    com.pelvemex.api.rest.v310.dto.domain.ComputeResource computeResourceDto = ComputeResourceAdapter.adaptToDto(computeResource, vmm);

                    // Resources the adapter returns null for are dropped from the result.
                    if (computeResourceDto != null) {
                        computeResourceIdMap.put(computeResourceDto.getId(), computeResourceDto);
                    }
                }
            }
        }

        if (CollectionUtils.isNotEmpty(hostPerfStats)) {
            for (PerfStatsNormalizedHostDataPoint hostPerfStat : hostPerfStats) {
                // Stats whose host_id matches no DTO are ignored. A cluster DTO gets slices only
                // when a stat's host_id equals the cluster's id.
                String hostId = hostPerfStat.host_id;
                com.pelvemex.api.rest.v310.dto.domain.ComputeResource computeResourceDto = computeResourceIdMap.get(hostId);
    
                if (computeResourceDto != null) {
                    // Each data point becomes a one-instant slice, with sample_ts as both start
                    // and end. The queries ask for ascending order, so slices are added oldest
                    // first.
                    ComputeResourceStat stat = new ComputeResourceStat(
                        hostPerfStat.sample_ts,
                        hostPerfStat.sample_ts);
                    stat.setCpuUsageMhz((double)hostPerfStat.cpu_usage_mhz);
                    stat.setCpuPercent(Util.convertMicroToMilliDouble(hostPerfStat.cpu_usage_1000));
                    stat.setMemoryUsageMiB(hostPerfStat.mem_usage_mb);
                    stat.setMemoryUsagePercent(Util.convertMicroToMilliDouble(hostPerfStat.mem_usage_1000));
                    computeResourceDto.getStat().addSlice(stat);
                }
            }
        }

        // HashMap order is arbitrary, so the values are copied into a list before sorting.
        computeResources = new ArrayList<>(
                computeResourceIdMap.values());

        // Sorting to have the result set returned in a consistent manner.
        Collections.sort(computeResources, new Comparator<com.pelvemex.api.rest.v310.dto.domain.ComputeResource>() {
            @Override
            public int compare(com.pelvemex.api.rest.v310.dto.domain.ComputeResource computeResource0,
                    com.pelvemex.api.rest.v310.dto.domain.ComputeResource computeResource1) {
                return computeResource0.getId().compareTo(computeResource1.getId());
            }
        });

        return computeResources;
    }

    /**
     * Returns an id-sorted window. For example, 25 resources with start 20 and count 10 give end
     * min(30, 25) = 25, so items 20 to 24. Start 30 returns an empty list.
     */
    private List<ComputeResource> getPaginatedList(List<ComputeResource> computeResources, int itemStartIndex, int count) {
        if (itemStartIndex < 0) {
            // A negative offset is treated as the start of the list.
            itemStartIndex = 0;
        }

        int itemEndIndex = computeResources.size();
        // A count of zero or less means no limit: the window runs to the end.
        if (count > 0) {
            itemEndIndex = Math.min(itemStartIndex + count, itemEndIndex);
        }

        if (itemStartIndex >= itemEndIndex) {
            return Lists.newArrayList();
        }

        // The sort only happens once the window is known to be non-empty. It reorders the caller's
        // list in place; the caller passes a fresh copy.
        Collections.sort(computeResources, new Comparator<ComputeResource>() {
            @Override
            public int compare(ComputeResource computeResource0, ComputeResource computeResource1) {
                return computeResource0.getId().compareTo(computeResource1.getId());
            }
        });

        // subList returns a view backed by the sorted list, not a separate copy.
        return computeResources.subList(itemStartIndex, itemEndIndex);
    }

    /**
     * Public so tests can override it and supply a stub multiplexor for every lookup in this
     * class.
     */
    @VisibleForTesting
    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

}
