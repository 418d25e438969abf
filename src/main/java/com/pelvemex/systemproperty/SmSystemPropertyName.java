package com.pelvemex.systemproperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents Sm system property names.
 */
public enum SmSystemPropertyName {
    /**
     * Every constant gets both current thresholds, so the low and high validators can enforce low
     * <= high against each other.
     */
    SPACE_USED_PERCENT_ALERT_LOW_THRESHOLD("com.pelvemex.space.usedPercentAlertLowThreshold") {
        // Validate setting of this property.
        void validateSetOperation(String newValue, String lowThreshold, String highThreshold)
                throws SystemPropertyInvalidValueException {

            // The accepted range is 0 to the current high, inclusive. With high 90, values 0..90
            // pass and 91 fails. The lowThreshold argument is unused here.
            int min = 0;
            String errorMessage = newValue + ". A valid value for this threshold is an integer between "
                + min + " and High threshold " + highThreshold + ", inclusive.";
            int value;
            int high;
            // A non-integer new value and an unparsable current high threshold both produce the
            // same error message.
            try {
                value = Integer.parseInt(newValue);
                high = Integer.parseInt(highThreshold);
            } catch (NumberFormatException e) {
                throw new SystemPropertyInvalidValueException(errorMessage);
            }
            if (!(value >= min && value <= high)) {
                throw new SystemPropertyInvalidValueException(errorMessage);
            }
        }

        // Validate resetting this property (to its default value).
        void validateResetOperation(String newValue, String lowThreshold, String highThreshold)
                throws SystemPropertyInvalidValueException {

            String errorMessage = "The Low threshold must be <= the High threshold. The default Low threshold "
                + newValue + " is greater than the current High threshold " + highThreshold
                + ". Please first reset the High threshold, or set it to >= "
                + newValue + ", and retry this operation.";
            int value;
            int high;
            try {
                value = Integer.parseInt(newValue);
                high = Integer.parseInt(highThreshold);
            } catch (NumberFormatException e) {
                throw new SystemPropertyInvalidValueException(errorMessage);
            }
            // The Low threshold must be <= the High threshold.
            if (value > high) {
                throw new SystemPropertyInvalidValueException(errorMessage);
            }
        }
    },
    SPACE_USED_PERCENT_ALERT_HIGH_THRESHOLD("com.pelvemex.space.usedPercentAlertHighThreshold") {
        // Validate setting of this property.
        void validateSetOperation(String newValue, String lowThreshold, String highThreshold)
                throws SystemPropertyInvalidValueException {

            // The accepted range is the current low to 100, inclusive. With low 20, values 20..100
            // pass and 19 fails. The highThreshold argument is unused here.
            int max = 100;
            String errorMessage = newValue + ". A valid value for this threshold is an integer between "
                + lowThreshold + " and " + max + ", inclusive.";
            int value;
            int low;
            try {
                value = Integer.parseInt(newValue);
                low = Integer.parseInt(lowThreshold);
            } catch (NumberFormatException e) {
                throw new SystemPropertyInvalidValueException(errorMessage);
            }
            // The Low threshold must be <= the High threshold.
            if (!(value >= low && value <= max)) {
                throw new SystemPropertyInvalidValueException(errorMessage);
            }
        }

        // Validate resetting this property (to its default value).
        void validateResetOperation(String newValue, String lowThreshold, String highThreshold)
                throws SystemPropertyInvalidValueException {

            String errorMessage = "The Low threshold must be <= the High threshold. The default High threshold "
                + newValue + " is less than the current Low threshold " + lowThreshold
                + ". Please first reset the Low threshold, or set it to <= "
                + newValue + ", and retry this operation.";
            int value;
            int low;
            try {
                value = Integer.parseInt(newValue);
                low = Integer.parseInt(lowThreshold);
            } catch (NumberFormatException e) {
                throw new SystemPropertyInvalidValueException(errorMessage);
            }
            // The Low threshold must be <= the High threshold.
            if (value < low) {
                throw new SystemPropertyInvalidValueException(errorMessage);
            }
        }
    },
    /**
     * This constant is independent of the space thresholds and ignores both threshold arguments.
     * It has a lower bound of 0 and no upper bound.
     */
    PERFORMANCE_RESERVES_USED_PERCENT_ALERT_THRESHOLD("com.pelvemex.performance.reservesUsedPercentAlertThreshold") {
        // Validate setting of this property.
        void validateSetOperation(String newValue, String lowThreshold, String highThreshold)
                throws SystemPropertyInvalidValueException {

            int min = 0;
            String errorMessage = newValue + ". A valid value for this threshold is an integer >= "
                + min;
            int value;
            try {
                value = Integer.parseInt(newValue);
            } catch (NumberFormatException e) {
                throw new SystemPropertyInvalidValueException(errorMessage);
            }
            if (value < min) {
                throw new SystemPropertyInvalidValueException(errorMessage);
            }
        }
        // Validate resetting this property (to its default value).
        void validateResetOperation(String newValue, String lowThreshold, String highThreshold) {
            // No need for validation when resetting this property (to its default value).
        }
    };

    /**
     * Filled in the static block, which runs after all constants exist, so values() is complete.
     * Lookups are exact, case-sensitive string matches.
     */
    private static final Map<String, SmSystemPropertyName> enumByPropertyName;
    private String propertyName;
    static {
        enumByPropertyName = new HashMap<>();
        for (SmSystemPropertyName smSystemPropertyName : SmSystemPropertyName.values()) {
            enumByPropertyName.put(smSystemPropertyName.getPropertyName(), smSystemPropertyName);
        }
    }
    SmSystemPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Each constant must supply its own rules for set and reset.
     */
    abstract void validateSetOperation(String newValue, String lowThreshold, String highThreshold)
        throws SystemPropertyInvalidValueException;

    abstract void validateResetOperation(String newValue, String lowThreshold, String highThreshold)
        throws SystemPropertyInvalidValueException;

    /**
     * Gets a Sm System Property by its name.
     *
     * @param propertyName - name of the property in String format.
     * @return The Sm System Property with the given name.
     */
    public static SmSystemPropertyName fromPropertyName(String propertyName) throws SystemPropertyUnsupportedException {
        // An unknown name or a null name yields no match and is reported as unsupported.
        SmSystemPropertyName smSystemPropertyName = enumByPropertyName.get(propertyName);
        if (smSystemPropertyName == null) {
            throw new SystemPropertyUnsupportedException(propertyName + " is not a valid system property name.");
        }
        return smSystemPropertyName;
    }

    /**
     * Checks whether Sm System Property by its name exists.
     *
     * @param propertyName - name of the property in String format.
     * @return true if the Sm System Property with the given name exists, false otherwise.
     */
    public static boolean isSmPropertyName(String propertyName) {
        return enumByPropertyName.get(propertyName) != null;
    }

}
