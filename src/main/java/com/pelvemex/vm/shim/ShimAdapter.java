/*
 * Converts platform virtual machine objects (files, tags, disks, datastores, machines) into their
 * Shim counterparts by passing each source object to the matching Shim constructor, and maps
 * capability sets in both directions between the two capability enums. All methods are static and
 * keep no state, so they may be called in any order. The file and disk single-object adapters
 * return null for null input. The collection adapters return a new, empty, mutable collection for
 * null or empty input, so callers can iterate the result without a null check. ShimVirtualDisk
 * uses the file collection adapter to fill its own file lists.
 */
package com.pelvemex.vm.shim;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.TagCollection;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineCapability.VirtualMachineCapabilityType;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.shim.ShimVirtualMachineCapability.ShimVirtualMachineCapabilityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class ShimAdapter {
	
    public static ShimVirtualMachineFile adaptToShimVirtualMachineFile(final VirtualMachineFile vmFile) {
        // A null file yields null rather than an empty wrapper, unlike the collection adapters
        // below, which never return null.
        if (vmFile == null) {
            return null;
        }
        return new ShimVirtualMachineFile(vmFile);
    }
    
    
    /**
     * Unlike the other collection adapters, a null tag list returns null, while an empty list
     * returns a new empty list; otherwise each tag is wrapped in input order.
     */
    public static List<ShimVirtualMachineTagCollection> adaptToShimVirtualMachineTagCollection(final List<TagCollection> vmTags) {
        if (vmTags == null) {
            return null;
        }
        
        List<ShimVirtualMachineTagCollection> shimTags = new ArrayList<ShimVirtualMachineTagCollection>(); 
        for( TagCollection vmTag:vmTags) {
        	shimTags.add(new ShimVirtualMachineTagCollection(vmTag));
        }
        
        return shimTags;
    }
    
    /**
     * Returns a new ArrayList in the input's iteration order; for null or empty input the loop is
     * skipped and an empty list is returned, never null. ShimVirtualDisk calls this for its base
     * extent, config, data and file lists, which is why those fields are never null after its
     * copying constructor.
     */
    public static Collection<ShimVirtualMachineFile> adaptToShimVirtualMachineFileCollection(final Collection<VirtualMachineFile> vmFiles) {
        Collection<ShimVirtualMachineFile> shimVmFiles = Lists.newArrayList(); 

        if (CollectionUtils.isNotEmpty(vmFiles)) {
            for (VirtualMachineFile vmFile : vmFiles) {
                shimVmFiles.add(new ShimVirtualMachineFile(vmFile));
            }
        }
        
        return shimVmFiles;
    }

    public static ShimVirtualDisk adaptToShimVirtualDisk(final VirtualDisk disk) {
        if (disk == null) {
            return null;
        }
        return new ShimVirtualDisk(disk);
    }
    
    /**
     * Same shape as the file collection adapter: a new list in iteration order, empty rather than
     * null when the input is null or empty.
     */
    public static Collection<ShimVirtualDisk> adaptToShimVirtualDiskCollection(final Collection<VirtualDisk> disks) {
        Collection<ShimVirtualDisk> shimVdisks = Lists.newArrayList(); 

        if (CollectionUtils.isNotEmpty(disks)) {
            for (VirtualDisk disk : disks) {
                shimVdisks.add(new ShimVirtualDisk(disk));
            }
        }
        
        return shimVdisks;
    }

    /**
     * Adapt a set of Datastore objects.
     * 
     * @param datastores
     * @return
     */
    public static Set<ShimDatastore> adaptToShimDatastoreSet(final Set<Datastore> datastores) {
        // Empty rather than null when the input is null or empty; the result is a HashSet, so its
        // iteration order is not tied to the input's.
        Set<ShimDatastore> shimDatastores = Sets.newHashSet();
        
        if (CollectionUtils.isNotEmpty(datastores)) {
            for (Datastore datastore : datastores) {
                shimDatastores.add(new ShimDatastore(datastore));
            }
        }
        
        return shimDatastores;
    }
    
    /**
     * Adapt vm for shim.
     * @param vm
     * @return
     */
    public static ShimVirtualMachine adaptToShimVirtualMachine(final VirtualMachine vm) {
    	// The assert only runs when assertions are enabled; otherwise a null vm goes straight to
    	// the ShimVirtualMachine constructor.
    	assert (vm != null) : "vm is null";
        return new ShimVirtualMachine(vm);
    }
    
    /**
     * Adapt vms for shim.
     * @param vms
     * @return
     */
    public static Collection<ShimVirtualMachine> adaptToShimVirtualMachineCollection(final Collection<VirtualMachine> vms) {
        // Empty rather than null for null or empty input; each machine is wrapped in iteration
        // order.
        Collection<ShimVirtualMachine> shimVms = Lists.newArrayList();

        if (CollectionUtils.isNotEmpty(vms)) {
            for (VirtualMachine vm : vms) {
                    shimVms.add(new ShimVirtualMachine(vm));
            }
        }

        return shimVms;
    }
    
    
    public static ShimVirtualMachineCapability adaptToShimVirtualMachineCapability(final VirtualMachineCapability capability) {
    	// Returns null for null input. Each supported type is mapped by name to the shim enum
    	// constant; a type with no case reaches default and is left out of the result.
    	ShimVirtualMachineCapability object = null;
    	if (capability != null) {
    		object = new ShimVirtualMachineCapability();
    		Set<ShimVirtualMachineCapabilityType> supportedTypes = new HashSet<ShimVirtualMachineCapabilityType>();
    		for (VirtualMachineCapabilityType type: capability.getSupportedTypes()) {
    			switch (type) {
    			case SNAPSHOT:
    				supportedTypes.add(ShimVirtualMachineCapability.ShimVirtualMachineCapabilityType.SNAPSHOT);
    				break;
    			case REPLICATION:
    				supportedTypes.add(ShimVirtualMachineCapability.ShimVirtualMachineCapabilityType.REPLICATION);
    				break;
    			case QOS:
    				supportedTypes.add(ShimVirtualMachineCapability.ShimVirtualMachineCapabilityType.QOS);
    				break;
    			case PIN:
    				supportedTypes.add(ShimVirtualMachineCapability.ShimVirtualMachineCapabilityType.PIN);
    				break;
    			case UNPIN:
    				supportedTypes.add(ShimVirtualMachineCapability.ShimVirtualMachineCapabilityType.UNPIN);
    				break;
    			case THIN:
    				supportedTypes.add(ShimVirtualMachineCapability.ShimVirtualMachineCapabilityType.THIN);
    				break;
    			case HIGH_FREQUENCY_SNAPSHOT:
    				supportedTypes.add(ShimVirtualMachineCapability.ShimVirtualMachineCapabilityType.HIGH_FREQUENCY_SNAPSHOT);
    				break;
    			default:
    				break;
    			}
    		}
    		object.setSupportedTypes(supportedTypes);
    		// With assertions enabled, this size check demands that every input type produced a
    		// distinct output type, so a type dropped by default fails it. Example: input
    		// {SNAPSHOT, QOS} gives output {SNAPSHOT, QOS}, sizes 2 and 2, and the check passes.
    		assert(capability.getSupportedTypes().size() == supportedTypes.size()) : "result does not match the input.";
    	}
    	return object;
    }
    
    public static VirtualMachineCapability adaptToVirtualMachineCapability(final ShimVirtualMachineCapability capability) {
    	VirtualMachineCapability object = null;
    	if (capability != null) {
    		object = new VirtualMachineCapability();
    		Set<VirtualMachineCapabilityType> supportedTypes = new HashSet<VirtualMachineCapabilityType>();
    		// Mirror of the mapping above in the other direction: each shim type with a case
    		// becomes the same-named platform constant, anything else reaches default and is not
    		// copied, and the size assertion below applies the same rule.
    		for (ShimVirtualMachineCapabilityType type: capability.getSupportedTypes()) {
    			switch (type) {
    			case SNAPSHOT:
    				supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.SNAPSHOT);
    				break;
    			case REPLICATION:
    				supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION);
    				break;
    			case QOS:
    				supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.QOS);
    				break;
    			case PIN:
    				supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.PIN);
    				break;
    			case UNPIN:
    				supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.UNPIN);
    				break;
    			case THIN:
    				supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.THIN);
    				break;
    			case HIGH_FREQUENCY_SNAPSHOT:
    				supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.HIGH_FREQUENCY_SNAPSHOT);
    				break;
    			default:
    				break;
    			}
    		}
    		object.setSupportedTypes(supportedTypes);
    		assert(capability.getSupportedTypes().size() == supportedTypes.size()) : "result does not match the input.";
    	}
    	return object;
    }
    
}
