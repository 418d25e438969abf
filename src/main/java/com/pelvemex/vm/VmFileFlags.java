/*
 * Holds a set of VirtualMachineFileFlags as bits in one long, where each flag's getValue() is its
 * bit position, along with a separate file Type. setFlag, clearFlag and flag build their mask by
 * shifting 1 left by that position, while clear, copy and notPrimaryOwner rewrite the whole bit
 * set at once. Equality and hashing look only at the raw bits, so two instances with the same
 * flags but different types are equal.
 */
package com.pelvemex.vm;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.ipc.generated.VirtualMachineFileFlags;

public class VmFileFlags {

    /**
     * Bit n set means the flag whose getValue() is n is on; value 3, for example, corresponds to
     * mask 8.
     */
    private long flagsRaw;

    public VmFileFlags() {
        flagsRaw = 0;
    }

    /**
     * Copies the bits only; the new instance's type starts as null.
     */
    public VmFileFlags(VmFileFlags rhs) {
        flagsRaw = rhs.flagsRaw;
    }

    /**
     * Set one of the {@link VirtualMachineFileFlags} flags.
     *
     * @param flagId {@link VirtualMachineFileFlags} to set.
     */
    public void setFlag(VirtualMachineFileFlags flagId) {
        // Setting value 2 ORs in mask 4; setting an already set flag changes nothing.
        flagsRaw |= (long) (1 << flagId.getValue());
    }

    /**
     * Clear one of the {@link VirtualMachineFileFlags} flags.
     *
     * @param flagId {@link VirtualMachineFileFlags} bit to clear.
     */
    public void clearFlag(VirtualMachineFileFlags flagId) {
        flagsRaw &= (long) ~(1 << flagId.getValue());
    }

    /**
     * Test whether one of the {@link VirtualMachineFileFlags} flags is set.
     *
     * @param flagId {@link VirtualMachineFileFlags} bit to test.
     */
    public boolean flag(VirtualMachineFileFlags flagId) {
        return (flagsRaw & (1 << flagId.getValue())) > 0L;
    }

    public void clear() {
        flagsRaw = 0L;
    }

    /** Copies the raw flags from another instance. */
    public void copy(VmFileFlags rhs) {
        // As with the copy constructor, the type is left as it was.
        flagsRaw = rhs.flagsRaw;
    }

    public enum Type {
        config, core, diskDescriptor, diskExtent, diskMetaData, extendedConfig, log, nvram, screenshot, snapshotData, snapshotList, stat,
        suspend, swap, digestDescriptor, digestExtent, diskReplicationState, snapshotManifestList, uwswap, ftMetadata, guestCustomization, namespaceData, snapshotMemory, suspendMemory,
        unknown, other;

        /**
         * Needs an exact, case-sensitive constant name; any other string maps to unknown, while a
         * null argument makes valueOf throw NullPointerException.
         */
        public static Type fileTypeFromString(String t) {
            try {
                return Type.valueOf(t);
            } catch (IllegalArgumentException e) {
                return unknown;
            }
        }
    }

    /**
     * Not part of equals or hashCode.
     */
    private Type type;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void notPrimaryOwner() {
        // Keeps only the provisioned-size flag: its state is read before clear() wipes every bit,
        // then restored; the type is untouched.
        boolean provisionedFlag = flag(VirtualMachineFileFlags.FLAG_PROVISIONED_SIZE);
        clear();
        if (provisionedFlag) {
            setFlag(VirtualMachineFileFlags.FLAG_PROVISIONED_SIZE);
        }
    }

    public long raw() {
        return flagsRaw;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high and low 32 bits together, the same mix Long.hashCode uses.
        result = prime * result + (int)(flagsRaw ^ (flagsRaw >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof VmFileFlags)) {
            return false;
        }
        VmFileFlags other = (VmFileFlags)obj;
        if (flagsRaw != other.flagsRaw) {
            return false;
        }
        return true;
    }
}
