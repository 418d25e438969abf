/*
 * Holds one MinMax range per VM, vdisk and space statistic and copies them into versioned REST
 * filter-scope DTOs. Every range starts at zero on both ends, and each getter returns the field's
 * own MinMax reference rather than a copy, so callers work on a range through the object they get
 * back; no setters exist. The two adaptToDto overloads walk these getters and push only each
 * range's max into the matching range on the DTO. The v300 overload covers a subset of the
 * statistics, while the v310 overload covers every field declared here.
 */
package com.pelvemex.warehouse;

import com.pelvemex.api.rest.vcommon.dto.MinMax;

/**
 * Common statistics filter scope object used in queries,
 * Vm stats, Vdisk stats, space stats.
 */
public class CommonStatFilterScope implements FilterScope {
    /**
     * The four IOPS ranges are built from int zeros, while every other range is built from double
     * zeros, so the two groups use different MinMax constructor arguments.
     */
    private MinMax operationsTotalIops = new MinMax(0,0);
    private MinMax normalizedTotalIops = new MinMax(0,0);;
    private MinMax minNormalizedIops = new MinMax(0,0);
    private MinMax maxNormalizedIops = new MinMax(0,0);
    private MinMax throughputTotalMBps = new MinMax(0.0,0.0);;
    private MinMax latencyTotalMs = new MinMax(0.0,0.0);
    private MinMax spaceUsedGiB = new MinMax(0.0,0.0);
    private MinMax spaceUsedPhysicalGiB = new MinMax(0.0,0.0);
	/**
	 * Host, network, storage, disk, contention, flash and throttle latency each keep a separate
	 * range, and all seven are sent by both adaptToDto overloads.
	 */
	private MinMax latencyHostMs = new MinMax(0.0,0.0);;
	private MinMax latencyNetworkMs = new MinMax(0.0,0.0);
	private MinMax latencyStorageMs = new MinMax(0.0,0.0);
	private MinMax latencyDiskMs = new MinMax(0.0,0.0);
	private MinMax latencyContentionMs = new MinMax(0.0,0.0);
	private MinMax latencyFlashMs = new MinMax(0.0,0.0);
	private MinMax latencyThrottleMs = new MinMax(0.0,0.0);
    private MinMax latencyMirrorMs = new MinMax(0.0,0.0);;
	private MinMax latencyMirrorReadMs = new MinMax(0.0,0.0);
	private MinMax latencyMirrorWriteMs = new MinMax(0.0,0.0);
	private MinMax latencyMirrorWriteNetworkMs = new MinMax(0.0,0.0);
    private MinMax flashHitPercent = new MinMax(0.0,0.0);
    private MinMax spaceProvisioned = new MinMax(0.0,0.0);
    private MinMax spaceUsedSnapshotsPelvemexGiB = new MinMax(0.0,0.0);
    private MinMax spaceUsedSnapshotsPelvemexPhysicalGiB = new MinMax(0.0,0.0);
    private MinMax spaceUsedSnapshotsHypervisorGiB = new MinMax(0.0,0.0);
    private MinMax spaceUsedSnapshotsHypervisorPhysicalGiB = new MinMax(0.0,0.0);
    private MinMax spaceUsedChangeGiB = new MinMax(0.0,0.0);
    private MinMax spaceUsedChangePercent = new MinMax(0.0,0.0);
    private MinMax spaceUsedChangeMBPerDay = new MinMax(0.0,0.0);
    private MinMax performanceReserveActual = new MinMax(0.0,0.0);
    private MinMax performanceReserveChange = new MinMax(0.0,0.0);
    private MinMax performanceReserveChangePercent = new MinMax(0.0,0.0);
    private MinMax ioAlignedPercent = new MinMax(0.0,0.0);

