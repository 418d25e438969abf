/*
 * Reads the text of a VMware .vmsd snapshot descriptor, which loadStrings turns into a key/value
 * map. It extracts the snapshot count and the disk count and file name of the entry numbered 0.
 * parse is strict and wraps missing or non-numeric values in SyncVmException. parseForNumSnapshots
 * is lenient and returns 0 when the text or the key is absent.
 */
package com.pelvemex.job.syncvm.vmware;

import com.google.gson.Gson;
import com.pelvemex.job.syncvm.SyncVmException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VmsdFileParser extends VmwareFileParserBase
{
    public VmsdFileParser(Logger loggerInput)
    {
        super(loggerInput);
    }

    /**
     * Null or empty text yields null, so callers must check the result. Any other text must
     * contain all three keys, or SyncVmException is thrown.
     */
    public VmsdParseResult parse(String contents) throws Exception
    {
        logDebug(contents);

        if (contents == null || contents.isEmpty()) {
            return null;
        }

        Map<String, String> map = loadStrings(contents);
        String numSnapshotsStr = map.get("snapshot.numSnapshots");
        if (StringUtils.isBlank(numSnapshotsStr)) {
            logDebug("Can't find 'snapshot.numSnapshots' in the vmsd file.");
            throw new SyncVmException("Invalid vmsd file format (snapshot.numSnapshots attribute is missing).");
        }

        int numSnapshots = 0;
        try {
            // Values may be wrapped in double quotes, which are stripped before parsing, so a
            // quoted 2 becomes the int 2.
            numSnapshotsStr = numSnapshotsStr.replace("\"", "");
            numSnapshots = Integer.parseInt(numSnapshotsStr);
        } catch (NumberFormatException ex) {
            logDebug("Failed to parse 'snapshot.numSnapshots' in the vmsd file.");
            throw new SyncVmException("Invalid vmsd file format (snapshot.numSnapshots value is invalid");
        }
        logDebug("snapshot.numSnapshots: " + numSnapshots);

        // Only the entry numbered 0 is read, whatever numSnapshots says; with numSnapshots at 3,
        // the other two entries are ignored.
        String numDisksStr = map.get("snapshot0.numDisks");
        if (StringUtils.isBlank(numDisksStr)) {
            logDebug("Can't find 'snapshot0.numDisks' in the vmsd file.");
            throw new SyncVmException("Invalid vmsd file format (snapshot0.numDisks attribute is missing).");
        }
        int numDisks = 0;
        try {
            numDisksStr = numDisksStr.replace("\"", "");
            numDisks = Integer.parseInt(numDisksStr);
        } catch (NumberFormatException ex) {
            logDebug("Failed to parse 'snapshot0.numDisks' in the vmsd file.");
            throw new SyncVmException("Invalid vmsd file format (snapshot0.numDisks value is invalid");
        }
        logDebug("snapshot0.numDisks: " + numDisks);

        String vmsnFilename = map.get("snapshot0.filename");
        if (StringUtils.isBlank(vmsnFilename)) {
            logDebug("Can't find 'snapshot0.filename' in the vmsd file.");
            throw new SyncVmException("Invalid vmsd file format (snapshot0.filename attribute is missing).");
        }
        logDebug("snapshot0.filename: " + vmsnFilename);
        String vmsnFilenameNoQuote = vmsnFilename.replace("\"", "");
        return new VmsdParseResult(vmsnFilenameNoQuote, numDisks, numSnapshots);
    }

    /**
     * Returns 0 for null text, empty text or a missing key. A non-numeric value lets
     * NumberFormatException escape unwrapped, unlike parse.
     */
    public int parseForNumSnapshots(String contents) throws Exception
    {
        logDebug(contents);

        if (contents == null || contents.isEmpty()) {
            return 0;
        }

        Map<String, String> map = loadStrings(contents);

        String numSnapshotsStr = map.get("snapshot.numSnapshots");
        if (StringUtils.isBlank(numSnapshotsStr)) {
            return 0;
        }

        int numSnapshots = 0;
        numSnapshotsStr = numSnapshotsStr.replace("\"", "");
        numSnapshots = Integer.parseInt(numSnapshotsStr);
        logDebug("snapshot.numSnapshots: " + numSnapshots);

        return numSnapshots;
    }

    /**
     * Holds the values read by parse; the file name already has its quotes removed.
     */
    public static class VmsdParseResult
    {
        private String vmsnFilename;
        private int numDisks;
        private int numSnapshots;

        public VmsdParseResult(String vmsnFilename, int numDisks, int numSnapshots)
        {
            this.vmsnFilename = vmsnFilename;
            this.numDisks = numDisks;
            this.numSnapshots = numSnapshots;
        }

        public String getVmsnFilename() {
            return vmsnFilename;
        }

        public void setVmsnFilename(String vmsnFilename) {
            this.vmsnFilename = vmsnFilename;
        }

        public int getNumDisks() {
            return numDisks;
        }

        public void setNumDisks(int numDisks) {
            this.numDisks = numDisks;
        }

        public int getNumSnapshots()
        {
            return numSnapshots;
        }

        public void setNumSnapshots(int numSnapshots)
        {
            this.numSnapshots = numSnapshots;
        }

        /**
         * Gson writes the three private fields as JSON, for example
         * {"vmsnFilename":"a.vmsn","numDisks":2,"numSnapshots":1}.
         */
        @Override
        public String toString()
        {
            return (new Gson()).toJson(this);
        }
    }

}
