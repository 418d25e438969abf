/*
 * Shared helpers for parsing VMware configuration text. loadStrings turns "key = value" lines into
 * a map, and getDisplayLabel turns a raw device prefix such as "scsi0:1" into a display label.
 * SnapshotDisk is a minimal VirtualDisk that carries only that label and a file path. A subclass
 * first loads the map, then picks device keys from it and builds SnapshotDisk instances from their
 * labels and paths. Logging goes through an optional Logger.
 */
package com.pelvemex.job.syncvm.vmware;

import com.google.gson.Gson;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.config.model.SyncVmConfig;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class VmwareFileParserBase
{
    /**
     * May be null; logDebug then skips logging, but direct calls on this field do not.
     */
    Logger logger;

    public VmwareFileParserBase(Logger logger) {
        this.logger = logger;
    }

    /**
     * Returns null for a blank label or any prefix other than "scsi" or "ide"; otherwise swaps the
     * prefix for its upper-case name plus a space, e.g. "scsi0:1" becomes "SCSI 0:1" and "ide1:0"
     * becomes "IDE 1:0". The asserts only run with -ea; without them a bare "scsi" yields "SCSI "
     * because substring(4, 4) is empty.
     */
    protected String getDisplayLabel(String label) {
        String result = null;

        if (StringUtils.isBlank(label)) {
            return result;
        }

        if (label.startsWith("scsi")) {
            assert label.length() > 4 : "SCSI disk label is shorter than expected";
            String diskId = label.substring(4, label.length());
            assert diskId != null : "Disk label is invalid.";
            return "SCSI " + diskId;
        } else if (label.startsWith("ide")) {
            assert label.length() > 3 : "IDE disk label is shorter than expected";
            String diskId = label.substring(3, label.length());
            assert diskId != null : "Disk label is invalid.";
            return "IDE " + diskId;
        }

        return result;
    }

    /**
     * Load the strings.
     *
     * @param contents the stringified contents
     * @return map of key/value pairs
     * @throws Exception e
     */
    public Map<String, String> loadStrings(String contents)
            throws Exception
    {
        Map<String, String> result = new HashMap<String, String>();

        BufferedReader bufReader = new BufferedReader(new StringReader(contents));
        String line = null;
        while ((line = bufReader.readLine()) != null) {
            if (line != null) {
                // Splits on every "=" but keeps only the first two tokens, so "a = b = c" stores
                // a→"b", and a value containing "=" is cut there. A line without "=" or with
                // nothing after it (e.g. "a =") yields fewer than two tokens and is skipped.
                String[] tokens = line.split("=");
                if (tokens != null && tokens.length >= 2) {
                    // A repeated key overwrites the earlier value, so the last occurrence in the
                    // text wins.
                    result.put(tokens[0].trim(), tokens[1].trim());
                }
            }
        }
        return result;
    }

    /**
     * Null-tolerant wrapper over the logger, for callers that may run without one.
     */
    protected void logDebug(Object message)
    {
        if (logger != null) {
            logger.debug(message);
        }
    }

    /**
     * Synthetic disk built from parsed text: only label and path carry data, synthetic() is true,
     * and most other accessors return null, 0, false or do nothing. Equality and hash use label
     * and path, while ordering uses label alone, so two disks with the same label but different
     * paths compare as 0 yet are not equal.
     */
    public static class SnapshotDisk
            implements VirtualDisk, Comparable<VirtualDisk>
    {
        String label;
        String path;
        Datastore datastore = null;

        public SnapshotDisk(String label, String path) {
            this.label = label;
            this.path = path;
        }

        @Override
        public void setLastUpated(long ts) {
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
            return label;
        }

        @Override
        public String displayPath() {
            return path;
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
        public String toString()
        {
            // Gson serializes the label, path and datastore fields, leaving out null ones by
            // default.
            return new Gson().toJson(this);
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Combines the same two fields that equals compares, keeping hashCode consistent with
            // equals.
            result = (prime * result) + ((label == null) ? 0 : label.hashCode());
            result = prime * result + ((path == null) ? 0 : path.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SnapshotDisk other = (SnapshotDisk) obj;
            if (label == null) {
                if (other.label != null)
                    return false;
            } else if (!label.equals(other.label))
                return false;
            if (path == null) {
                if (other.path != null)
                    return false;
            } else if (!path.equals(other.path))
                return false;
            return true;
        }

        @Override
        public int compareTo(VirtualDisk o)
        {
            if (o == null) {
                return 1;
            }

            // Plain String order on labels, so "IDE 0:0" sorts before "SCSI 0:0" ('I' < 'S') and
            // "SCSI 0:10" before "SCSI 0:2". A null label on either side throws
            // NullPointerException.
            return label().compareTo(o.label());
        }

        @Override
        public boolean isDiskDrive()
        {
            return false;
        }

        @Override
        public SyncVmConfig getSyncVmConfig() {
            return null;
        }

        @Override
        public void setSyncVmConfig(SyncVmConfig config) {}

        @Override
        public String displayName()
        {
            return label;
        }

        @Override
        public boolean isOwnerOfBaseExtents()
        {
            return false;
        }

        @Override
        public void setOwnerOfBaseExtents(boolean flag)
        {
        }

        @Override
        public SharedDiskMode getSharedDiskMode()
        {
            // Always NONE; the matching setter ignores its argument.
            return SharedDiskMode.NONE;
        }

        @Override
        public void setSharedDiskMode(SharedDiskMode mode)
        {
        }
    }

}