    /**
     * These five ranges are read only by the v310 adaptToDto overload; the v300 overload leaves
     * all of them out.
     */
    private MinMax spaceSavingsFactor = new MinMax(0.0,0.0);
    private MinMax cloneDedupFactor = new MinMax(0.0,0.0);
    private MinMax liveLogicalFootprint = new MinMax(0.0,0.0);
    private MinMax spaceUsedChangedPercent = new MinMax(0.0,0.0);
    private MinMax compressionFactor = new MinMax(0.0,0.0);
 
    /**
     * Any change made to the returned object stays in this scope and is what the next adaptToDto
     * call reads, because the field reference itself is handed out.
     */
    public MinMax getOperationsTotalIops() {
        return operationsTotalIops;
    }
    
    public MinMax getNormalizedTotalIops() {
        return normalizedTotalIops;
    }
    
    public MinMax getMinNormalizedIops() {
        return minNormalizedIops;
    }
    
    public MinMax getMaxNormalizedIops() {
        return maxNormalizedIops;
    }
    
    public MinMax getThroughputTotalMBps() {
        return throughputTotalMBps;
    } 

    public MinMax getLatencyTotalMs() {
        return latencyTotalMs;
    }
    
    /**
     * The getter name drops the GiB suffix of the field it returns; the DTOs expose the same
     * getSpaceUsed name, and adaptToDto pairs the two by that name.
     */
    public MinMax getSpaceUsed() {
        return spaceUsedGiB;
    }
    
    public MinMax getSpaceUsedPhysical() {
        return spaceUsedPhysicalGiB;
    }
    
	public MinMax getLatencyHostMs() {
		return latencyHostMs;
	}
	
	/**
	 * Returns latencyNetworkMs under a different name, which adaptToDto pairs with the DTO's
	 * getNetworkLatency range.
	 */
	public MinMax getNetworkLatency() {
        return latencyNetworkMs;
    }
	
	public MinMax getLatencyStorageMs() {
        return latencyStorageMs;
    }
	
	public MinMax getLatencyDiskMs() {
        return latencyDiskMs;
    }
	
	public MinMax getLatencyContentionMs() {
        return latencyContentionMs;
    }
	
	public MinMax getLatencyFlashMs() {
        return latencyFlashMs;
    }
	
	public MinMax getLatencyThrottleMs() {
        return latencyThrottleMs;
    }
	
	public MinMax getLatencyMirrorMs() {
        return latencyMirrorMs;
    }

	public MinMax getLatencyMirrorReadMs() {
        return latencyMirrorReadMs;
    }
	
	public MinMax getLatencyMirrorWriteMs() {
        return latencyMirrorWriteMs;
    }
	
	public MinMax getLatencyMirrorWriteNetworkMs() {
        return latencyMirrorWriteNetworkMs;
   }
	
	public MinMax getFlashHitPercent() {
        return flashHitPercent;
    } 
	
	public MinMax getSpaceProvisioned() {
		return spaceProvisioned;
	}
	
	public MinMax getSpaceUsedSnapshotsHypervisorGiB() {
		return spaceUsedSnapshotsHypervisorGiB;
	}
	
	public MinMax getSpaceUsedSnapshotsHypervisorPhysicalGiB() {
		return spaceUsedSnapshotsHypervisorPhysicalGiB;
	}
	
	public MinMax getSpaceUsedSnapshotsPelvemexGiB() {
		return spaceUsedSnapshotsPelvemexGiB;
	}
	
	public MinMax getSpaceUsedSnapshotsPelvemexPhysicalGiB() {
	    return spaceUsedSnapshotsPelvemexPhysicalGiB;
    }

	public MinMax getSpaceUsedChangeGiB() {
		return spaceUsedChangeGiB;
	} 
	
	public MinMax getSpaceUsedChangePercent() {
		return spaceUsedChangePercent;
	}

	public MinMax getPerformanceReserveActual() {
		return performanceReserveActual;
	} 
	
	public MinMax getSpaceUsedChangeMBPerDay() {
		return spaceUsedChangeMBPerDay;
	}
	
	public MinMax getPerformanceReserveChange() {
		return performanceReserveChange;
	} 
	
