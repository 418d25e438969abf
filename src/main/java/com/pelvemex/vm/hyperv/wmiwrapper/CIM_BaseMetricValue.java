/*
 * Turns each row of a CIM_BaseMetricValue query into a Statistic stored on the matching VM or on
 * one of its disks, and returns null in every case, so results live only in those stats. The
 * InstanceID is matched first against the VM metric pattern and then against the disk pattern.
 * Group 1 gives the VM key, group 2 the metric id (or the disk key for disk rows), and group 3 the
 * disk metric id. VMs are looked up in the wrapper's vmUUIDtoVMs, so that map must already be
 * filled, as Msvm_ComputerSystem does, or every row is dropped.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import com.pelvemex.util.Util;

import java.util.regex.Matcher;

import org.openwsman.XmlNode;

/**
 * Processes CIM_BaseMetricValue results into per-VM and per-disk statistics.
 */
public class CIM_BaseMetricValue extends ProcessInterface
{
    public CIM_BaseMetricValue(WMIWrapper obj)
    {
        wmiWrapper = obj;
    }

    @Override
    public String getWqlFilter()
    {
        // The query has no WHERE clause, so every metric value on the host comes back and rows are
        // filtered one by one below.
        return "SELECT * FROM CIM_BaseMetricValue".intern();
    }

    @Override
    public Tuple process(XmlNode node)
    {
        String id = ResultsProcessor.getStringValueFromNode(node, "InstanceID");
        long aggrDuration = ResultsProcessor.getTimeStampFromWmiInterval(ResultsProcessor
                .getStringValueFromNode(node, "AggregationDuration"));
        long duration = ResultsProcessor.getTimeStampFromWmiInterval(ResultsProcessor.getStringValueFromNode(node,
                "Duration"));
        Long val = ResultsProcessor.getLongValueFromNode(node, "MetricValue");

        // isVM stays true only when the VM pattern matches. A null matcher falls back to the disk
        // pattern, and a second null means the id fits neither.
        boolean isVM = true;
        Matcher m = Util.findAllMatches(WMIWrapper.parentAndDefFromVMetricPattern, id);
        if (m == null) {
            isVM = false;
            m = Util.findAllMatches(WMIWrapper.parentAndDefFromDMetricPattern, id);
        }

        if (m == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                    + counter + " id: " + id);
            return null;
        }

        String vmUuid = m.group(1);
        String metricId = m.group(2);

        if (vmUuid == null || metricId == null || val == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                    + counter + " str1: " + vmUuid + " str2: " + metricId + " val: " + val);
            return null;
        }

        VM vm = wmiWrapper.vmUUIDtoVMs.get(vmUuid);
        if (vm == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                    + counter + " vm is null for " + id);
            return null;
        }

        if (isVM) {
            // VM stats
            vm.stats.put(metricId, new Statistic(metricId, val, aggrDuration, duration));
        } else {
            // disk stats
            VMDisk disk = vm.getDisksByHypervWmiIds().get(metricId);
            String diskMetricId = m.group(3);
            if (disk == null || diskMetricId == null) {
                logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr
                        + " counter: " + counter + " disk: " + disk + " str3: " + diskMetricId + " id: " + id);
                return null;
            }

            disk.stats.put(diskMetricId, new Statistic(diskMetricId, val, aggrDuration, duration));
        }

        return null;
    }
}
