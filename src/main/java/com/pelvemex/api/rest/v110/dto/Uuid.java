/*
 * Wraps a string identifier that is checked on every set to be non-empty and at most 64 characters
 * long. Static helpers build identifiers as "<id>-<type code>" and render longs as hexadecimal
 * text. The builders and main pass their composed strings to the constructor, which calls setValue
 * and so validate, so an over-long or empty identifier fails at construction. Equality and hashing
 * use only the stored string. The hex helpers chain as long2Hexadecimal to long2byteArray to
 * byte2Hexadecimal, with each byte offset by 128 rather than printed in two's complement.
 */
package com.pelvemex.api.rest.v110.dto;

import com.pelvemex.api.rest.v110.dto.ManagedEntity.EntityTypeCode;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.nio.ByteBuffer;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a VMStore system wide unique identifier.
 *
 */
@XmlType
public class Uuid extends PelvemexObject {

    protected String uuid;

    /**
     * Upper bound that validate checks against the character count, not the byte count; a
     * 65-character string throws UuidException.
     */
    public static final short UUID_STR_LENGTH = 64;
    public static final String DEFAULT_RESOURCE_ID  = "default";
    public static final String SEPARATOR            = "-";

    protected EntityTypeCode entityTC;

    public Uuid() {
        super();
    }

    public Uuid(String alreadyComputedUuid) {
        this();
        setValue(alreadyComputedUuid);
    }

    @XmlAttribute(name = "uuid")
    public final String getValue() {
        return uuid;
    }

    public final String getUuid() {
        return uuid;
    }

    /**
     * Validation runs before assignment, so a rejected value throws and leaves the previous uuid
     * unchanged.
     */
    public final void setValue(String value) {
        validate(value);
        uuid = value;
    }

    public final EntityTypeCode getEntityTC() {
        return entityTC;
    }

    @Override
    public String toString() {
        return uuid;
    }

    /**
     * Two instances are equal when both uuid strings are null or both are equal; entityTC is not
     * compared, which keeps this consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof Uuid) {
            if (uuid == null ? ((Uuid) o).uuid == null : uuid.equals(((Uuid) o).uuid)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return uuid == null ? 0 : uuid.hashCode();
    }

    /**
     * Null and empty both throw IllegalArgumentException; only a non-empty string longer than
     * UUID_STR_LENGTH throws UuidException.
     */
    protected void validate(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Argument UUID value is null.");
        }
        if (value.length() > UUID_STR_LENGTH) {
            throw new UuidException("Argument is not of Pelvemex UUID format: " + value);
        }
    }

    /**
     * Appends the license id, the separator and the center type code. StringBuilder appends a null
     * id as the text "null", and a result over 64 characters throws UuidException from the
     * constructor.
     */
    public static Uuid buildPelvemexCenterUuid(String tcLicenseId) {
        StringBuilder sb = new StringBuilder();
        sb.append(tcLicenseId);
        sb.append(SEPARATOR);
        sb.append(EntityTypeCode.PELVEMEX_CENTER.value());
        return new Uuid(sb.toString());
    }

    /**
     * Same shape as the center builder but with the platform code, so "ABC" gives "ABC-" followed
     * by that code.
     */
    public static Uuid buildPlatformUuid(String boxSerialNumber) {
        StringBuilder sb = new StringBuilder();
        sb.append(boxSerialNumber);
        sb.append(SEPARATOR);
        sb.append(EntityTypeCode.PLATFORM.value());
        return new Uuid(sb.toString());
    }

    public static Uuid buildDefaultDatastoreUuid() {
        return new Uuid(DEFAULT_RESOURCE_ID);
    }

    /**
     * Returns the type code with a separator on each side, for matching the middle segment of
     * composed ids like the one main builds; a null argument throws NullPointerException.
     */
    public static String getEntityCodeInUuid(EntityTypeCode etc) {
        StringBuilder sb = new StringBuilder();
        sb.append(SEPARATOR);
        sb.append(etc.value());
        sb.append(SEPARATOR);
        return sb.toString();
    }

    public static boolean isDefault(Uuid u) {
        boolean result = false;
        if (u != null && DEFAULT_RESOURCE_ID.equals(u.uuid)) {
            result = true;
        }
        return result;
    }

    public static boolean isDefault(String id) {
        boolean result = false;
        if (id != null && id.equals(DEFAULT_RESOURCE_ID)) {
            result = true;
        }
        return result;
    }

    /**
     * Produces 16 characters, two per byte of the big-endian millisecond clock, so two calls in
     * the same millisecond return the same text.
     */
    public static String getCurrentSystemTimeAsInstanceId() {
        return long2Hexadecimal(System.currentTimeMillis());
    }

    /**
     * Returns the two-digit upper case hexadecimal text of a byte shifted by 128.
     */
    public static String byte2Hexadecimal(byte b) {
        Byte B = new Byte(b);
        // The byte range -128..127 maps to 0..255, so b = 0 gives "80", b = -1 gives "7F", and b =
        // -128 gives "00" after the zero padding below.
        int sum = B.intValue() + 128;
        String result = Integer.toHexString(sum).toUpperCase();
        if (sum < 0x10) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Returns the hexadecimal text representation of a byte array.
     */
    public static String byte2Hexadecimal(byte[] bs) {
        // Each byte contributes exactly two characters; an empty array yields an empty string.
        StringBuffer sb = new StringBuffer();
        for (byte b : bs) {
            sb.append(byte2Hexadecimal(b));
        }
        return sb.toString();
    }

    /**
     * Returns the eight big-endian bytes of a long.
     */
    public static byte[] long2byteArray(long l) {
        byte[] b = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(b);
        buf.putLong(l);
        return b;
    }

    /**
     * For l = 0 all eight bytes are zero and each becomes "80", giving "8080808080808080"; l = 1
     * changes only the last pair to "81".
     */
    public static String long2Hexadecimal(long l) {
        return byte2Hexadecimal(long2byteArray(l));
    }

    public static String long2HexadecimalLeftPadded(long l, int legthOfFileIdPart) {
        // Unlike long2Hexadecimal this uses ordinary hex digits. The text is right-aligned to the
        // given width with spaces, which are then turned into zeros, so 255 with width 6 gives
        // "0000FF". A longer value is not truncated, and a negative long gives the 16 digits of
        // its two's complement.
        return String.format("%1$" + legthOfFileIdPart + "s", Long.toHexString(l).toUpperCase()).replace(
                                                                                                         ' ', '0');
    }

    /*
     * Prints a sample UUID and its byte length.
     */
    public static void main(String[] args) {
        long now = System.currentTimeMillis();
        String fsId = getCurrentSystemTimeAsInstanceId();
        // Halving the clock gives a second 16-character part, so the candidate is 16 + 1 + code
        // length + 1 + 16 characters, which must stay within 64 for the constructor below.
        String fId = long2HexadecimalLeftPadded((now / 2), 16);

        // building candidate Uuid

        String candidateUuid = fsId + SEPARATOR + EntityTypeCode.VIRTUAL_MACHINE.value() + SEPARATOR + fId;
        System.out.println("Candidate Uuid: " + candidateUuid + "\n");

        int bl = candidateUuid.getBytes().length;
        System.out.println("Candidate Uuid byte length: " + bl + "\n");

        // building Uuid
        Uuid testUuid = new Uuid(candidateUuid);
        System.out.println("Uuid: " + testUuid.getValue());

        bl = testUuid.getValue().getBytes().length;
        System.out.println("Uuid byte length: " + bl + "\n");

        System.out.println("Uuid Byte rep: " + testUuid.getValue().getBytes());

    }
}
