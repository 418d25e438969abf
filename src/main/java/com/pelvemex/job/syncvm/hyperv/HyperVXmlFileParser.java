/*
 * Extracts virtual disk entries from a Hyper-V VM configuration file supplied as a list of bytes.
 * parse decodes the bytes as UTF-16 and scans each line for a pathname element. Each path ending
 * in vhdx becomes a SnapshotDisk labelled with its base file name, and the result is sorted by
 * label. SnapshotDisk is a minimal VirtualDisk holding only label and path; most of its other
 * members return null, zero or fixed values, and the sync-config accessors throw.
 */
package com.pelvemex.job.syncvm.hyperv;

import com.google.gson.Gson;
import com.pelvemex.job.hyperv.HyperVUtil;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.util.Util;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.config.model.SyncVmConfig;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class HyperVXmlFileParser {
    Logger logger;
    /**
     * Group 1 is the opening tag up to its first '>', group 2 is the text up to the next '<', and
     * group 3 is the rest of the line. For example, in <pathname
     * type="string">C:\VMs\a.vhdx</pathname>, group 2 is C:\VMs\a.vhdx.
     */
    private static final Pattern pattern = Pattern
            .compile("(<pathname[^\\>]+>)([^<]*)(.+)");


    public HyperVXmlFileParser(Logger logger) {
        this.logger = logger;
    }

    public Collection<VirtualDisk> parse(List<Byte> contents) throws Exception {
        // The UTF-16 charset honours a byte-order mark and decodes as big-endian when none is
        // present.
        String contentsStr = new String(SnapshotUtils.toByteArray(contents), Charset.forName("UTF-16"));
        // Splits on both CRLF and LF line endings.
        String[] lines = contentsStr.split("\\r?\\n");
        if (lines == null) {
            throw new VirtualMachineOperationException("Failed to parse the configuration file from the snapshot");
        }

        List<SnapshotDisk> disks = new ArrayList<SnapshotDisk>();
        for (String configLine : lines) {
            // Only this exact attribute spelling and spacing is recognised; lines with any other
            // form are skipped.
            if (configLine.length() > 0 && configLine.contains("<pathname type=\"string\">")) {
                Matcher m = Util.findAllMatches(pattern, configLine);
                assert m.groupCount() == 3;
                // The suffix test ignores letter case, so .VHDX paths are kept while .vhd paths
                // are skipped.
                if (m.group(2) != null && !m.group(2).isEmpty() && m.group(2).toLowerCase().endsWith("vhdx")) {
                    SnapshotDisk disk = new SnapshotDisk(HyperVUtil.getBaseFileNameFromUncPath(m.group(2)), m.group(2));
                    disks.add(disk);
                    logDebug("Found: " + disk.label() + ", " + disk.displayPath());
                }
            }
        }
        // Sorting uses SnapshotDisk.compareTo, so order is by label. Collections.sort is stable,
        // so disks with equal labels keep their file order.
        Collections.sort(disks);
        // Copied into a List<VirtualDisk> so the caller gets the interface type.
        return new ArrayList<VirtualDisk>(disks);
    }


    /**
     * With a null logger, messages are silently dropped.
     */
    protected void logDebug(Object message) {
        if (logger != null) {
            logger.debug(message);
        }
    }

    /**
     * Compares to any VirtualDisk by label. equals and hashCode both use label and path.
     */
    public static class SnapshotDisk implements VirtualDisk, Comparable<VirtualDisk>
    {
        String label;
        String path;
        /**
         * Starts null and the class has no setter for it, so getDatastore returns null here.
         */
        Datastore datastore = null;
        public SnapshotDisk (String label, String path) {
            this.label = label;
            this.path = path;
        }

        @Override
        public void setLastUpated(long timestampInMs) {
        }

        @Override
        public long getLastUpdated() {
            return 0;
        }

        @Override
        public String uuid() {
            return null;
        }

        @Override
        public String getKey() {
            return null;
        }

        @Override
        public VirtualMachine virtualMachine() {
            return null;
        }

        @Override
        public String label() {
            return this.label;
        }

        @Override
        public String displayPath() {
            return this.path;
        }

        @Override
        public SupportMode supportMode() {
            return null;
        }

        @Override
        public String typeDescription() {
            return null;
        }

        @Override
        public Collection<VirtualMachineFile> files() {
            return null;
        }

        @Override
        public Collection<VirtualMachineFile> dataFiles() {
            return null;
        }

        @Override
        public Collection<VirtualMachineFile> configFiles() {
            return null;
        }

        @Override
        public Collection<VirtualMachineFile> baseExtents() {
            return null;
        }

        @Override
        public VirtualDisk baseDisk() {
            return null;
        }

        @Override
        public Datastore getDatastore() {
            return datastore;
        }

        @Override
        public boolean synthetic() {
            // Always reports the disk as synthetic.
            return true;
        }

        @Override
        public DiskStats diskPerformance() {
            return null;
        }

        @Override
        public DiskStats currentDiskPerformance() {
            return null;
        }
        @Override
        public String toString() {
            // Gson serializes the fields and omits nulls by default. Example:
            // {"label":"a","path":"C:\\VMs\\a.vhdx"}, with no datastore key.
            return new Gson().toJson(this);
        }
        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal disks hash alike.
            return new HashCodeBuilder().append(this.label).append(this.path).hashCode();
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Compares exact classes, so an instance of a subclass is never equal to a
            // SnapshotDisk.
            if (getClass() != obj.getClass()) {
                return false;
            }
            SnapshotDisk other = (SnapshotDisk) obj;
           if (this.label == null) {
                if (other.label != null) {
                    return false;
                }
            } else if (!this.label.equals(other.label)) {
                return false;
            }
           if (this.path == null) {
                if (other.path != null) {
                    return false;
                }
            } else if (!this.path.equals(other.path)) {
                return false;
            }
           return true;
        }

        @Override
        public int compareTo(VirtualDisk o) {
            // A null argument sorts before this disk. Both labels must be non-null, or
            // String.compareTo throws NullPointerException.
            if (o == null) {
                return 1;
            }
            return this.label().compareTo(o.label());
        }

        @Override
        public boolean isDiskDrive() {
          return false;
        }

        @Override
        public SyncVmConfig getSyncVmConfig() {
          // Callers must not read or set sync config on these disks, since both accessors throw.
          throw new UnsupportedOperationException();
        }

        @Override
        public void setSyncVmConfig(SyncVmConfig config) {
          throw new UnsupportedOperationException();
        }

        @Override
        public String displayName() {
          return null;
        }

        @Override
        public boolean isOwnerOfBaseExtents() {
            return false;
        }

        /**
         * Ignores its argument, so isOwnerOfBaseExtents stays false.
         */
        @Override
        public void setOwnerOfBaseExtents(boolean ownerOfBaseExtents) {
        }

        @Override
        public SharedDiskMode getSharedDiskMode() {
            return SharedDiskMode.NONE;
        }


        /**
         * Ignores the mode, so getSharedDiskMode keeps returning NONE.
         */
        @Override
        public void setSharedDiskMode(SharedDiskMode mode) {
            return;
        }


    }
}
