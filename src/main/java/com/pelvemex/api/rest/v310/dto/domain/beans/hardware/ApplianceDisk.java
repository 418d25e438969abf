/*
 * Extends the generic appliance component with disk-specific data: a disk state, a drive type,
 * rebuild progress and a size with its unit. Each of the two nested enums maps its constants to
 * integer codes. Each can resolve a constant by name, ignoring case, or by code, and can test
 * whether a code is known. The three-argument constructor sets locator, status and description
 * through the inherited setters. The inherited component type is left null unless setType is
 * called.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a disk within the appliance
 */
@XmlRootElement
public class ApplianceDisk extends ApplianceComponent {
    /**
     * The states that an appliance disk can be in.
     */
    @XmlEnum(String.class)
    public enum ApplianceDiskState {
        /**
         * Codes run from 0 to 10 in declaration order. JAXB writes the constant name rather than
         * the code.
         */
        DISK_STATE_NONE(0),
        DISK_STATE_ACTIVE(1),
        DISK_STATE_FAILED(2),
        DISK_STATE_MISPLACED(3),
        DISK_STATE_REBUILD(4),
        DISK_STATE_SPARE(5),
        DISK_STATE_REMOVED(6),
        DISK_STATE_OFFLINE(7),
        DISK_STATE_POWEROFF(8),
        DISK_STATE_INVALID(9),
        DISK_STATE_EMPTY(10);

        private int typeValue;

        private ApplianceDiskState(int typeValue) {
            this.typeValue = typeValue;
        }

        public int getTypeValue() {
            return typeValue;
        }

        /**
         * Case-insensitive match on the constant name, so "disk_state_spare" gives
         * DISK_STATE_SPARE. A null or unknown name throws IllegalArgumentException.
         */
        public static ApplianceDiskState getType(String name) {
            for (ApplianceDiskState type : ApplianceDiskState.values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("state '" + name + "' does not match existing type values.");
        }

        /**
         * Linear scan by code, so 4 gives DISK_STATE_REBUILD, while 11 or -1 throws
         * IllegalArgumentException.
         */
        public static ApplianceDiskState getTypeByValue(int value) {
            for (ApplianceDiskState type : ApplianceDiskState.values()) {
                if (type.typeValue == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("state '" + value + "' does not match existing type values.");
        }

        /**
         * Converts the lookup's exception into a boolean, so 10 gives true and 11 gives false.
         */
        public static boolean matchesValue(int value) {
            try {
                getTypeByValue(value);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }
    }

    /**
     * Uses the same code-and-lookup pattern as the state enum, with codes 0 to 2. Its error
     * messages also say "state".
     */
    @XmlEnum(String.class)
    public enum ApplianceDiskType {
        DISK_TYPE_NONE(0),
        DISK_TYPE_HDD(1),
        DISK_TYPE_SSD(2);

        private int typeValue;

        private ApplianceDiskType(int typeValue) {
            this.typeValue = typeValue;
        }

        public int getTypeValue() {
            return typeValue;
        }

        /**
         * For example, "disk_type_hdd" resolves to DISK_TYPE_HDD. A null or unmatched name throws
         * IllegalArgumentException.
         */
        public static ApplianceDiskType getType(String name) {
            for (ApplianceDiskType type : ApplianceDiskType.values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("state '" + name + "' does not match existing type values.");
        }

        /**
         * A code of 2 gives DISK_TYPE_SSD, and 3 throws IllegalArgumentException.
         */
        public static ApplianceDiskType getTypeByValue(int value) {
            for (ApplianceDiskType type : ApplianceDiskType.values()) {
                if (type.typeValue == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("state '" + value + "' does not match existing type values.");
        }

        /**
         * Returns true only for the codes 0, 1 and 2.
         */
        public static boolean matchesValue(int value) {
            try {
                getTypeByValue(value);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }
    }

    /**
     * The state and disk type stay null until set, since neither constructor assigns them.
     */
    private ApplianceDiskState state;
    private ApplianceDiskType diskType;
    /**
     * The rebuild progress values are stored as given, with no check that the percent lies between
     * 0 and 100 or that the seconds are non-negative.
     */
    private int rebuildPercent;
    private long rebuildRemainingSeconds;
    /**
     * The size is a bare number whose meaning depends on sizeUnit. The class never converts or
     * checks the pair.
     */
    private long size;
    private String sizeUnit;

    /** Default constructor for JAXB */
    public ApplianceDisk() {
    }

    /**
     * @param locator the locator of the disk
     * @param status the status of the disk
     * @param description the description of the disk
     */
    public ApplianceDisk(String locator, String status, String description) {
        // Goes through the inherited setters because those fields are private in
        // ApplianceComponent. The implicit no-argument super constructor leaves the component type
        // null.
        this.setLocator(locator);
        this.setStatus(status);
        this.setDescription(description);
    }

    /**
     * @return the state
     */
    @XmlAttribute
    public ApplianceDiskState getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(ApplianceDiskState state) {
        this.state = state;
    }

    /**
     * @return the disk type
     */
    @XmlAttribute
    public ApplianceDiskType getDiskType() {
        return diskType;
    }

    /**
     * @param diskType the disk type to set
     */
    public void setDiskType(ApplianceDiskType diskType) {
        this.diskType = diskType;
    }

    /**
     * @return the rebuild percent
     */
    @XmlAttribute
    public int getRebuildPercent() {
        return rebuildPercent;
    }

    /**
     * @param rebuildPercent the rebuildPercent to set
     */
    public void setRebuildPercent(int rebuildPercent) {
        this.rebuildPercent = rebuildPercent;
    }

    /**
     * @return the rebuild time remaining in seconds
     */
    @XmlAttribute
    public long getRebuildRemainingSeconds() {
        return rebuildRemainingSeconds;
    }

    /**
     * @param rebuildRemainingSeconds the rebuildRemainingSeconds to set
     */
    public void setRebuildRemainingSeconds(long rebuildRemainingSeconds) {
        this.rebuildRemainingSeconds = rebuildRemainingSeconds;
    }

    /**
     * @return the size
     */
    @XmlAttribute
    public long getSize() {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return the sizeUnit
     */
    @XmlAttribute
    public String getSizeUnit() {
        return sizeUnit;
    }

    /**
     * @param sizeUnit the sizeUnit to set
     */
    public void setSizeUnit(String sizeUnit) {
        this.sizeUnit = sizeUnit;
    }
}
