/*
 * Reads properties of vCenter managed objects through the PropertyCollector reached from the first
 * root's server connection. The search methods build one PropertyFilterSpec covering all roots and
 * optionally attach the full traversal selection specs, which are built lazily and cached on the
 * instance. The MoRef methods differ in batching. The bulk variant sends every reference in one
 * call and rethrows if an object is missing. The per-reference variant makes one call per MoRef
 * and skips the ones that are not found. Each query needs at least one root, since roots.get(0)
 * supplies the connection.
 */
package com.pelvemex.util.vmware;

import com.google.common.collect.Lists;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Advanced inventory navigator that can efficiently retrieve the information of many vCenter managed
 * objects by their MoRefs.
 */
public class AdvancedInventoryNavigator {
    private static final Logger logger = Logger.getLogger("vcentercache");

    /**
     * Root of traversal.
     */
    private List<ManagedEntity> roots;

    // reusable specs
    private SelectionSpec[] selectionSpecs;

    /**
     * @param rootEntity
     *            - root.
     */
    public AdvancedInventoryNavigator(ManagedEntity rootEntity) {
        this.roots = new ArrayList<ManagedEntity>(1);
        this.roots.add(rootEntity);
    }

    /**
     * @param rootEntities
     *            - roots.
     */
    public AdvancedInventoryNavigator(List<ManagedEntity> rootEntities) {
        // Copies the list, so later changes to the caller's list do not alter the roots; an empty
        // list leaves no entry for roots.get(0) in the query methods.
        this.roots = new ArrayList<ManagedEntity>(rootEntities);
    }

    public NavigatorResult searchManagedEntities(boolean recurse) throws InvalidProperty, RuntimeFault, RemoteException {
        // Only the type is given, with no property paths.
        String[][] typeinfo = {{"ManagedEntity"}};
        return searchManagedEntities(typeinfo, recurse);
    }

    public NavigatorResult searchManagedEntities(String type) throws InvalidProperty, RuntimeFault, RemoteException {
        // Asks for the given type with just its name property, and always traverses from the
        // roots.
        String[][] typeinfo = {{type, "name"}};
        return searchManagedEntities(typeinfo, true);
    }

    /**
     * Search of inventory for the particular type of ManagedEntities and their properties
     *
     * @param typeinfo
     * @param recurse
     * @throws InvalidProperty
     * @throws RuntimeFault
     * @throws RemoteException
     */
    public NavigatorResult searchManagedEntities(String[][] typeinfo, boolean recurse)
            throws InvalidProperty, RuntimeFault, RemoteException {
        // Whatever retrieveObjectContents returns goes into NavigatorResult unchanged, including
        // null when typeinfo is null or empty.
        return new NavigatorResult(retrieveObjectContents(
                typeinfo, recurse));
    }

    private ObjectContent[] requestedObjects(PropertyCollector pc,
            PropertySpec[] ps, List<ManagedObjectReference> refs) throws InvalidProperty, RuntimeFault, RemoteException {
        // One ObjectSpec per reference with no select set, so only the listed objects are read,
        // not anything reachable from them.
        List<ObjectSpec> oSpecs = Lists.newArrayList();
        for (ManagedObjectReference r : refs) {
            ObjectSpec os = new ObjectSpec();
            os.setObj(r);
            oSpecs.add(os);
        }

        // An empty reference list returns null without a server call.
        if (oSpecs.isEmpty()) {
            return null;
        }

        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setObjectSet(oSpecs.toArray(new ObjectSpec[0]));
        spec.setPropSet(ps);
        ObjectContent[] oc = pc.retrieveProperties(new PropertyFilterSpec[]{spec});
        // A null or empty server answer is folded into null, so the caller tests one case.
        if (oc != null && oc.length > 0) {
            return oc;
        } else {
            return null;
        }
    }

    /**
     * Same query as requestedObjects but for exactly one MoRef, returning only the first content
     * entry.
     */
    private ObjectContent singleObject(PropertyCollector pc,
            PropertySpec[] ps, ManagedObjectReference r) throws InvalidProperty, RuntimeFault, RemoteException {
        ObjectSpec os = new ObjectSpec();
        os.setObj(r);

        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setObjectSet(new ObjectSpec[] {os});
        spec.setPropSet(ps);
        ObjectContent[] oc = pc.retrieveProperties(new PropertyFilterSpec[]{spec});
        if (oc != null && oc.length > 0) {
            return oc[0];
        } else {
            return null;
        }
    }

