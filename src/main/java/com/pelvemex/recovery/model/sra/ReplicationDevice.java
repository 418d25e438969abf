/*
 * Holds one replication device's id, its replication settings and an expected hash of its snapshot
 * schedules, and checks incoming schedules against that hash. setReplicationSettings decodes
 * base64 JSON schedules into the shared settings object and setSnapshotSchedulesHash stores the
 * expected hash. validateSnapshotSchedules then reads both, checks the schedule version and
 * recomputes an MD5 hash to compare. The settings object is created in the constructor and shared
 * by setHfsEnabled, getReplicationSettings and the schedule methods.
 */
package com.pelvemex.recovery.model.sra;

import com.google.gson.Gson;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.recovery.RecoveryException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class ReplicationDevice {

    String id;
    ReplicationSettings replicationSettings;
    String snapshotSchedulesHash;

    /**
     * Creating the settings here lets setHfsEnabled and the schedule setters write into it without
     * a null check.
     */
    public ReplicationDevice() {
        replicationSettings = new ReplicationSettings();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHfsEnabled(boolean hfsEnabled) {
        replicationSettings.setHfsEnabled(hfsEnabled);
    }

    public ReplicationSettings getReplicationSettings() throws RecoveryException {
        return replicationSettings;
    }

    /**
     * Decodes the base64 encoded JSON schedules and stores them in the replication settings.
     * 
     * @param encodedReplicationSettings
     * @throws RecoveryException
     */
    public void setReplicationSettings(List<String> encodedReplicationSettings) throws RecoveryException {
        // Builds a new list and replaces the stored one as a whole, so schedules from an earlier
        // call are dropped; an empty input leaves an empty schedule list.
        List<VirtualMachineSnapshotSchedule> snapshotSchedules = new ArrayList<VirtualMachineSnapshotSchedule>();
        for (String encodedSchedule : encodedReplicationSettings) {
            // Each string is base64-decoded to bytes and turned into text with the platform
            // default charset before Gson parses it as JSON.
            String decodedSchedule = new String(Base64.decodeBase64(encodedSchedule.getBytes()));
            Gson gson = new Gson();
            VirtualMachineSnapshotSchedule schedule = gson.fromJson(decodedSchedule, VirtualMachineSnapshotSchedule.class);
            snapshotSchedules.add(schedule);
        }
        replicationSettings.setSnapshotSchedules(snapshotSchedules);
    }

    public void setSnapshotSchedulesHash(String replicationHash) {
        snapshotSchedulesHash = replicationHash;
    }

    /*
     * This has to be explicitly called after setReplicationSettings() and setSnapshotSchedulesHash().
     */
    public void validateSnapshotSchedules() throws RecoveryException {
        List<VirtualMachineSnapshotSchedule> schedules = replicationSettings.getSnapshotSchedules();
        // With no schedules there is nothing to verify, so neither the version nor the hash is
        // checked in that case.
        if (schedules.size() == 0) {
            return;
        }
        // ensure all the schedules have the latest version, abort if version mismatch
        String version = schedules.get(0).getVersion();
        // Only the first schedule's version is read above; it is compared with the version that a
        // newly constructed schedule reports.
        String currentVersion = new VirtualMachineSnapshotSchedule().getVersion();
        if (!version.equals(currentVersion)) {
            throw new RecoveryException("ReplicationSettings should have version " + currentVersion + ", but new replicationSetting version is " + version);
        }
        // The hash input is rebuilt by serialising each parsed schedule back to JSON with Gson,
        // base64-encoding it and concatenating the results in list order, so the expected hash
        // matches only if the signer produced identical JSON text in the same order.
        StringBuilder encodedHash = new StringBuilder();
        for (VirtualMachineSnapshotSchedule schedule : schedules) {
            Gson gson = new Gson();
            String scheduleStr = gson.toJson(schedule, VirtualMachineSnapshotSchedule.class);
            String encodedScheduleStr = new String(Base64.encodeBase64(scheduleStr.getBytes()));
            encodedHash.append(encodedScheduleStr);
        }
        // generate & validate hash signature, abort if hash signature mismatch
        if (encodedHash.length() != 0) {
            try {
                MessageDigest m = MessageDigest.getInstance("MD5");
                m.update(encodedHash.toString().getBytes(), 0, encodedHash.length());
                // The digest is read as a positive number in hex, which drops leading zeros: a
                // digest whose first byte is 0x0a gives a string starting with "a", so the
                // expected hash must be in the same form.
                String schedulesHash = new BigInteger(1, m.digest()).toString(16);
                if (!schedulesHash.equals(snapshotSchedulesHash)) {
                    throw new RecoveryException(
                            "Failed to verify incoming replicationSettings due to mismatched MD5 hash");
                }
            } catch (Exception ex) {
                // The mismatch exception thrown above also lands in this catch, so a NOSIG hash
                // accepts the schedules whether the hash mismatched or the digest could not be
                // computed; otherwise a RecoveryException is rethrown as is and any other failure
                // is wrapped.
                if (snapshotSchedulesHash.equals("NOSIG")) {// "NOSIG" for unsigned incoming replicationSettings
                    return;
                } else if (ex instanceof RecoveryException) {
                    throw (RecoveryException) ex;
                } else {
                    throw new RecoveryException(
                            "Cannot verify incoming replicationSettings due to error of generating MD5 hash");
                }
            }
        }

    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public int hashCode() {
        // Combines id and expected hash with the multiply-by-31 scheme; an empty hash counts as 0,
        // which is also what an empty string hashes to.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((snapshotSchedulesHash == null || snapshotSchedulesHash.length() == 0) ? 0 : snapshotSchedulesHash.hashCode());
        return result;
    }

}
