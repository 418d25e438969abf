/*
 * Builds and parses the appliance's platform UUID, which is the upper-cased system serial number,
 * then the platform entity code, then zero-valued hexadecimal padding. The no-argument constructor
 * reads the serial number from Platform and builds the value. The String constructor passes the
 * value to the Uuid superclass and then recovers the serial number as the text before the entity
 * code. validate only checks that the entity code appears after at least one character and that
 * the whole value is at most 64 characters.
 */
package com.pelvemex.platform;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.UuidException;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AppliancePelvemexUuid extends Uuid {

    private static final Logger logger = Logger.getLogger("util");

    /**
     * The padding width is this minus the serial number's length. For example, a 12-character
     * serial gets 40 padding digits.
     */
    private static int PADDING_LENGTH = 52;

    private String applianceSerialNumber;

    public AppliancePelvemexUuid() {
        // Any failure here, including an empty serial number rejected by
        // buildAppliancePelvemexUuid, surfaces as a UuidException with a fixed message.
        try {
            this.entityTC = ManagedEntity.EntityTypeCode.PLATFORM;
            this.applianceSerialNumber = Platform.get().getSystemSerialNumber();
            this.setValue(buildAppliancePelvemexUuid(applianceSerialNumber));
        } catch (Exception e) {
            throw new UuidException("Error in creating Appliance Pelvemex Uuid");
        }
    }

    public AppliancePelvemexUuid(String uuid) {
        super(uuid, ManagedEntity.EntityTypeCode.PLATFORM);
        parsePelvemexUuid(uuid);
    }

    public String getApplianceSerialNumber() {
        return applianceSerialNumber;
    }

    public void setApplianceSerialNumber(String applianceSerialNumber) {
        this.applianceSerialNumber = applianceSerialNumber;
    }

    public static String buildAppliancePelvemexUuid(String serialNumber) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(serialNumber)) {
            sb.append(serialNumber.toUpperCase());
            sb.append(getEntityCodeInUuid(ManagedEntity.EntityTypeCode.PLATFORM));
            // The serial number's length is taken before upper-casing, and zero is the only value
            // ever padded.
            sb.append(long2HexadecimalLeftPadded(0L, PADDING_LENGTH - serialNumber.length()));
        } else {
            throw new UuidException("Missing serialNumber while trying to build Appliance UUID.");
        }
        return sb.toString();
    }

    public void parsePelvemexUuid(String uuid) {
        logger.debug("parsing Pelvemex Appliance ID: " + uuid);
        if (uuid != null) {
            String eCode = getEntityCodeInUuid(ManagedEntity.EntityTypeCode.PLATFORM);
            // The first occurrence of the entity code marks the end of the serial number.
            int startCode = uuid.indexOf(eCode);
            // If the code is missing (index -1) or sits at position 0, the serial number is left
            // unchanged and no exception is thrown.
            if (startCode > 0) {
                String serialNumber = uuid.substring(0, startCode);
                if (!StringUtils.isEmpty(serialNumber)) {
                    this.applianceSerialNumber = serialNumber;
                } else {
                    throw new UuidException("Invalid AppliancePelvemexUuid: invalid serial number");
                }
            }
        } else {
            throw new UuidException("Invalid AppliancePelvemexUuid: string is null");
        }
    }

    /*
     * Simple Platform Pelvemex ID validation.
     * Just checks if the UUID length <= 64 chars and contains the platform entity code after the serial number.
     * (non-Javadoc)
     * @see com.pelvemex.api.rest.vcommon.dto.Uuid#validate(String)
     */
    @Override
    protected void validate(String uuid) {
        if (!StringUtils.isEmpty(uuid)) {
            String eCode = getEntityCodeInUuid(ManagedEntity.EntityTypeCode.PLATFORM);
            // Requires the code at index 1 or later. For example, a value starting with the code,
            // or 65 characters long, is rejected.
            if (!(uuid.indexOf(eCode) > 0 && uuid.length() <= 64)) {
                throw new UuidException("Argument is not of Pelvemex UUID format");
            }
        } else {
            throw new UuidException("Argument UUID value is null.");
        }
    }
}
