/*
 * Wraps a VirtualMachine for the collector, building a Disk per unique virtual disk, an optional
 * Disk for the swap file and a File per VM-only file, each Disk in turn holding a File per disk
 * file. Results such as pin state, auto-alignment, clone source and file ownership are set on
 * these wrappers after construction and read back through SetCheckedValue, which throws
 * NullPointerException on any read before the matching set. createCollectorObjects builds one
 * wrapper per VM.
 */
package com.pelvemex.collector;

import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.pindb.PinDb;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class CollectorVirtualMachine {
    protected static Logger logger = Logger.getLogger("collector");

    private VirtualMachine virtualMachine_;
    private Disk swapFile_;
    private Collection<Disk> disks_;
    private Collection<File> vmOnlyFiles_;
    /**
     * pinned_ and clonedFrom_ start unset; reading either before its setter throws
     * NullPointerException.
     */
    private SetCheckedValue<PinDb.PinnedState> pinned_;
    @Deprecated
    private SetCheckedValue<SnapshotGlobalIdWrapper> clonedFrom_;
    /**
     * Stays null until setClonedFromSnapshots or addClonedFromSnapshot is called, so
     * getClonedFromSnapshots can return null.
     */
    private Set<SnapshotGlobalIdWrapper> clonedFromSnapshots_;
    private int minNormalizedIops_;
    private int maxNormailzedIops_;
    private String principalId_;

    public CollectorVirtualMachine(VirtualMachine vm) {

        virtualMachine_ = vm;
        pinned_ = new SetCheckedValue<>();
        clonedFrom_ = new SetCheckedValue<>();

        // The swap file is kept apart from disks_; disk(id) and disksAndSwap are the lookups that
        // include it.
        if (vm.swapFile() != null) {
            swapFile_ = new Disk(vm.swapFile());
        }

        vmOnlyFiles_ = new ArrayList<>();
        // A null list of VM-only files leaves an empty collection, while vm.disks() below has no
        // such check and must not be null.
        if (vm.vmOnlyFiles() != null) {
            for (VirtualMachineFile f : vm.vmOnlyFiles()) {
                vmOnlyFiles_.add(new File(f));
            }
        }

        disks_ = new ArrayList<>();

        // The principal id starts as the VM's Pelvemex UUID and can be replaced later.
        principalId_ = vm.getPelvemexUuid();


        // add disks, skipping (and logging) any with a uuid that was already seen
        final Set<String> diskUuids = new HashSet<>();
        for (VirtualDisk d : vm.disks()) {
            // Keeps the first disk seen for each uuid: disks with uuids a, b, a give two Disk
            // objects, and the second a is passed with its disk key to LogThrottler.logDaily
            // instead of being added.
            if (!diskUuids.contains(d.uuid())) {
                disks_.add(new Disk(d));
                diskUuids.add(d.uuid());
            } else {
                final String diskKey = VirtualMachineUtil.virtualDiskKey(vm, d);
                LogThrottler.logDaily(Log.Message.STATS_DUPLICATE_VDISK, diskKey);
            }
        }
    }

    public void pinned(PinDb.PinnedState pinned) {
        pinned_.set(pinned);
    }

    public PinDb.PinnedState pinned() {
        return pinned_.get();
    }

    @Deprecated
    public SnapshotGlobalIdWrapper clonedFrom() {
        return clonedFrom_.get();
    }

    @Deprecated
    public void clonedFrom(SnapshotGlobalIdWrapper v) {
        clonedFrom_.set(v);
    }

    public Set<SnapshotGlobalIdWrapper> getClonedFromSnapshots() {
        return clonedFromSnapshots_;
    }

    /**
     * Stores the caller's set itself, so later addClonedFromSnapshot calls change that same set.
     */
    public void setClonedFromSnapshots(Set<SnapshotGlobalIdWrapper> clonedFromSnapshots) {
        clonedFromSnapshots_ = clonedFromSnapshots;
    }

    public void addClonedFromSnapshot(SnapshotGlobalIdWrapper snapshot) {
        if (clonedFromSnapshots_ == null) {
            clonedFromSnapshots_ = Sets.newHashSet();
        }
        clonedFromSnapshots_.add(snapshot);
    }

    public VirtualMachine vm() {
        return virtualMachine_;
    }

    public Collection<File> vmOnlyFiles() {
        return vmOnlyFiles_;
    }

    public Disk swapFile() {
        return swapFile_;
    }

    public Collection<Disk> disks() {
        return disks_;
    }

    /**
     * The swap file is checked before the regular disks, so it wins if a disk shares its uuid;
     * returns null when no uuid matches.
     */
    public Disk disk(final String id) {
        if (swapFile_ != null && swapFile_.disk().uuid().equals(id)) {
            return swapFile_;
        }

        for (final Disk d : disks_) {
            if (d.disk().uuid().equals(id)) {
                return d;
            }
        }
        return null;
    }

    public Collection<Disk> disksAndSwap() {
        // Returns a new list, so changing it leaves disks_ unchanged; the swap file, if any, comes
        // last.
        final List<Disk> ret = new ArrayList<>(disks_);
        if (swapFile_ != null) {
            ret.add(swapFile_);
        }
        return ret;
    }

    public int getMinNormalizedIops() {
        return minNormalizedIops_;
    }

    public void setMinNormalizedIops(int minNormalizedIops_) {
        this.minNormalizedIops_ = minNormalizedIops_;
    }

    public int getMaxNormailzedIops() {
        return maxNormailzedIops_;
    }

    public void setMaxNormailzedIops(int maxNormailzedIops_) {
        this.maxNormailzedIops_ = maxNormailzedIops_;
    }

    public String getPrincipalId() {
        return principalId_;
    }

    public void setPrincipalId(String principalId_) {
        this.principalId_ = principalId_;
    }

    /**
     * Inner, not static, so each Disk belongs to an enclosing CollectorVirtualMachine; like the
     * VM's own values, its pinned, autoAligned and clonedFrom values must be set before they are
     * read.
     */
    public class Disk {
        private VirtualDisk virtualDisk_;
        private Collection<File> files_;
        private SetCheckedValue<PinDb.PinnedState> pinned_;
        private SetCheckedValue<Boolean> autoAligned_;
        private SetCheckedValue<SnapshotGlobalIdWrapper> clonedFrom_;

        public Disk(VirtualDisk d) {
            virtualDisk_ = d;
            pinned_ = new SetCheckedValue<>();
            autoAligned_ = new SetCheckedValue<>();
            clonedFrom_ = new SetCheckedValue<>();
            files_ = new ArrayList<>();
            for (VirtualMachineFile f : d.files()) {
                files_.add(new File(f));
            }
        }

        public VirtualDisk disk() {
            return virtualDisk_;
        }

        public void pinned(PinDb.PinnedState p) {
            pinned_.set(p);
        }

        public PinDb.PinnedState pinned() {
            return pinned_.get();
        }

        public void autoAligned(boolean isAutoAligned) {
            autoAligned_.set(isAutoAligned);
        }

        /**
         * Unboxes the stored Boolean, so a call before autoAligned(boolean) throws
         * NullPointerException; AutoAlignmentMap.updateMappings reads it for every disk of each VM
         * it gets.
         */
        public boolean autoAligned() {
            return autoAligned_.get();
        }

        public void clonedFrom(SnapshotGlobalIdWrapper v) {
            clonedFrom_.set(v);
        }

        public SnapshotGlobalIdWrapper clonedFrom() {
            return clonedFrom_.get();
        }

        public Collection<File> files() {
            return files_;
        }

        @Override
        public String toString() {
            return "[CollectorVirtualMachine.Disk uuid=" + virtualDisk_.uuid() + " label=" + virtualDisk_.label()
                    + " displayPath=" + virtualDisk_.displayPath() + " supportMode=" + virtualDisk_.supportMode() +
                    " diskMode=" + virtualDisk_.synthetic();
        }
    }

    /**
     * Wraps one VM file with its ownership result; priority stays 0 until primaryOwner(boolean,
     * int) sets flag and priority together, and primaryOwner() throws NullPointerException before
     * then.
     */
    public class File {
        private SetCheckedValue<Boolean> primaryOwner_;
        private int priority_;
        private VirtualMachineFile file_;

        public File(VirtualMachineFile f) {
            file_ = f;
            primaryOwner_ = new SetCheckedValue<>();
            priority_ = 0;
        }

        public boolean primaryOwner() {
            return primaryOwner_.get();
        }

        public void primaryOwner(boolean v, int p) {
            primaryOwner_.set(v);
            priority_ = p;
        }

        public int ownerPriority() {
            return priority_;
        }

        public VirtualMachineFile file() {
            return file_;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    @Override
    public String toString() {
        return "[CollectorVirtualMachine uuid=" + vm().uuid() + " name=" + vm().name() + " hostname=" + vm()
                .hostname()
                + " template=" + vm().template() + " hasSnapshots=" + vm().hasSnapshots() + " powerState="
                + vm().powerState() + " supportMode=" + vm().supportMode() + " typeDescription="
                + vm().typeDescription();
    }

    /**
     * Creates one wrapper per VM in the input's iteration order; the same VM given twice yields
     * two wrappers.
     */
    public static Collection<CollectorVirtualMachine> createCollectorObjects(Collection<VirtualMachine>
            virtualMachines) {
        Collection<CollectorVirtualMachine> ret = new ArrayList<>();
        for (VirtualMachine vm : virtualMachines) {
            ret.add(new CollectorVirtualMachine(vm));
        }
        return ret;
    }

    /**
     * Holds a value that must be set before it is read; get() throws NullPointerException while no value is set.
     */
    private static class SetCheckedValue<T> {
        private T value_;

        SetCheckedValue() {
            value_ = null;
        }

        void set(T t) {
            value_ = t;
        }

        /**
         * A stored null counts as never set, so set(null) makes the next get() throw.
         */
        T get() {
            if (value_ == null) {
                throw new NullPointerException();
            }
            return value_;
        }
    }
}
