/*
 * Turns normalized performance data points into integer resource-usage units (TRU) for each
 * virtual disk, for each VM's replication traffic and for the whole system, and smooths them over
 * a rolling window. calculateSystemTRU drives one round: it derives a backend-headroom fraction,
 * asks the performance service for the bytes in each vdisk's bottom Nth percentile, converts
 * throughput and flash use into capacity fractions, merges them into TRUs and sums them into a
 * system total. Each value is then fed into percentile smoothers, and the smoothed results are
 * written back onto the data points. The instance returned by getPelvemexResourceUnits holds the
 * cached usable flash size, the latest raw system total and the per-system, per-vdisk and per-VM
 * smoothers. Per-model weights come from Constants, scaled by an optional per-hardware-model
 * system property. The getXxxTRU methods instead copy the newest stored value from the database.
 */
package com.pelvemex.util;

import com.pelvemex.collector.Collector;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetPerfStatsSystem;
import com.pelvemex.db.transactions.GetPerfStatsVd;
import com.pelvemex.db.transactions.GetPerfStatsVm;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.Performance;
import com.pelvemex.ipc.generated.SystemConfiguration;
import com.pelvemex.ipc.generated.VirtualDisk;
import com.pelvemex.platform.Platform;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Computes and recomputes system TRU values. This is a single instance class that will compute the system TRUs when
 * performance stats data points are given. The class also handles smoothing the TRU values.
 */
public class PelvemexResourceUnits {
    /**
     * Top of the TRU scale: percentToTru multiplies a capacity fraction by this, so a fraction of
     * 1.0 with a scaling factor of 100 gives 10000.
     */
    public static int PELVEMEX_RESOURCE_UNITS_MAX = 10000;
    /**
     * Weight per frontend read IOP, used in calculateVirtualDiskResources so that IOPS times
     * weight is a fraction of capacity. Like the other weight getters, it re-reads the per-model
     * constant on each call and scales it by the normalization factor.
     */
    public static double frontendReadIopsWeight() throws IllegalArgumentException, NumberFormatException {
        return recalculateTruPerModel(Constants.getPerModelAsDouble("tru.fe.read.iops.weight"),
                "tru.fe.read.iops.weight");
    }

    public static double frontendReadBytesWeight() throws IllegalArgumentException, NumberFormatException {
        return recalculateTruPerModel(Constants.getPerModelAsDouble("tru.fe.read.bytes.weight"),
                "tru.fe.read.bytes.weight");
    }

    public static double frontendWriteIopsWeight() throws IllegalArgumentException, NumberFormatException {
        return recalculateTruPerModel(Constants.getPerModelAsDouble("tru.fe.write.iops.weight"),
                "tru.fe.write.iops.weight");
    }

    public static double frontendWriteBytesWeight() throws IllegalArgumentException, NumberFormatException {
        return recalculateTruPerModel(Constants.getPerModelAsDouble("tru.fe.write.bytes.weight"),
                "tru.fe.write.bytes.weight");
    }

    /**
     * The normalization factor for this key is the property value itself, not two minus it, so
     * raising the property raises this weight while lowering the frontend and replication weights.
     */
    public static double tgcTruWeight() throws IllegalArgumentException, NumberFormatException {
        return recalculateTruPerModel(Constants.getPerModelAsDouble("tgc.tru.weight"),
                "tgc.tru.weight");
    }

    /**
     * the maximum backend IOPS for a given system model.
     * @return
     * @throws IllegalArgumentException
     * @throws NumberFormatException
     */
    public static int backendIopsMax() throws IllegalArgumentException, NumberFormatException {
        // Read straight from the per-model constant with no normalization factor;
        // calculateNthPercentile subtracts the current backend IOPS from it.
        return Constants.getPerModelAsInt("tru.be.max.iops");
    }

    /**
     * Weight per inbound replication byte per second, applied in calculateReplicationResources;
     * the outbound weight below works the same way.
     */
    public static double replicationInWeight() throws IllegalArgumentException, NumberFormatException {
        return recalculateTruPerModel(Constants.getPerModelAsDouble("tru.replication.in.bytes.weight"),
                "tru.replication.in.bytes.weight");
    }

    public static double replicationOutWeight() throws IllegalArgumentException, NumberFormatException {
        return recalculateTruPerModel(Constants.getPerModelAsDouble("tru.replication.out.bytes.weight"),
                "tru.replication.out.bytes.weight");
    }

    /**
     * Example: a configured weight of 0.0001 with a factor of 0.8 yields 0.00008.
     */
    private static double recalculateTruPerModel(double originalValue, String key) {
        double factor = getNormalizedWeightPerMarketingModel(key);
        return originalValue * factor;
    }

    /**
     * Example: a property value of 1.2 gives 1 - 1.2 + 1 = 0.8 for every key except
     * tgc.tru.weight, which gets 1.2; a value of 1.0 leaves every weight unchanged.
     */
    private static double getNormalizedWeightPerMarketingModel(String key) {
        try {
            String hardwareModel = Platform.get().getHardwareModel();
            // The property name is the hardware model plus ".pelvemex.tru.normalized.weight". A
            // blank or absent value, or any exception including a parse failure, leaves the factor
            // at 1.0.
            String valueAsString = System.getProperty(hardwareModel + "." + "pelvemex.tru.normalized.weight");
            if (StringUtils.isNotBlank(valueAsString)) {
                if ("tgc.tru.weight".equals(key)) {
                    return Double.parseDouble(valueAsString);
                } else {
                    // normalizedWeight = 2 - specifiedNormalizedWeight
                    return 1 - Double.parseDouble(valueAsString) + 1;
                }
            }
        } catch (Exception e) {
            // ignore e.g. parse exception
        }

        return 1.0;
    }

