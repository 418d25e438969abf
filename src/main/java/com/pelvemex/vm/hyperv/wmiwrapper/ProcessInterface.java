/*
 * Base class for the per-class WMI handlers: each subclass supplies a WQL query and a step that
 * handles one node. processDoc walks a result document and hands every result node to that step in
 * turn, collecting what it returns. Subclasses share the wrapper reference, a common logger and
 * the row counters.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.PelvemexDebugLogger;

import java.util.ArrayList;
import java.util.List;

import org.openwsman.XmlDoc;
import org.openwsman.XmlNode;

public abstract class ProcessInterface {
    protected int counter = 0;
    protected int total = 0;
    protected static final PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("hyperv");

    protected WMIWrapper wmiWrapper;

    public List<XmlDoc> getDoc() {
        return list;
    }

    public void setDoc(List<XmlDoc> list) {
        this.list = list;
    }

    List<XmlDoc> list;

    protected void logDebug(String message) {
        LogThrottler.logDebug(logger, message, message);
    }

    public abstract Tuple process(XmlNode node);

    public abstract String getWqlFilter();

    // Element names under which the result nodes may be located in the returned XML
    String[] fragmentClasses = new String[] { "XmlFragment", "Msvm_AggregationMetricValue", "Msvm_BaseMetricValue",
            "TT_RegisteredProfile" };

    public List<Tuple> processDoc(XmlDoc result) {
        List<Tuple> list = new ArrayList<Tuple>();

        if ((result == null) || (result.root() == null)) {
            logger.debug("Unable to locate WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + ": " + result);
            return list;
        }

        XmlNode node = null;
        // The first name in array order that find locates is used. For example, a result holding
        // both XmlFragment and Msvm_BaseMetricValue nodes is read from XmlFragment.
        for(String fragment:fragmentClasses){
            node = result.root().find(null, fragment, 1);
            if(node != null)
                break;
        }
        if (node == null) {
            logger.debug("Unable to locate WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " output: "
                    + result.root().toXML());
            return list;
        }
        // Each node's result is added, nulls included, so the list has one entry per sibling node.
        // counter and total grow across calls, because nothing here resets them.
        do {
            total++;
            list.add(process(node));
            counter++;
        } while ((node = node.next(1)) != null);

        return list;
    }
}
