/*
 * Turns query results already held on a WMIWrapper into tuples and model objects, and supplies
 * static helpers that read typed values from XmlNodes. processEnumerateHelper picks the stored
 * result list for a tuple's process interface and passes each document to processDoc. Parent-disk
 * lookup records parents in the wrapper's parentVHDs map, which persists across calls.
 * appendDiskToVM links a disk into a VM's disk maps, disk modes and recovery file paths.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import com.pelvemex.util.Util;
import com.pelvemex.vm.SharedDiskMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.openwsman.XmlDoc;
import org.openwsman.XmlNode;

public class ResultsProcessor {
    WMIWrapper wmiWrapper;

    private static final Logger logger = Logger.getLogger("hyperv");

    static final long MS_PER_S = 1000;
    static final long MS_PER_MIN = 60000;
    static final long MS_PER_H = 3600000;
    static final long MS_PER_D = 86400000;
    /**
     * This constant and MS_PER_Y exceed int range, hence the L suffix: 30 * 86,400,000 =
     * 2,592,000,000 and 12 * that = 31,104,000,000.
     */
    static final long MS_PER_MON = 2592000000L;
    static final long MS_PER_Y = 31104000000L;

    public ResultsProcessor(WMIWrapper wmiWrapper) {
        this.wmiWrapper = wmiWrapper;
    }

    /**
     * Builds no query of its own; it reads lists the wrapper already holds. Metric-value
     * interfaces read every VM's list in VMsforBaseMetricValue through a fresh
     * CIM_BaseMetricValue. Any other interface reads the list stored in enumerateResults under its
     * WQL filter. Missing results give an empty list, never null.
     */
    public List<Tuple> processEnumerateHelper(Tuple tuple) {
        List<Tuple> list = new ArrayList<Tuple>();
        if (tuple.processInterface instanceof CIM_BaseMetricValue) {
            CIM_BaseMetricValue metricValue = new CIM_BaseMetricValue(wmiWrapper);
            if (wmiWrapper.VMsforBaseMetricValue.keySet() == null) {
                return list;
            }
            for (String currentVM : wmiWrapper.VMsforBaseMetricValue.keySet()) {

                // A null VM key or a null list ends the walk and returns only what earlier VMs
                // produced.
                if (currentVM == null || wmiWrapper.VMsforBaseMetricValue.get(currentVM) == null) {
                    return list;
                }
                for (XmlDoc result : wmiWrapper.VMsforBaseMetricValue.get(currentVM)) {
                    list.addAll(metricValue.processDoc(result));
                }
            }
        } else {
            if (wmiWrapper.enumerateResults.get(tuple.processInterface.getWqlFilter()) == null) {
                logger.debug("null results from WMI: " + tuple.processInterface.getWqlFilter() + " addr: " + wmiWrapper.addr);
                return list;
            }
            // count includes null documents, so the zero-items message appears only when the
            // stored list is empty.
            int count = 0;
            for (XmlDoc doc : wmiWrapper.enumerateResults.get(tuple.processInterface.getWqlFilter())) {
                if (doc != null) {
                    list.addAll(tuple.processInterface.processDoc(doc));
                } else {
                    logger.debug("null doc from WMI: " + tuple.processInterface.getWqlFilter() + " addr: " + wmiWrapper.addr);
                }
                count++;
            }
            logger.debug("Processed " + tuple.processInterface.counter + " of " + tuple.processInterface.total + " objects for " + tuple.processInterface.getWqlFilter() + " on "
                    + tuple.processInterface.wmiWrapper.addr);

            if (count == 0) {
                logger.debug("zero items from WMI: " + tuple.processInterface.getWqlFilter() + " addr: " + wmiWrapper.addr);
            }
        }
        return list;
    }

    // Looks up the parent of the given disk and returns a shared VMDisk for that parent path
    public VMDisk processGetVirtualHardDiskSettingData(Tuple nodeAndVhd) {
        if (nodeAndVhd == null) {
            return null;
        }
        XmlNode node = nodeAndVhd.node;

        VMDisk vhd = nodeAndVhd.disk;
        if (vhd == null) {
            return null;
        }

        // With a null local path the lookup is skipped, and any parent already set on the disk is
        // kept.
        if (vhd.path() != null) {
            // The disk's local path gets "/pelvemex/" prepended to form the path passed on as
            // cifsPath. A null result means the disk has no parent, and this returns null.
            vhd.parent = getParentDiskInfo(wmiWrapper.addr, "/pelvemex/" + vhd.path(), vhd.displayPath);
        }
        if (vhd.parent == null) {
            return null;
        }

        // The first child that names a parent path creates its entry. A later child naming the
        // same path marks that entry shared and gets the same object back.
        VMDisk disk = wmiWrapper.parentVHDs.get(vhd.parent);
        if (disk == null) {
            disk = new VMDisk(vhd.parent);
            wmiWrapper.parentVHDs.put(vhd.parent, disk);
        } else {
            disk.isShared(true);
        }
        return disk;
    }

    /**
     * Delegates to HyperVWinrmUtil; being protected and non-static, a subclass can replace the
     * lookup.
     */
    protected String getParentDiskInfo(String hypervIp, String cifsPath, String absoluteChildPath) {
        return HyperVWinrmUtil.getParentDiskInfo(hypervIp, cifsPath, absoluteChildPath);
    }

    /**
     * Groups 2 to 8 of the match are read as year, month, day, hour, minute, second and fraction,
     * and a blank group counts as zero. Blank or one-character input, no match, or an unparsable
     * group all give 0. For example, day 1, hour 2, minute 3, second 4 and fraction .5 give
     * 86,400,000 + 7,200,000 + 180,000 + 4,000 + 500 = 93,784,500.
     */
    public static long getTimeStampFromWmiInterval(String interval) {
        long totalTime = 0;
        if (StringUtils.isBlank(interval) || interval.equals(" ")) {
            return totalTime;
        }
        if (interval != null && interval.length() > 1) {
            Matcher match = Util.findAllMatches(WMIWrapper.intervalPattern, interval);
            String negative = null;
            String year = null;
            String month = null;
            String day = null;
            String hour = null;
            String minute = null;
            String second = null;
            String subSecond = null;

            if (match != null) {
                negative = match.group(1);

                year = match.group(2);
                if (StringUtils.isBlank(year) || year.equals(" ")) {
                    year = "0";
                }
                month = match.group(3);
                if (StringUtils.isBlank(month) || month.equals(" ")) {
                    month = "0";
                }
                day = match.group(4);
                if (StringUtils.isBlank(day) || day.equals(" ")) {
                    day = "0";
                }
                hour = match.group(5);
                if (StringUtils.isBlank(hour) || hour.equals(" ")) {
                    hour = "0";
                }
                minute = match.group(6);
                if (StringUtils.isBlank(minute) || minute.equals(" ")) {
                    minute = "0";
                }
                second = match.group(7);
                if (StringUtils.isBlank(second) || second.equals(" ")) {
                    second = "0";
                }
                subSecond = match.group(8);
                if (StringUtils.isBlank(subSecond) || subSecond.equals(" ")) {
                    // ".0" keeps Double.parseDouble valid for an empty fraction. The fraction is
                    // truncated to whole milliseconds, so .0005 adds 0.
                    subSecond = ".0";
                }

                // 1 year = 12 * 30 days = 360 days
                // 1 month = 30 days
                try {
                    // totalTime is assigned only after every parse succeeds, so one bad group
                    // leaves 0 rather than a partial sum.
                    totalTime = Long.parseLong(year) * MS_PER_Y + Long.parseLong(month) * MS_PER_MON + Long.parseLong(day) * MS_PER_D + Long.parseLong(hour) * MS_PER_H + Long.parseLong(minute)
                            * MS_PER_MIN + Long.parseLong(second) * MS_PER_S + (long) (Double.parseDouble(subSecond) * MS_PER_S);
                } catch (NumberFormatException e) {
                    logger.error("Throwing NumberFormatException due to interval = " + interval);
                }

            }

        }
        return totalTime;
    }

    /**
     * Returns the named child's text, or null if node, key or child is missing; the typed getters
     * below build on it.
     */
    public static String getStringValueFromNode(XmlNode node, String key) {
        if (node == null) {
            return null;
        }
        if (key == null) {
            return null;
        }
        XmlNode valueNode = node.get(key, null);
        if (valueNode != null) {
            return valueNode.toString();
        }
        return null;
    }

    /**
     * Null when the value is absent, blank or not a valid long. A parse failure is logged at debug
     * level, not thrown.
     */
    public static Long getLongValueFromNode(XmlNode node, String key) {
        String valueString = getStringValueFromNode(node, key);
        if (StringUtils.isNotBlank(valueString)) {
            try {
                return Long.valueOf(valueString);
            } catch (NumberFormatException e) {
                logger.debug("Could not parse " + valueString + " for " + node);
                return null;
            }
        }
        return null;
    }

    /**
     * Same rules with Short range, so "40000" gives null.
     */
    public static Short getShortValueFromNode(XmlNode node, String key) {
        String valueString = getStringValueFromNode(node, key);
        if (StringUtils.isNotBlank(valueString)) {
            try {
                return Short.valueOf(valueString);
            } catch (NumberFormatException e) {
                logger.debug("Could not parse " + valueString + " for " + node);
                return null;
            }
        }
        return null;
    }

    /**
     * "3000000000" parses as a Long but gives null here.
     */
    public static Integer getIntegerValueFromNode(XmlNode node, String key) {
        String valueString = getStringValueFromNode(node, key);
        if (StringUtils.isNotBlank(valueString)) {
            try {
                return Integer.valueOf(valueString);
            } catch (NumberFormatException e) {
                logger.debug("Could not parse " + valueString + " for " + node);
                return null;
            }
        }
        return null;
    }

    public static boolean getBooleanValueFromNode(XmlNode node, String key) {
        String valueString = getStringValueFromNode(node, key);
        return getBooleanValueFromString(valueString);
    }

    /**
     * Only a case-insensitive "true" gives true; null and any other text, including "1", give
     * false.
     */
    public static boolean getBooleanValueFromString(String value) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null and changes nothing if an argument is null, the disk has no id, or no VM is
     * stored under key. Each call appends one mode entry, RSVD or NONE, so attaching a disk twice
     * adds two entries. The guid mapping is added only when the disk has a local path.
     */
    public static VM appendDiskToVM(Map<String, VM> map, String key, VMDisk value) {
        if (map == null || key == null || value == null) {
            return null;
        }
        if (value.id() == null) {
            logger.debug("Discarding disk " + value.displayPath() + " because disk uuid is null.");
            return null;
        }
        VM ret = map.get(key);
        if (ret == null) {
            return null;
        }
        if (value.getSharedMode() == SharedDiskMode.RSVD) {
            ret.getDiskModes().add(SharedDiskMode.RSVD);
        } else {
            ret.getDiskModes().add(SharedDiskMode.NONE);
        }

        // Update ret's disksByHypervWmiIds
        ret.getDisksByHypervWmiIds().put(value.id(), value);

        // Update ret's hypervGuidsToHypervWmiIds mapping
        String hypervGuid = VMDisk.HyperVVirtualDiskPelvemexUuid(value);
        if (hypervGuid != null) {
            ret.hypervGuidsToHypervWmiIds.put(hypervGuid, value.id());
        }
        ret.addRecoveryFile(value.displayPath());
        return ret;
    }

}