    /**
     * Read once at class load and treated as a percentage: percentToTru divides it by 100, so 100
     * leaves the scale unchanged and 50 halves every TRU.
     */
    public static int TRU_SCALING_FACTOR             = Constants.getAsInt("pelvemex.testing.tru.scaling.factor");
    public static double TRU_FRACTION_OVER              = 0.10;
    /**
     * With b = 0.1/ln2, e^(0.1/b) = 2, so combine(0.1, 0.1) = b ln 3 ≈ 0.158 rather than 0.2. In
     * general the combined value exceeds the larger input by at most b ln 2, which is
     * TRU_FRACTION_OVER.
     */
    public static double TRU_HANSON_B                   = TRU_FRACTION_OVER / (Math.log(2));
    private final static Logger logger = Logger.getLogger("tru");
    /**
     * Created lazily by the synchronized getter below, so concurrent first calls share one object.
     */
    private static PelvemexResourceUnits PELVEMEX_RESOURCE_UNITS;
    public synchronized static PelvemexResourceUnits getPelvemexResourceUnits() {
        if (PELVEMEX_RESOURCE_UNITS == null) {
            PELVEMEX_RESOURCE_UNITS = new PelvemexResourceUnits(ServiceFactory.getSystemConfigurationService(),
                    ServiceFactory.getPerformanceService());
        }
        return PELVEMEX_RESOURCE_UNITS;
    }

    /**
     * Cloning always throws, so the shared instance cannot be duplicated through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Smoothed values report the 80th-percentile sample of the window rather than the latest or
     * the mean.
     */
    public static double SMOOTHED_TRU_PERCENTILE          = 0.80;
    // six hours of samples
    public static int    SMOOTHED_TRU_SAMPLES              = (int)(21600000L /
                                                                 Collector.CollectionIntervalMilliseconds);

    /**
     * -1 marks the size as not yet fetched; getUsableFlashSize refetches whenever it is zero or
     * less.
     */
    private long usableFlashSize = -1;

    /**
     * Four parallel parts: the actual total, its pinned share, and estimates of the total if the
     * disk were unpinned or pinned. It is filled either from resource fractions
     * (setResources/setEstimateResources, then computeTruFromResources) or from integer TRUs
     * (setTru/setEstimates). The second path clears resourcesSet, so addFrom rejects such values.
     */
    public static class TruValue {
        protected Subvalue total;
        protected Subvalue pinned;
        protected Subvalue totalIfUnpinned;
        protected Subvalue totalIfPinned;
        protected boolean resourcesSet;
        public TruValue() {
            this.clear();
        }
        /**
         * Builds new Subvalue objects, so the copy does not share mutable state with the original.
         */
        public TruValue copy() {
            TruValue ret = new TruValue();
            ret.total = this.total.copy();
            ret.pinned = this.pinned.copy();
            ret.totalIfUnpinned = this.totalIfUnpinned.copy();
            ret.totalIfPinned = this.totalIfPinned.copy();
            ret.resourcesSet = this.resourcesSet;
            return ret;
        }
        public void clear() {
            this.total  = new Subvalue();
            this.pinned = new Subvalue();
            this.totalIfPinned = new Subvalue();
            this.totalIfUnpinned = new Subvalue();
            this.resourcesSet = false;
        }
        /**
         * throughputOnly and flashOnly are fractions of system capacity; tru_ is derived from them
         * by computeTruFromResources or set directly.
         */
        private class Subvalue {
            public double throughputOnly;
            public double flashOnly;
            public int    tru_;
            public Subvalue copy() {
                Subvalue ret = new Subvalue();
                ret.throughputOnly = this.throughputOnly;
                ret.flashOnly = this.flashOnly;
                ret.tru_ = this.tru_;
                return ret;
            }
            /**
             * Example with a scaling factor of 100: flash 0.2 and throughput 0.1 give b ln(4 + 2 -
             * 1) ≈ 0.2322, which percentToTru turns into 2321.
             */
            public void computeTruFromResources() {
                double percent = combine(flashOnly, throughputOnly);
                tru_ = percentToTru(percent);
            }

