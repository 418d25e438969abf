/*
 * Describes one disk drive as a JAXB type with every value written as an XML attribute. Its two
 * nested enums, state and type, each pair a constant with an integer code and share the same three
 * helpers: lookup by case-insensitive name, lookup by code, and a boolean test of whether a code
 * exists. JAXB writes the constant name, such as DISK_STATE_REBUILD, not the code, because no
 * constant declares its own XML value. The codes serve only the lookup helpers and getTypeValue.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Bean containing information about a disk drive.
 */
@XmlType
public class ApplianceDisk extends PelvemexObject {

    private String locator;
    private ApplianceDiskState state;
    private ApplianceDiskType type;
    /**
     * The rebuild percent and the remaining seconds default to 0 and are always written, even for
     * a disk that is not rebuilding. Nothing here bounds the percentage.
     */
    private int rebuildPercent;
    private long rebuildRemainingSeconds;

    @XmlEnum(String.class)
    public enum ApplianceDiskState {
        /**
         * The codes run from 0 to 10 without gaps, so getTypeByValue accepts exactly that range. A
         * new constant needs an unused code, or lookups return whichever matching constant comes
         * first.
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

        ApplianceDiskState(int typeValue) {
            this.typeValue = typeValue;
        }

        public int getTypeValue() {
            return this.typeValue;
        }

        /**
         * Scans values() in order, so "disk_state_spare" resolves to DISK_STATE_SPARE. A null or
         * unknown name throws IllegalArgumentException.
         */
        public static ApplianceDiskState getType(String name) {
            ApplianceDiskState[] types = ApplianceDiskState.values();
            for (ApplianceDiskState type : types) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("state '" + name + "' does not match existing type values.");
        }

        /**
         * Matches the stored code, so 7 gives DISK_STATE_OFFLINE and 11 throws
         * IllegalArgumentException.
         */
        public static ApplianceDiskState getTypeByValue(int value) {
            ApplianceDiskState[] types = ApplianceDiskState.values();
            for (ApplianceDiskState type : types) {
                if (type.typeValue == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("state '" + value + "' does not match existing type values.");
        }

        /**
         * Tests whether a code is known by calling getTypeByValue and catching its exception, so
         * 10 gives true and -1 gives false.
         */
        public static boolean matchesValue(int value) {
            try {
                getTypeByValue(value);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    @XmlEnum(String.class)
    public enum ApplianceDiskType {
        DISK_TYPE_NONE(0),
        DISK_TYPE_HDD(1),
        DISK_TYPE_SSD(2);

        private int typeValue;

        ApplianceDiskType(int typeValue) {
            this.typeValue = typeValue;
        }

        public int getTypeValue() {
            return this.typeValue;
        }

        /**
         * Uses the same name lookup as the state enum, over NONE, HDD and SSD, so "ssd" yields
         * DISK_TYPE_SSD.
         */
        public static ApplianceDiskType getType(String name) {
            ApplianceDiskType[] types = ApplianceDiskType.values();
            for (ApplianceDiskType type : types) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("state '" + name + "' does not match existing type values.");
        }

        public static ApplianceDiskType getTypeByValue(int value) {
            ApplianceDiskType[] types = ApplianceDiskType.values();
            for (ApplianceDiskType type : types) {
                if (type.typeValue == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("state '" + value + "' does not match existing type values.");
        }

        /**
         * Only the codes 0, 1 and 2 are valid, so 3 returns false.
         */
        public static boolean matchesValue(int value) {
            try {
                getTypeByValue(value);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    public ApplianceDisk() {
    }

    @XmlAttribute
    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    @XmlAttribute
    public ApplianceDiskState getState() {
        return state;
    }

    public void setState(ApplianceDiskState state) {
        this.state = state;
    }

    @XmlAttribute
    public ApplianceDiskType getType() {
        return type;
    }

    public void setType(ApplianceDiskType type) {
        this.type = type;
    }

    @XmlAttribute
    public int getRebuildPercent() {
        return rebuildPercent;
    }

    public void setRebuildPercent(int rebuildPercent) {
        this.rebuildPercent = rebuildPercent;
    }

    @XmlAttribute
    public long getRebuildRemainingSeconds() {
        return rebuildRemainingSeconds;
    }

    public void setRebuildRemainingSeconds(long rebuildRemainingSeconds) {
        this.rebuildRemainingSeconds = rebuildRemainingSeconds;
    }
}