	public MinMax getPerformanceReserveChangePercent() {
		return performanceReserveChangePercent;
	}
	
	public MinMax getIoAlignedPercent() {
		return ioAlignedPercent;
	}
	
	public MinMax getSpaceSavingsFactor() {
        return spaceSavingsFactor;
    }
    
    public MinMax getCloneDedupFactor() {
        return cloneDedupFactor;
    }
    
    public MinMax getLiveLogicalFootprint() {
        return liveLogicalFootprint;
    }
    
    public MinMax getSpaceUsedChangedPercent() {
        return spaceUsedChangedPercent;
    }
    
    public MinMax getCompressionFactor() {
        return compressionFactor;
    }
 
    /**
     * Pushes the local max of 21 statistics into the v300 DTO, one update call per range, and
     * never reads the local min. Left out are the three normalized IOPS ranges, physical space
     * used, the four mirror latencies, the two physical snapshot sizes, the MB-per-day change and
     * the five ranges at the end of the field list. Each DTO getter is dereferenced directly, so
     * every range on the DTO must already exist.
     */
    public void adaptToDto(
            com.pelvemex.api.rest.v300.dto.domain.CommonStatFilterScope dto) {
        // Example: if operationsTotalIops was never touched, it still holds its initial zero max,
        // so the DTO's IOPS range receives update(0).
        dto.getOperationsTotalIops().update(getOperationsTotalIops().getMax());
        dto.getThroughputTotalMBps().update(getThroughputTotalMBps().getMax());
        dto.getLatencyTotalMs().update(getLatencyTotalMs().getMax());
        // spaceUsedGiB goes to the DTO's getSpaceUsed range; its physical counterpart is sent only
        // by the v310 overload.
        dto.getSpaceUsed().update(getSpaceUsed().getMax());
        dto.getLatencyHostMs().update(getLatencyHostMs().getMax());
        dto.getNetworkLatency().update(getNetworkLatency().getMax());
        dto.getLatencyContentionMs().update(getLatencyContentionMs().getMax());
        dto.getLatencyStorageMs().update(getLatencyStorageMs().getMax());
        dto.getLatencyFlashMs().update(getLatencyFlashMs().getMax());
        dto.getLatencyDiskMs().update(getLatencyDiskMs().getMax());
        dto.getLatencyThrottleMs().update(getLatencyThrottleMs().getMax());
        dto.getSpaceProvisioned().update(getSpaceProvisioned().getMax());
        dto.getSpaceUsedSnapshotsHypervisorGiB().update(getSpaceUsedSnapshotsHypervisorGiB().getMax());
        dto.getSpaceUsedSnapshotsPelvemexGiB().update(getSpaceUsedSnapshotsPelvemexGiB().getMax());
        dto.getSpaceUsedChangeGiB().update(getSpaceUsedChangeGiB().getMax());
        dto.getSpaceUsedChangePercent().update(getSpaceUsedChangePercent().getMax());
        dto.getPerformanceReserveActual().update(getPerformanceReserveActual().getMax());
        dto.getPerformanceReserveChange().update(getPerformanceReserveChange().getMax());
        dto.getPerformanceReserveChangePercent().update(getPerformanceReserveChangePercent().getMax());
        dto.getIoAlignedPercent().update(getIoAlignedPercent().getMax());
        dto.getFlashHitPercent().update(getFlashHitPercent().getMax());
    }
    