            /**
             * Adds the raw fractions only; tru_ is left stale until computeTruFromResources runs
             * again, and the sums may exceed 1.
             */
            public void addFrom(Subvalue res) {
                throughputOnly += res.throughputOnly;
                flashOnly += res.flashOnly;
            }
            // R(f_1 + f_2) = b ln([e^{R(f_1)/b}] + [e^{R(f_2)/b}] - 1) where b = 0.1/ln(2)
            protected double combine(double r1, double r2) {
                // A zero input leaves the other unchanged, since b ln(e^(r/b) + 1 - 1) = r.
                return TRU_HANSON_B * Math.log(Math.exp(r1 / TRU_HANSON_B) + Math.exp(r2 / TRU_HANSON_B) - 1);
            }
            public void clear() {
                this.tru_ = 0;
                this.throughputOnly = 0;
                this.flashOnly = 0;
            }
        }
        public int totalTru() {
            return total.tru_;
        }
        public int pinnedTru() {
            return pinned.tru_;
        }
        public int truIfPinned() {
            return totalIfPinned.tru_;
        }
        public int truIfUnpinned() {
            return totalIfUnpinned.tru_;
        }
        /**
         * Recomputes all four parts and sets resourcesSet, which addFrom requires of its argument.
         */
        public void computeTruFromResources() {
            total.computeTruFromResources();
            pinned.computeTruFromResources();
            totalIfPinned.computeTruFromResources();
            totalIfUnpinned.computeTruFromResources();
            resourcesSet = true;
        }
        /**
         * Only the argument's flag is checked: a value built by setTru or setEstimates, or one
         * never computed, throws here.
         */
        public void addFrom(TruValue val) {
            if (! val.resourcesSet) {
                throw new RuntimeException("Calling sum on a TRU value with no resources set.");
            }
            total.addFrom(val.total);
            pinned.addFrom(val.pinned);
            totalIfPinned.addFrom(val.totalIfPinned);
            totalIfUnpinned.addFrom(val.totalIfUnpinned);
        }
        /**
         * Fills only the actual parts; the estimate parts and every tru_ stay untouched until
         * computeTruFromResources.
         */
        public void setResources(double throughputOnly,
                                 double flashOnly,
                                 double pinnedThroughputOnly,
                                 double pinnedFlashOnly) {
            total.throughputOnly = throughputOnly;
            total.flashOnly = flashOnly;
            pinned.throughputOnly = pinnedThroughputOnly;
            pinned.flashOnly = pinnedFlashOnly;
        }
        public void setEstimateResources(double unpinnedThroughputOnly,
                                         double unpinnedFlashOnly,
                                         double pinnedThroughputOnly,
                                         double pinnedFlashOnly) {
            totalIfUnpinned.throughputOnly = unpinnedThroughputOnly;
            totalIfUnpinned.flashOnly = unpinnedFlashOnly;
            totalIfPinned.throughputOnly = pinnedThroughputOnly;
            totalIfPinned.flashOnly = pinnedFlashOnly;
        }
        /**
         * Used for smoothed values, which carry no fractions; clearing the flag stops them from
         * being summed with addFrom.
         */
        public void setTru(int tru, int pinnedTru) {
            total.tru_ = tru;
            pinned.tru_ = pinnedTru;
            resourcesSet = false;
        }
        public void setEstimates(int unpinnedTru, int pinnedTru) {
            totalIfUnpinned.tru_ = unpinnedTru;
            totalIfPinned.tru_ = pinnedTru;
            resourcesSet = false;
        }
        /**
         * The cast truncates toward zero, so 0.23219 with factor 100 gives 2321, not 2322.
         */
        public static int percentToTru(double truAsPercent) {
            return (int)(PELVEMEX_RESOURCE_UNITS_MAX * truAsPercent * (TRU_SCALING_FACTOR / 100.0f));
        }
    };

    /**
     * Keeps the most recent `samples` ints in arrival order and reports a nearest-rank percentile
     * over them.
     */
    class Percentile {
        private double percent;
        private int samples;
        private ArrayList<Integer> history;

        Percentile(double percent, int samples) {
            this.percent = percent;
            this.samples = samples;
            history = new ArrayList<Integer>();
        }

        /**
         * Once the window is full, each new sample evicts the oldest one from the front.
         */
        public void addSample(int s) {
            history.add(new Integer(s));
            while (history.size() > samples) {
                history.remove(0);
            }
        }

        public int getValue() {
            if (history.size() > 0) {
                // Sorts a copy so that history stays in arrival order, which the oldest-first
                // eviction in addSample relies on.
                ArrayList<Integer> historySorted = (ArrayList<Integer>)history.clone();
                Collections.sort(historySorted);
                // Example: with 5 samples at 0.8, ceil(4.0) - 1 = 3, the fourth smallest; with a
                // single sample, ceil(0.8) - 1 = 0.
                int indxAtPct = (int)(Math.ceil(historySorted.size() * this.percent) - 1);
                return historySorted.get(indxAtPct).intValue();
            }
            return 0;
        }

        public int numSamples()   {
            return history.size();
        }
    }

    /**
     * Holds one percentile window per TruValue part, fed together, so all four have the same
     * sample count and empty() only needs to check one.
     */
    class TruSmoothed {
        protected Percentile pinned;
        protected Percentile total;
        protected Percentile totalIfPinned;
        protected Percentile totalIfUnpinned;
        /**
         * The round number passed by SmoothedVdTru; it is used to expire entries that were not
         * sampled in the current round.
         */
        protected long       lastTimestamp;

        public TruSmoothed() {
            double percent = PelvemexResourceUnits.SMOOTHED_TRU_PERCENTILE;
            int    samples = PelvemexResourceUnits.SMOOTHED_TRU_SAMPLES;
            pinned = new Percentile(percent, samples);
            total = new Percentile(percent, samples);
            totalIfPinned = new Percentile(percent, samples);
            totalIfUnpinned = new Percentile(percent, samples);
        }

