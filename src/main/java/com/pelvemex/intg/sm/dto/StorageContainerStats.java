/*
 * Immutable record of five space figures. No relation between them is checked, and there is a
 * physical total but no logical one.
 */
package com.pelvemex.intg.sm.dto;

/**
 * Space of the storage container, all in GiB.
 */
public class StorageContainerStats {

    /**
     * These are boxed Long, so any value may be null. Getters return it as is, and unboxing a null
     * result into a long throws NullPointerException.
     */
    private final Long spaceTotalPhysical;
    private final Long spaceUsedPhysical;
    private final Long spaceFreePhysical;
    private final Long spaceUsedLogical;
    private final Long spaceFreeLogical;

    /**
     * The arguments are physical total, used and free, then logical used and free. Nothing checks
     * that used plus free matches the total.
     */
    public StorageContainerStats(Long spaceTotalPhysical, Long spaceUsedPhysical, Long spaceFreePhysical,
            Long spaceUsedLogical, Long spaceFreeLogical) {
        this.spaceTotalPhysical = spaceTotalPhysical;
        this.spaceUsedPhysical = spaceUsedPhysical;
        this.spaceFreePhysical = spaceFreePhysical;
        this.spaceUsedLogical = spaceUsedLogical;
        this.spaceFreeLogical = spaceFreeLogical;
    }

    public Long getSpaceTotalPhysical() {
        return spaceTotalPhysical;
    }

    public Long getSpaceUsedPhysical() {
        return spaceUsedPhysical;
    }

    public Long getSpaceFreePhysical() {
        return spaceFreePhysical;
    }

    public Long getSpaceUsedLogical() {
        return spaceUsedLogical;
    }

    public Long getSpaceFreeLogical() {
        return spaceFreeLogical;
    }
}
