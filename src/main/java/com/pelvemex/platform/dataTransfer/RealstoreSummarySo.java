package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

@XStreamAlias("RealstoreSummarySo")
public class RealstoreSummarySo extends Deserializable {
    //FileSystem Stats
    public Date date;
    /**
     * Every field below starts at zero or empty, so a partly filled summary carries values rather
     * than nulls. The date field has no default and stays null until set.
     */
    public int numUnreadAlerts = 0;
    public String uptime = "";
    public int realstoreStatus = 0;
    public String urgentMessage = "";

    //Storage Stats
    public float mrp = 0; // Minimum Replication Priority
    public float arp = 0; // Actual Replication Priority
    public float os = 0; // Original VM space
    public float ss = 0; // Snapshot space
    public float ss1 = 0; // Snapshot hourly space
    public float vmwareSnapshot = 0; // Vmware snapshot space according to vmware snapshot
    public float vmwareSnapshotPhysical = 0; // vmware snapshot as reported by disk usage.
    public float ls = 0; // Local snapshot space
    public float rs = 0; // Remote snapshot space
    public int provisionedPercent = 0; // Oversubscribed (Provisioned space / Max available space) * 100
    public int daysTillFull = 0; // Estimated Days till Space exceeds Maximum
    public float t = 0; // VM Throughput
    public float tl = 0; // VM Throughput average low
    public float th = 0; // VM Throughput average high
    public float i = 0; // VM IOPS
    public float il = 0; // VM IOPS average low
    public float ih = 0; // VM IOPS average high
    public float l = 0; // VM Latency
    public float ll = 0; // VM Latency average low
    public float lh = 0; // VM Latency average high
    /**
     * Fields ending in Ms are milliseconds. Units for the short-named fields above are not stated
     * here.
     */
    public float hostLatencyMs = 0; // VM host Latency
    public float networkLatencyMs = 0; //VM network latency
    public float fsLatencyMs = 0; //VM file system latency
    public float diskLatencyMs = 0; //VM disk latencies
    public float c = 0; // CPU Normalized usage
    public float cl = 0; // CPU Normalized usage average low
    public float ch = 0; // CPU Normalized usage average high

    // Protection stats:
    public int replLinkCount = 0;
    /**
     * Units are in the field names: MB, MB per second, or MB per day.
     */
    public int replOutgoingCount = 0;
    public int replIncomingCount = 0;
    public float replBytesRemainingInMB = 0;

    public float replSrcLogicalThroughputInMBps = 0;
    public float replSrcPhysicalThroughputInMBps = 0;
    public float replDstLogicalThroughputInMBps = 0;
    public float replDstPhysicalThroughputInMBps = 0;

    public float replSrcLogicalReplicatedPerDayInMB = 0;
    public float replDstLogicalReplicatedPerDayInMB = 0;
    public float replSrcPhysicalReplicatedPerDayInMB = 0;
    public float replDstPhysicalReplicatedPerDayInMB = 0;
}