        /**
         * Each part is ranked independently, so the four reported values may come from different
         * rounds. The result is built with setTru/setEstimates, so it cannot be passed to addFrom.
         */
        public TruValue currentValue() {
            TruValue ret = new TruValue();
            ret.setTru(total.getValue(), pinned.getValue());
            ret.setEstimates(totalIfUnpinned.getValue(), totalIfPinned.getValue());
            return ret;
        }

        /**
         * Stamps timestamp 0; the system smoother uses this form and is never expired.
         */
        public void addSample(TruValue tru) {
            addSample(0, tru);
        }

        public void addSample(long timestamp, TruValue tru) {
            pinned.addSample(tru.pinnedTru());
            total.addSample(tru.totalTru());
            totalIfUnpinned.addSample(tru.truIfUnpinned());
            totalIfPinned.addSample(tru.truIfPinned());
            lastTimestamp = timestamp;
        }

        public boolean empty()    {
            return pinned.numSamples() == 0;
        }
        public long lastUpdate() {
            return lastTimestamp;
        }
    }

    /**
     * Smooths per-disk values under "vmId/vdiskId" keys and per-VM values under vmId, while vmRaw
     * accumulates each VM's raw fractions for the current round. A round is: incrementTimestamp,
     * then smoothTru for every entry, then roundFinished. Entries not sampled during a round are
     * dropped at its end.
     */
    private class SmoothedVdTru {
        private HashMap<String, TruSmoothed>  vds;
        private HashMap<String, TruSmoothed>  vms;
        private HashMap<String, TruValue>     vmRaw;
        private long timestamp;

        public SmoothedVdTru() {
            vds = new HashMap<String, TruSmoothed>();
            vms = new HashMap<String, TruSmoothed>();
            vmRaw = new HashMap<String, TruValue>();
            timestamp = 0;
        }

        /**
         * Must run before the round's smoothTru calls, so that entries updated this round carry
         * the new number and skipped ones carry a smaller one for the expiry checks.
         */
        public void incrementTimestamp() {
            timestamp++;
        }
        /**
         * Returns the smoothed value for one disk and adds the raw value into the VM's running
         * sum. tru must have resourcesSet true, otherwise addFrom throws.
         */
        public TruValue smoothTru(String vmId, String vdiskId, TruValue tru) {
            TruSmoothed smoothedTru = vds.get(vmId + "/" + vdiskId);
            if (smoothedTru == null) {
                smoothedTru = new TruSmoothed();
                vds.put(vmId + "/" + vdiskId, smoothedTru);
            }
            smoothedTru.addSample(timestamp, tru);
            TruValue ret = smoothedTru.currentValue();

            TruValue vmRawTru = vmRaw.get(vmId);
            if (vmRawTru == null) {
                vmRawTru = new TruValue();
                vmRaw.put(vmId, vmRawTru);
            }
            // The VM's TRU is later computed from these summed fractions through combine, not by
            // adding disk TRUs.
            vmRawTru.addFrom(tru);
            return ret;
        }
        /**
         * VMs are smoothed first so that those seen this round get the current stamp before the
         * expiry passes run; clearUnusedVms then resets vmRaw last.
         */
        public void roundFinished() {
            smoothVmTrus();
            clearUnusedVirtualDisks();
            clearUnusedVms();
        }

        protected void smoothVmTrus() {
            // add to vm entry
            Collection<String> keys = vmRaw.keySet();
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                TruValue v = vmRaw.get(key);
                // The summed fractions have no TRU until this call, and it also sets resourcesSet
                // on the value being sampled.
                v.computeTruFromResources();
                TruSmoothed smoothed = vms.get(key);
                if (smoothed == null)  {
                    smoothed = new TruSmoothed();
                    vms.put(key, smoothed);
                }
                smoothed.addSample(timestamp, v);
            }
        }

        protected void clearUnusedVirtualDisks() {
            // clean out vd values that have expired.

            Collection<String> keys = vds.keySet();
            Iterator<String> iter = keys.iterator();
            List<String> toRemove = new ArrayList<String>();
            while (iter.hasNext()) {
                String key = iter.next();
                TruSmoothed ts = vds.get(key);
                // Round numbers only grow, so any entry not sampled since the last increment has a
                // smaller lastUpdate.
                if (ts.lastUpdate() < timestamp) {
                    // not updated this round, so add it to the list of entries to remove.
                    toRemove.add(key);
                }
            }
            // Keys are collected first and removed after the scan, because removing from a HashMap
            // while iterating its key set throws ConcurrentModificationException.
            iter = toRemove.iterator();
            while (iter.hasNext()) {
                vds.remove(iter.next());
            }
        }