    public NavigatorResult getManagedEntitiesWithBulkVmQuery(String[][] typeinfo, List<ManagedObjectReference> references) throws InvalidProperty, RuntimeFault, RemoteException {
        PropertyCollector pc = roots.get(0).getServerConnection().getServiceInstance()
                .getPropertyCollector();
        PropertySpec[] propSpec = PropertyCollectorUtil
                .buildPropertySpecArray(typeinfo);

        List<ObjectContent> results = new ArrayList<ObjectContent>();
        try {
            // A null here means there were no references or nothing came back, and the result is
            // then an empty array.
            ObjectContent[] o = requestedObjects(pc, propSpec, references);
            if (o != null) {
                results.addAll(Arrays.asList(o));
            }
        } catch (ManagedObjectNotFound ex) {
            // The batch fails as a whole, so every requested MoRef value is logged before the
            // fault is rethrown to the caller.
            List<String> referenceStrings = new ArrayList<String>();
            for (ManagedObjectReference mor : references) {
                referenceStrings.add(mor.getVal());
            }
            logger.warn("Failed to getManagedEntities() for MORs: " + referenceStrings, ex);
            throw ex;
        }
        return new NavigatorResult(results.toArray(new ObjectContent[0]));
    }

    public NavigatorResult getManagedEntities(String[][] typeinfo, List<ManagedObjectReference> references) throws InvalidProperty, RuntimeFault, RemoteException {
        PropertyCollector pc = roots.get(0).getServerConnection().getServiceInstance()
                .getPropertyCollector();
        PropertySpec[] propSpec = PropertyCollectorUtil
                .buildPropertySpecArray(typeinfo);

        List<ObjectContent> results = new ArrayList<ObjectContent>();
        // One server round trip per reference. A missing object is logged and skipped so the rest
        // still return; for example, three refs with one deleted object yield two contents.
        for (ManagedObjectReference r : references) {
            try {
                ObjectContent o = singleObject(pc, propSpec, r);
                if (o != null) {
                    results.add(o);
                }
            } catch (ManagedObjectNotFound ex) {
                logger.warn("Failed to getManagedEntities() for MOR: " + r, ex);
            }
        }
        return new NavigatorResult(results.toArray(new ObjectContent[0]));
    }

    private ObjectContent[] retrieveObjectContents(String[][] typeinfo,
            boolean recurse) throws InvalidProperty, RuntimeFault, RemoteException {

        if (typeinfo == null || typeinfo.length == 0) {
            return null;
        }

        if (recurse == true) {
            // The traversal specs are built once and reused; a non-recursive search attaches none,
            // so only the roots themselves are examined.
            if (selectionSpecs == null) {
                selectionSpecs = PropertyCollectorUtil
                        .buildFullTraversalV4();
            }
        }

        // Property specs are rebuilt on every call, unlike the cached traversal specs.
        PropertySpec[] propspecary = PropertyCollectorUtil
                .buildPropertySpecArray(typeinfo);

        // Create Property Filter Spec
        ObjectSpec[] objectSet = new ObjectSpec[roots.size()];
        // Each root becomes one ObjectSpec with skip set to false, so the root itself is matched
        // by the property specs as well as anything the traversal reaches.
        int i = 0;
        for (ManagedEntity me : roots) {
            ObjectSpec os = new ObjectSpec();
            os.setObj(me.getMOR());
            os.setSkip(false);
            os.setSelectSet(recurse ? selectionSpecs : null);
            objectSet[i] = os;
            i++;
        }
        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setObjectSet(objectSet);
        spec.setPropSet(propspecary);

        // The query for every root goes through the first root's connection.
        PropertyCollector pc = roots.get(0).getServerConnection().getServiceInstance().getPropertyCollector();
        return pc.retrieveProperties(new PropertyFilterSpec[] { spec });
    }
}