    /**
     * Same mapping as the v300 overload but against the v310 DTO, which receives every statistic
     * held here: the normalized IOPS, physical space, mirror latency and physical snapshot ranges
     * as well as the five ranges at the end. As in v300, only getMax() of each local range is
     * passed to update.
     */
    public void adaptToDto(
            com.pelvemex.api.rest.v310.dto.domain.CommonStatFilterScope dto) {
        dto.getOperationsTotalIops().update(getOperationsTotalIops().getMax());
        dto.getNormalizedTotalIops().update(getNormalizedTotalIops().getMax());
        // The min- and max-normalized IOPS values are separate range fields, and each forwards its
        // own max end.
        dto.getMinNormalizedIops().update(getMinNormalizedIops().getMax());
        dto.getMaxNormalizedIops().update(getMaxNormalizedIops().getMax());
        dto.getThroughputTotalMBps().update(getThroughputTotalMBps().getMax());
        dto.getLatencyTotalMs().update(getLatencyTotalMs().getMax());
        dto.getSpaceUsed().update(getSpaceUsed().getMax());
        dto.getSpaceUsedPhysical().update(getSpaceUsedPhysical().getMax());
        dto.getLatencyHostMs().update(getLatencyHostMs().getMax());
        dto.getNetworkLatency().update(getNetworkLatency().getMax());
        dto.getLatencyContentionMs().update(getLatencyContentionMs().getMax());
        dto.getLatencyStorageMs().update(getLatencyStorageMs().getMax());
        dto.getLatencyFlashMs().update(getLatencyFlashMs().getMax());
        dto.getLatencyDiskMs().update(getLatencyDiskMs().getMax());
        dto.getLatencyContentionMs().update(getLatencyContentionMs().getMax());
        dto.getLatencyThrottleMs().update(getLatencyThrottleMs().getMax());
        // The four mirror latency ranges are sent only by this overload.
        dto.getLatencyMirrorMs().update(getLatencyMirrorMs().getMax());
        dto.getLatencyMirrorReadMs().update(getLatencyMirrorReadMs().getMax());
        dto.getLatencyMirrorWriteMs().update(getLatencyMirrorWriteMs().getMax());
        dto.getLatencyMirrorWriteNetworkMs().update(getLatencyMirrorWriteNetworkMs().getMax());
        
        // Space, snapshot, performance-reserve and percentage ranges follow; the physical snapshot
        // sizes and the MB-per-day change appear only in this overload.
        dto.getSpaceProvisioned().update(getSpaceProvisioned().getMax());
        dto.getSpaceUsedSnapshotsHypervisorGiB().update(getSpaceUsedSnapshotsHypervisorGiB().getMax());
        dto.getSpaceUsedSnapshotsHypervisorPhysicalGiB().update(getSpaceUsedSnapshotsHypervisorPhysicalGiB().getMax());
        dto.getSpaceUsedSnapshotsPelvemexGiB().update(getSpaceUsedSnapshotsPelvemexGiB().getMax());
        dto.getSpaceUsedSnapshotsPelvemexPhysicalGiB().update(getSpaceUsedSnapshotsPelvemexPhysicalGiB().getMax());
        dto.getSpaceUsedChangeGiB().update(getSpaceUsedChangeGiB().getMax());
        dto.getSpaceUsedChangePercent().update(getSpaceUsedChangePercent().getMax());
        dto.getSpaceUsedChangeMBPerDay().update(getSpaceUsedChangeMBPerDay().getMax());
        dto.getPerformanceReserveActual().update(getPerformanceReserveActual().getMax());
        dto.getPerformanceReserveChange().update(getPerformanceReserveChange().getMax());
        dto.getPerformanceReserveChangePercent().update(getPerformanceReserveChangePercent().getMax());
        dto.getIoAlignedPercent().update(getIoAlignedPercent().getMax());
        dto.getFlashHitPercent().update(getFlashHitPercent().getMax());
        
        // The factor and footprint ranges close the mapping; none of them is sent by the v300
        // overload.
        dto.getSpaceSavingsFactor().update(getSpaceSavingsFactor().getMax());
        dto.getCloneDedupFactor().update(getCloneDedupFactor().getMax());
        dto.getLiveLogicalFootprint().update(getLiveLogicalFootprint().getMax());
        dto.getSpaceUsedChangedPercent().update(getSpaceUsedChangedPercent().getMax());
        dto.getCompressionFactor().update(getCompressionFactor().getMax());
    }
}
