/*
 * Carries snapshot schedules in a form that survives XML. Each schedule object is serialized to
 * JSON with Gson, Base64-encoded, and stored in a string list, and an MD5 signature over those
 * strings is exposed as an attribute. setSnapshotSchedules does the encoding and fills both the
 * list and the signature. decodeSnapshotSchedules reverses the encoding, and toString relies on
 * it. The HFS flag travels alongside as a plain element.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.codec.binary.Base64;

@Undocumented
@XmlType(name = "SraReplicationSettings")
public class SraReplicationSettings {

    /**
     * Holds the Base64 strings, not schedule objects. It starts empty, so decoding an instance
     * that was never set returns an empty list.
     */
    private List<String> snapshotSchedules = new ArrayList<>();
    /**
     * Set only by encodeSnapshotSchedules, and stays null until a non-empty schedule list has been
     * encoded.
     */
    private String snapshotSchedulesHash;
    private boolean hfsEnabled;

    /**
     * Returns a constant, so this element carries the same xmlns attribute value whatever the
     * instance holds.
     */
    @XmlAttribute(name = "xmlns")
    public String getXmlNs() {
        return "http://www.pelvemex.com/srm/sra1004";
    }

    /**
     * Encodes the schedules rather than storing them. Each call appends to the strings already
     * held instead of replacing them.
     */
    public void setSnapshotSchedules(List<VirtualMachineSnapshotSchedule> schedules) {
        encodeSnapshotSchedules(schedules);
    }

    @XmlElementWrapper(name = "SnapshotSchedules")
    @XmlElement(name = "SnapshotSchedule")
    public List<String> getSnapshotSchedules() {
        return snapshotSchedules;
    }

    @XmlElement(name = "HfsEnabled")
    public boolean getHfsEnabled() {
        return hfsEnabled;
    }

    public void setHfsEnabled(boolean hfsEnabled) {
        this.hfsEnabled = hfsEnabled;
    }

    @XmlAttribute(name = "signature")
    public String getSnapshotSchedulesHash() {
        return snapshotSchedulesHash;
    }

    /**
     * Example: schedules s1 and s2 encode to e1 and e2, the list gains e1 then e2, and the
     * signature becomes the MD5 of the text e1e2 in hex. The sign argument 1 keeps the BigInteger
     * positive, and toString(16) drops leading zeros, so the signature can be shorter than 32
     * characters.
     */
    private void encodeSnapshotSchedules(List<VirtualMachineSnapshotSchedule> schedules) {
        StringBuilder encodedHash = new StringBuilder();
        for (VirtualMachineSnapshotSchedule schedule : schedules) {
            Gson gson = new Gson();
            String scheduleStr = gson.toJson(schedule, VirtualMachineSnapshotSchedule.class);
            // The JSON becomes bytes in the platform default charset, and decodeSnapshotSchedules
            // uses the same default to turn them back.
            String encodedScheduleStr = new String(Base64.encodeBase64(scheduleStr.getBytes()));
            snapshotSchedules.add(encodedScheduleStr);
            encodedHash.append(encodedScheduleStr);
        }
        // An empty input skips hashing and leaves the signature as it was.
        if (encodedHash.length() != 0) {
            try {
                MessageDigest m = MessageDigest.getInstance("MD5");
                m.update(encodedHash.toString().getBytes(), 0, encodedHash.length());
                snapshotSchedulesHash = new BigInteger(1, m.digest()).toString(16);
            } catch (Exception ex) {
                snapshotSchedulesHash = "NOSIG";
            }
        }
    }

    /**
     * Reverses the encoding entry by entry and keeps list order. An entry whose decoded text is
     * not valid JSON for the schedule type ends the call with JsonSyntaxException.
     */
    public List<VirtualMachineSnapshotSchedule> decodeSnapshotSchedules() throws JsonSyntaxException {
        List<VirtualMachineSnapshotSchedule> resultSnapshotSchedules = new ArrayList<>();
        for (String encodedSchedule : snapshotSchedules) {
            String decodedSchedule = new String(Base64.decodeBase64(encodedSchedule.getBytes()));
            Gson gson = new Gson();
            VirtualMachineSnapshotSchedule schedule = gson.fromJson(decodedSchedule, VirtualMachineSnapshotSchedule.class);
            resultSnapshotSchedules.add(schedule);
        }
        return resultSnapshotSchedules;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("snapshotSchedules=");
        // Because this decodes every entry, a malformed one makes toString throw the same
        // JsonSyntaxException.
        List<VirtualMachineSnapshotSchedule> decodedSchedules = decodeSnapshotSchedules();
        for (VirtualMachineSnapshotSchedule schedule : decodedSchedules) {
            sb.append("[").append(schedule.toString()).append("];");
        }
        sb.append(",");
        sb.append("hfsEnabled=").append(hfsEnabled);
        for (String str : snapshotSchedules) {
            sb.append("encodedSnapshotSchedules=").append(str).append(",");
        }
        sb.append("snapshotSchedulesHash=").append(snapshotSchedulesHash).append(",");
        return sb.toString();
    }
}
