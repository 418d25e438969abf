/*
 * Wraps an entity id string, optionally tagged with an entity type code, and builds composed ids
 * of the form prefix, separator, type code value. Every value given to a constructor passes
 * through setValue, which rejects empty or over-64-character strings. Equality and hashing use
 * only the string. Static helpers turn longs into upper-case hex for time-based ids.
 */
package com.pelvemex.api.rest.vcommon.dto;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.UuidException;

import java.nio.ByteBuffer;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Unique ID to identify managed entities.
 *
 */
@XmlType
public class Uuid extends PelvemexObject {

    /**
     * Upper bound checked by validate: a 64-character value passes and a 65-character value fails.
     */
    public static final short UUID_STR_LENGTH = 64;

    public static final String SEPARATOR = "-";

    public static final String DEFAULT_RESOURCE_ID = "default";

    protected String uuid;

    protected ManagedEntity.EntityTypeCode entityTC;

    public Uuid() {
    }

    public Uuid(String alreadyComputedUuid) {
        this();
        setValue(alreadyComputedUuid);
    }

    public Uuid(String alreadyComputedUuid, ManagedEntity.EntityTypeCode code) {
        this();
        setValue(alreadyComputedUuid);
        setEntityTC(code);
    }

    /**
     * Exposed to XML as the attribute named uuid; getUuid returns the same field but carries no
     * annotation.
     */
    @XmlAttribute(name = "uuid")
    public final String getValue() {
        return uuid;
    }

    public final String getUuid() {
        return uuid;
    }

    /**
     * Final, so subclasses cannot skip the check; if validate throws, the field keeps its old
     * value.
     */
    public final void setValue(String value) {
        validate(value);
        this.uuid = value;
    }

    public final ManagedEntity.EntityTypeCode getEntityTC() {
        return entityTC;
    }

    public void setEntityTC(ManagedEntity.EntityTypeCode entityTC) {
        this.entityTC = entityTC;
    }

    @Override
    public String toString() {
        return uuid;
    }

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
     * Null or empty throws IllegalArgumentException and over-long throws UuidException; only the
     * length is checked, not the characters.
     */
    protected void validate(String value) {

        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Argument UUID value is null.");
        }

        if (value.length() > UUID_STR_LENGTH) {
            throw new UuidException("Argument is not of Pelvemex UUID format");
        }

    }


    /**
     * The composed string must still fit in 64 characters, or the constructor throws.
     */
    public static Uuid buildPelvemexCenterUuid(String tcLicenseId) {
        StringBuilder sb = new StringBuilder();
        sb.append(tcLicenseId);
        sb.append(Uuid.SEPARATOR);
        sb.append(ManagedEntity.EntityTypeCode.PELVEMEX_CENTER.value());

        return new Uuid(sb.toString(), ManagedEntity.EntityTypeCode.PELVEMEX_CENTER);
    }

    public static Uuid buildPlatformUuid(String boxSerialNumber) {
        StringBuilder sb = new StringBuilder();
        sb.append(boxSerialNumber);
        sb.append(Uuid.SEPARATOR);
        sb.append(ManagedEntity.EntityTypeCode.PLATFORM.value());

        return new Uuid(sb.toString(), ManagedEntity.EntityTypeCode.PLATFORM);
    }

    public static Uuid buildDefaultDatastoreUuid() {
        return new Uuid(DEFAULT_RESOURCE_ID, ManagedEntity.EntityTypeCode.PLATFORM);
    }

    /**
     * Returns the code with a separator on each side, the form it takes between the prefix and
     * suffix of an id like the one main composes.
     */
    public static String getEntityCodeInUuid(ManagedEntity.EntityTypeCode etc) {
        StringBuilder sb = new StringBuilder();
        sb.append(Uuid.SEPARATOR);
        sb.append(etc.value());
        sb.append(Uuid.SEPARATOR);

        return sb.toString();
    }

    /**
     * Only the exact string default matches; null gives false.
     */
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
     * The millisecond clock becomes 8 big-endian bytes, each giving two hex characters, so the
     * result always has 16 characters.
     */
    public static String getCurrentSystemTimeAsInstanceId() {
        return long2Hexadecimal(System.currentTimeMillis());
    }

    /**
     * Shifts the signed byte by 128 into 0..255 before conversion, so byte 0 gives 80, byte -128
     * gives 00 after padding, and byte 127 gives FF.
     */
    public static String byte2Hexadecimal(byte b) {
        Byte B = Byte.valueOf(b);
        int sum = B.intValue() + 128;
        String result = Integer.toHexString(sum).toUpperCase();
        // Pad single hex digits to two characters.
        if (sum<16)
        {
            result = "0" + result;
        }
        return result;
    }


    public static String byte2Hexadecimal(byte[] bs) {
        StringBuffer sb = new StringBuffer();

        for (byte b : bs) {
            sb.append(byte2Hexadecimal(b));
        }
        return sb.toString();
    }

    public static byte[] long2byteArray(long l) {
        byte[] b = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(b);
        buf.putLong(l); // Note that Java's byte order is big-endian
        return b;
    }

    public static String long2Hexadecimal(long l) {

        return byte2Hexadecimal(long2byteArray(l));
    }

    /**
     * Right-justifies the upper-case hex in the given width and turns the padding spaces into
     * zeros: 255 with width 4 gives 00FF. Longer hex is not truncated.
     */
    public static String long2HexadecimalLeftPadded(long l, int legthOfFileIdPart) {

        return String.format("%1$" + legthOfFileIdPart + "s", Long.toHexString(l).toUpperCase()).replace(' ', '0');
    }

    /**
     * Composes a sample virtual machine id from a time-based prefix, the type code and a
     * zero-padded half of the clock, then prints its byte length before and after wrapping.
     */
    public static void main(String[] arg) {
        long now = System.currentTimeMillis();
        
        String fsId = Uuid.getCurrentSystemTimeAsInstanceId();
        String fId = Uuid.long2HexadecimalLeftPadded(now/2, 16);
        
        // Generate Uuid and check its length.
        StringBuilder sb = new StringBuilder();
        sb.append(fsId);
        sb.append(Uuid.SEPARATOR);
        sb.append(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value());
        sb.append(Uuid.SEPARATOR);
        sb.append(fId);

        String candidateUuid = sb.toString();
        System.out.println("Candidate Uuid: " + candidateUuid + "\n");
        // Measured under the platform default charset; the constructor below throws if the string
        // exceeds 64 characters.
        int bl = candidateUuid.getBytes().length;
        System.out.println("Candidate Uuid byte length: " + bl + "\n");

        // Create a Uuid object from the above value.
        Uuid testUuid = new Uuid(candidateUuid, ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE);
        System.out.println("Uuid: " + testUuid.getValue());
        
        // Byte length of the stored uuid value.

        bl = testUuid.getValue().getBytes().length;
        System.out.println("Uuid byte length: " + bl + "\n");
        System.out.println("Uuid Byte rep: " + testUuid.getValue().getBytes());
        
    }

}