        protected void clearUnusedVms() {
            // clean out vm values that have expired.

            Collection<String> keys = vms.keySet();
            Iterator<String> iter = keys.iterator();
            List<String> toRemove = new ArrayList<String>();
            while (iter.hasNext()) {
                String key = iter.next();
                TruSmoothed ts = vms.get(key);
                if (ts.lastUpdate() < timestamp) {
                    // not updated this round, so add it to the list of entries to remove.
                    toRemove.add(key);
                }
            }
            iter = toRemove.iterator();
            while (iter.hasNext()) {
                vms.remove(iter.next());
            }
            // A fresh map makes the next round's VM sums start from zero.
            vmRaw = new HashMap<String, TruValue>();
        }
        /**
         * If no entry exists for the uuid, vms.get returns null and this throws
         * NullPointerException; calculateSystemTRU only asks for VMs that it passed to smoothTru
         * in the same round.
         */
        public TruValue vmTru(String uuid) {
            return vms.get(uuid).currentValue();
        }
    }

    /**
     * vdTRUSmoothed holds the per-disk and per-VM smoothers, systemTRU the latest raw system
     * total, and systemTRUSmoothed the system-wide percentile window.
     */
    private SmoothedVdTru vdTRUSmoothed    ;
    private TruValue systemTRU;
    private TruSmoothed systemTRUSmoothed;

    private SystemConfiguration.Iface systemConfigurationService;
    private Performance.Iface performanceService;
    /**
     * reset uses neither service, so it can run before they are assigned.
     */
    public PelvemexResourceUnits(SystemConfiguration.Iface scIf, Performance.Iface perfIf) {
        this.reset();
        this.systemConfigurationService = scIf;
        this.performanceService = perfIf;
    }

    /**
     * Discards all raw and smoothing history, but keeps the cached usable flash size.
     */
    public void reset() {
        systemTRU = new TruValue();
        systemTRUSmoothed = new TruSmoothed();
        vdTRUSmoothed = new SmoothedVdTru();
    }

    /**
     * calculateSetTRU passes false, so the service is queried only once unless it returned zero or
     * a negative size, which triggers a fresh query on the next call.
     */
    private long getUsableFlashSize(boolean forceUpdate) throws TException {
        // cached; only refreshed when forced or not yet known.
        if (forceUpdate || usableFlashSize <= 0) {
            usableFlashSize = systemConfigurationService.getUsableFlashSize();
            logger.trace("getUsableFlashSize: update = " + new Long(usableFlashSize / (1024*1024)).toString() +
                    " MBytes");
        }
        return usableFlashSize;
    }

    /**
     * Throughput is the weighted sum of IOPS and bytes per second, capped at 1. Flash is expressed
     * both as a pinned fraction and as an unpinned fraction. A pinned disk's actual total and
     * pinned share both use the pinned flash fraction, while an unpinned disk uses the unpinned
     * fraction and has a zero pinned share.
     */
    private TruValue calculateVirtualDiskResources(long flashInSystem,
                                                   double averageFlashPerLogicalByte,
                                                   int pinned,
                                                   long pinningWrittenSize,
                                                   long flashBytes,
                                                   long flashBytesInBottomN,
                                                   int readIOPS, int writeIOPS,
                                                   long readBytesPs, long writeBytesPs)
            throws IllegalArgumentException, NumberFormatException{
            logger.trace("calculateVirtualDiskResources: pinned = " + new Integer(pinned).toString() +
                        " flashBytes = " + new Long(flashBytes).toString() +
                        " flashBytesInBottomN = " + new Long(flashBytesInBottomN).toString() +
                        " pinningWrittenSize = " + new Long(pinningWrittenSize).toString() +
                        " readIOPS = " + new Integer(readIOPS).toString() +
                        " writeIOPS  = " + new Integer(writeIOPS).toString() +
                        " readBytesPs = " + new Long(readBytesPs).toString() +
                        " writeBytesPs  = " + new Long(writeBytesPs).toString());
        TruValue tru = new TruValue();
        // Example: 1000 read IOPS at a weight of 0.0001 and no other traffic give 0.1.
        double throughputOnly = readIOPS * frontendReadIopsWeight() +
                                readBytesPs * frontendReadBytesWeight() +
                                writeIOPS * frontendWriteIopsWeight() +
                                writeBytesPs * frontendWriteBytesWeight();
        logger.trace("calculateVirtualDiskResources: throughputOnly = " + new Double(throughputOnly).toString());
        // Only throughput is capped; the flash fractions can exceed 1.
        if (throughputOnly > 1.0) {
            throughputOnly = 1.0;
        }

        /*
         * The flashOnly value is split into 2 parts, for pinned and unpinned.
         * Pinned flashOnly is the pinned written bytes scaled by the average flash per logical byte, as a fraction
         * of the flash in the system.
         * Unpinned flashOnly is the bytes in flash minus the bytes in the bottom Nth percentile, as a fraction of
         * the flash in the system.
         */
        double pinnedFlashOnly = (pinningWrittenSize * averageFlashPerLogicalByte) / flashInSystem;
            logger.trace("calculateVirtualDiskResources: pinned flashOnly = " + new Double(pinnedFlashOnly).toString());
        double unpinnedFlashOnly;
        // Example: 3 GiB in flash, 1 GiB of it in the bottom N, and 100 GiB of usable flash give
        // 0.02; when the bottom-N bytes reach or exceed the flash bytes, the fraction is 0.
        if (flashBytes > flashBytesInBottomN) {
            unpinnedFlashOnly = (double)(flashBytes - flashBytesInBottomN) / (double)flashInSystem;
        } else {
            unpinnedFlashOnly = 0.0;
        }
            logger.trace("calculateVirtualDiskResources: unpinned flashOnly = " +
                    new Double(unpinnedFlashOnly).toString() + " (exact)");
        // Any nonzero value from the pinning map counts as pinned.
        if (pinned == 0) {
            tru.setResources(throughputOnly, unpinnedFlashOnly,
                    0.0f, 0.0f);
        } else {
            tru.setResources(throughputOnly, pinnedFlashOnly,
                    throughputOnly, pinnedFlashOnly);
        }
        // Both estimates are filled whatever the current pinning, so callers can see the effect of
        // switching it.
        tru.setEstimateResources(throughputOnly, unpinnedFlashOnly,
                                 throughputOnly, pinnedFlashOnly);
        // Also sets resourcesSet, which the addFrom calls in calculateSetTRU require.
        tru.computeTruFromResources();
            logger.trace("calculateVirtualDiskResources: pinned TRU = " + new Long(tru.truIfPinned()).toString() +
                    " unpinned TRU = " + new Long(tru.truIfUnpinned()).toString());
        return tru;
    }

    /**
     * Replication uses no flash, so combine returns the throughput unchanged and the TRU is just
     * percentToTru of the capped throughput; the pinned share is zero and both estimates equal the
     * total.
     */
    private TruValue calculateReplicationResources(long replicationIn, long replicationOut)
            throws IllegalArgumentException, NumberFormatException {
        TruValue tru = new TruValue();
        double throughputOnly = replicationIn * replicationInWeight() +
                                replicationOut * replicationOutWeight();
        logger.trace("calculateReplicationResources: throughputOnly = " + new Double(throughputOnly).toString());
        if (throughputOnly > 1.0) {
            throughputOnly = 1.0;
        }
        tru.setResources(throughputOnly, 0.0f, 0.0f, 0.0f);
        tru.setEstimateResources(throughputOnly, 0.0f, throughputOnly, 0.0f);
        tru.computeTruFromResources();
        logger.trace("calculateReplicationResources: TRU = " + new Long(tru.totalTru()).toString());
        return tru;
    }

    /**
     * Returns one value per data point; calculateSetTRU pairs the list with the data points by
     * position, so the order must match.
     */
    public List<Long> getBytesInBottomNthPercentile(
            Collection<PerfStatsNormalizedVdDataPoint> vdDataPoints,
            double nthPercentile) throws TException {
        // We need pelvemex uuids in the perf data.
        ArrayList<VirtualDisk> vdIds = new ArrayList<VirtualDisk>();
        for (PerfStatsNormalizedVdDataPoint vd : vdDataPoints) {
            // Perf data carries vCenter ids. The performance service is queried with the mapped
            // Pelvemex ids.
            String pelvemexId = UuidAssociation.getInstance().getPelvemexUuid(vd.vcenter_uuid);
            // Pairs the mapped id with the data point's vdisk_uuid, in the same order as
            // vdDataPoints.
            vdIds.add(new VirtualDisk(pelvemexId, vd.vdisk_uuid));
        }
        // get the bytes
        return performanceService.bytesInBottomNthPercentile(vdIds, nthPercentile);
    }

    /**
     * vdTrus holds the per-disk values in input order, followed by the per-VM replication values;
     * calculateSystemTRU and printHighestVdisks walk it in that same order.
     */
    class TruSet {
        public TruValue    total;
        public List<TruValue> vdTrus;
        public TruSet() {
            this.total = new TruValue();
            vdTrus = new ArrayList<TruValue>();
        }
    };

    /**
     * Computes the fraction of frontend IOPS that the remaining backend IOPS can serve.
     * @param dp
     * @return
     * @throws IllegalArgumentException
     * @throws NumberFormatException
     */
    public double calculateNthPercentile(PerfStatsNormalizedSystemDataPoint dp) throws IllegalArgumentException, NumberFormatException {
        // first calculate # read + # write
        long frontendIOPS = dp.write_iops + dp.read_iops;
        // second, calculate the backend iops
        long backendIOPS = dp.write_iops_extent + dp.read_iops_extent;

        // the remaining backend capacity in ops is calculated as max_iops - backendIops
        // if more than frontendIops, then nthPercentile is 1
        // otherwise, nthPercentile = remaining / frontendIops
        double nthPercentile;
        // Example: 10000 frontend IOPS, 45000 backend IOPS and a maximum of 50000 give 5000 /
        // 10000 = 0.5. Backend load above the maximum gives 0, and no frontend IO gives 1.
        if (frontendIOPS > 0) {
            double beIOPSRemaining = backendIopsMax() - backendIOPS;
            if (beIOPSRemaining < 0) {
                beIOPSRemaining = 0;
            }
            nthPercentile = beIOPSRemaining / ( double )frontendIOPS;
            if (nthPercentile > 1.0) {
                nthPercentile = 1;
            }
        } else {
            nthPercentile = 1;
        }
        return nthPercentile;
    }
    /**
     * Computes the TRU values of each vdisk and of each VM's replication traffic, and their total.
     * @param nthPercentile
     * @param vdDataPoints
     * @param vmDataPoints
     * @param vmVdUUIDPinnedMap
     * @param averageFlashPerLogicalByte
     * @return
     * @throws TException
     * @throws IllegalArgumentException
     * @throws NumberFormatException
     */
    public TruSet calculateSetTRU(double nthPercentile,
                Collection<PerfStatsNormalizedVdDataPoint> vdDataPoints,
                Collection<PerfStatsNormalizedVmDataPoint> vmDataPoints,
                Map<String, Integer> vmVdUUIDPinnedMap,
                double averageFlashPerLogicalByte)
            throws TException, IllegalArgumentException, NumberFormatException {
        // The total accumulates raw fractions from every disk and replication entry, and its TRU
        // is computed once at the end.
        TruSet results = new TruSet();

        // for each VdDataPoint, get the bytes in its Nth percentile.
        List<Long> bytesInBottomNthPercentile = getBytesInBottomNthPercentile(vdDataPoints, nthPercentile);
        // iterate and calculate TRU values
        long flashInSystem = getUsableFlashSize(false);
        Iterator<Long> bytesInBottomIter = bytesInBottomNthPercentile.iterator();
        for (PerfStatsNormalizedVdDataPoint vdData : vdDataPoints) {
            // The key is vcenter uuid and vdisk uuid joined by "/"; a disk missing from the map is
            // treated as unpinned.
            Integer pinnedInteger = vmVdUUIDPinnedMap.get(vdData.vcenter_uuid + "/" + vdData.vdisk_uuid);
            int pinned = pinnedInteger != null ? pinnedInteger : 0;
            TruValue tru = calculateVirtualDiskResources(
                                    flashInSystem,
                                    averageFlashPerLogicalByte,
                                    pinned,
                                    vdData.pinning_written_bytes,
                                    vdData.bytes_in_flash,
                                    bytesInBottomIter.next(),
                                    vdData.read_iops,
                                    vdData.write_iops,
                                    vdData.read_bytes_ps,
                                    vdData.write_bytes_ps);
            results.total.addFrom(tru);
            results.vdTrus.add(tru);
        }
        // Replication entries are appended after all disk entries, once per VM data point.
        for (PerfStatsNormalizedVmDataPoint vmData : vmDataPoints) {
            // Inbound replication is destination throughput and outbound is source throughput,
            // each including the one-shot variant.
            long replicationIn = vmData.dst_repl_logical_throughput +
                                vmData.dst_oneshot_repl_logical_throughput;

            long replicationOut = vmData.src_repl_logical_throughput +
                                 vmData.src_oneshot_repl_logical_throughput;
            TruValue tru = calculateReplicationResources(replicationIn, replicationOut);
            results.total.addFrom(tru);
            results.vdTrus.add(tru);
        }
        // Merges the summed flash and throughput fractions through combine; for example, 0.2 flash
        // and 0.1 throughput give a TRU of 2321 at factor 100.
        results.total.computeTruFromResources();
        return results;
    }

    /**
     * Computes and sets systemTRU, and sets the smoothed TRU values on the given data points.
     * @param dp
     * @param vdDataPoints
     */
    public void calculateSystemTRU(
                    PerfStatsNormalizedSystemDataPoint dp,
                    Collection<PerfStatsNormalizedVdDataPoint> vdDataPoints,
                    Collection<PerfStatsNormalizedVmDataPoint> vmDataPoints,
                    Map<String, Integer> vmVdUUIDPinnedMap,
                    double averageFlashPerLogicalByte)
        throws TException, IllegalArgumentException, NumberFormatException {
        // The instance lock serializes rounds, since the smoothers and the timestamp are
        // unsynchronized shared state.
        synchronized (this) {
            double nthPercentile = calculateNthPercentile(dp);
            TruSet trus = calculateSetTRU(nthPercentile, vdDataPoints, vmDataPoints,
                    vmVdUUIDPinnedMap, averageFlashPerLogicalByte);
            // Incremented before any smoothTru call of this round, so the expiry in roundFinished
            // can tell entries updated now from stale ones.
            vdTRUSmoothed.incrementTimestamp();
            // Copied so that systemTRU does not share Subvalue objects with the TruSet.
            systemTRU = trus.total.copy();

            // The system smoother is sampled with timestamp 0 and never expires.
            systemTRUSmoothed.addSample(systemTRU);

            dp.tru = systemTRUSmoothed.currentValue();

            // Now double back through to assign TRU values to each VD

            Iterator<TruValue> truIter = trus.vdTrus.iterator();
            // Consumes the disk entries at the head of vdTrus, in the order calculateSetTRU
            // produced them.
            for (PerfStatsNormalizedVdDataPoint vdData : vdDataPoints) {
                vdData.tru = vdTRUSmoothed.smoothTru(vdData.vcenter_uuid, vdData.vdisk_uuid, truIter.next());
            }

            for (PerfStatsNormalizedVmDataPoint vmData : vmDataPoints) {
                // The remaining entries are replication values; they go only into each VM's sum
                // and are not stored on any data point.
                vdTRUSmoothed.smoothTru(vmData.vcenter_uuid, "REPLICATION_TRAFFIC", truIter.next());
            }
            // Must follow every smoothTru call, so that each VM's raw sum is complete before it is
            // sampled.
            vdTRUSmoothed.roundFinished();
            // Each VM here had a smoothTru call at the previous step, so its smoothed entry
            // exists.
            for (PerfStatsNormalizedVmDataPoint vmData : vmDataPoints) {
                vmData.tru = vdTRUSmoothed.vmTru(vmData.vcenter_uuid);
            }
            logger.info("calculateSystemTRU:totalRaw: " + new Integer(systemTRU.totalTru()).toString() +
                         ", pinnedRaw: " + new Integer(systemTRU.pinnedTru()).toString() +
                         ", smoothed: " + new Integer(systemTRUSmoothed.currentValue().totalTru()).toString() +
                         ", pinnedSmoothed: " + new Integer(systemTRUSmoothed.currentValue().pinnedTru()).toString() +
                         ", backendIOPS: " + new Integer(dp.write_iops_extent + dp.read_iops_extent).toString() +
                         ", frontendIOPS: " + new Integer(dp.write_iops + dp.read_iops).toString() +
                         ", nthPercentile: " + new Double(nthPercentile).toString() +
                         ", flashFraction: " + new Double(systemTRU.total.flashOnly) +
                         ", throughputFraction: " + new Double(systemTRU.total.throughputOnly));

            // The logged TRUs are the raw per-disk values, not the smoothed ones.
            printHighestVdisks(trus, vdDataPoints);
        }
    }

    /**
     * Number of disks with the highest TRU that printHighestVdisks logs.
     */
    private static int NumToPrint = 5;
    private static class VdPrint {
        public PerfStatsNormalizedVdDataPoint data;
        public TruValue tru;
        public VdPrint(PerfStatsNormalizedVdDataPoint d, TruValue t) {
            data = d;
            tru = t;
        }
    }
    /**
     * Sorts by descending totalTru.
     */
    private static Comparator<VdPrint> compareTruEntries = new Comparator<VdPrint>() {
        public int compare(VdPrint left, VdPrint right) {
            return (right.tru.totalTru() - left.tru.totalTru());
        }
    };
    /**
     * Each time the list grows to six entries, it is sorted in descending order and the lowest
     * entry is dropped. With five or fewer disks, the entries are logged in input order. Only the
     * disk entries are read, since vdDataPoints covers the head of vdTrus.
     */
    private void printHighestVdisks(TruSet trus, Collection<PerfStatsNormalizedVdDataPoint> vdDataPoints) {
        // keep the vdisks with the highest TRU, dropping the lowest once the list is full
        ArrayList<VdPrint> top = new ArrayList<VdPrint>();

       Iterator<TruValue> truIter = trus.vdTrus.iterator();
       for (PerfStatsNormalizedVdDataPoint v : vdDataPoints) {
           top.add(new VdPrint(v, truIter.next()));
           if (top.size() > NumToPrint) {
               Collections.sort(top, PelvemexResourceUnits.compareTruEntries);
               top.remove(top.size() - 1);
	   }
       }
       for (VdPrint v : top) {
            logger.info("calculateVdTRU: vm: " + v.data.vcenter_uuid +
                        ", disk: " + v.data.vdisk_uuid +
                        ", totalTru: " + new Integer(v.tru.totalTru()).toString() +
                        ", flashFractionUnpinned: " + new Double(v.tru.totalIfUnpinned.flashOnly) +
                        ", flashFractionPinned: " + new Double(v.tru.totalIfPinned.flashOnly) +
                        ", throughputFraction: " + new Double(v.tru.total.throughputOnly));
        }
    }
    /**
     * Takes the newest stored system data point (descending order, limit 1) and copies its TRU;
     * with no stored rows the result is an all-zero TruValue.
     */
    public void getSystemTRU(PerfStatsNormalizedSystemDataPoint dp) throws PersistenceException {
        ArrayList<PerfStatsNormalizedSystemDataPoint> tmp = new GetPerfStatsSystem().systemPerfStats(null, null, DatabaseOperation.Ordering.DESCENDING, 1);
        if (tmp.size() > 0) {
            PerfStatsNormalizedSystemDataPoint lastDp = tmp.get(0);
            dp.tru = lastDp.tru.copy();
        } else {
            dp.tru = new TruValue();
        }
    }
    /**
     * Same as getSystemTRU, but limited to the data point's vcenter_uuid.
     */
    public void getVmTRU(PerfStatsNormalizedVmDataPoint dp) throws PersistenceException {
        ArrayList<PerfStatsNormalizedVmDataPoint> tmp = new GetPerfStatsVm().vmPerfStats(null, null, DatabaseOperation.Ordering.DESCENDING, 1, dp.vcenter_uuid);
        if (tmp.size() > 0) {
            PerfStatsNormalizedVmDataPoint lastDp = tmp.get(0);
            dp.tru = lastDp.tru.copy();
        } else {
            dp.tru = new TruValue();
        }
    }
    /**
     * Same lookup, limited to both the VM's vcenter_uuid and the vdisk_uuid.
     */
    public void getVdTRU(PerfStatsNormalizedVdDataPoint dp) throws PersistenceException {
        ArrayList<PerfStatsNormalizedVdDataPoint> tmp = new GetPerfStatsVd().vdPerfStats(null, null, DatabaseOperation.Ordering.DESCENDING, 1, dp.vcenter_uuid, dp.vdisk_uuid);
        if (tmp.size() > 0) {
            PerfStatsNormalizedVdDataPoint lastDp = tmp.get(0);
            dp.tru = lastDp.tru.copy();
        } else {
            dp.tru = new TruValue();
        }
    }

    /**
     * Counts the live per-disk smoothers, including the per-VM replication entries stored under
     * the same map.
     */
    public long numDisks() {
        return vdTRUSmoothed.vds.size();
    }

    /**
     * Counts the VMs whose smoothed entries survived the last round.
     */
    public long numSmoothedVms() {
        return vdTRUSmoothed.vms.size();
    }
}
