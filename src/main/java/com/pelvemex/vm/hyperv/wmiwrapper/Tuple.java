/*
 * Describes one unit of WS-Management work and carries its outcome. Most constructors fill a
 * single input field (disk, process interface, VM, VM source, wrapper or method name); one sets a
 * process interface with VM and disk uuid filters. result, errorString and notes start empty for
 * whoever runs the work. Most fields are package-visible or public and are set directly.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import com.pelvemex.vm.CachedVirtualMachineManager;

import java.util.ArrayList;
import java.util.List;

import org.openwsman.ClientOptions;
import org.openwsman.Filter;
import org.openwsman.XmlNode;

/**
 * A Tuple is a container describing a request to be processed using Wsman commands.
 *
 */
public class Tuple {
    XmlNode node = null;
    VMDisk disk = null;
    public ProcessInterface processInterface = null;
    List<Filter> filterList = null;
    String uri = null;
    public String vmName = null;
    ClientOptions options = null;
    String className = null;
    String method = null;
    String vmUuidFilter = null;
    String diskPelvemexUuidFilter = null;
    /**
     * -1 means no timeout was given. The two-argument constructor keeps only positive values, so 0
     * or a negative leaves -1.
     */
    int transportTimeout = -1;

    public List<ArrayList<String>> childParentDisks = new ArrayList<ArrayList<String>>();
    public String systemDefinitionFile = null;

    public boolean result = false;
    public String errorString = null;
    private String notes = null;
    WMIWrapper api = null;
    VM vm = null;
    public CachedVirtualMachineManager.VmSource vmSource = null;

    public Tuple(VMDisk disk) {
        this.disk = disk;
    }

    public Tuple(ProcessInterface processInterface) {
        this.processInterface = processInterface;
    }

    public Tuple(ProcessInterface processInterface, int transportTimeout) {
        this.processInterface = processInterface;
        if (transportTimeout > 0) {
            this.transportTimeout = transportTimeout;
        }
    }

    public Tuple(ProcessInterface processInterface, String vmUuidFilter, String diskPelvemexUuidFilter) {
        this.processInterface = processInterface;
        this.vmUuidFilter = vmUuidFilter;
        this.diskPelvemexUuidFilter = diskPelvemexUuidFilter;
    }

    public Tuple() {

    }

    public Tuple(WMIWrapper api) {
        this.api = api;
    }

    public Tuple(VM vm) {
        this.vm = vm;
    }

    public Tuple(CachedVirtualMachineManager.VmSource vmSource) {
        this.vmSource = vmSource;
    }

    public Tuple(String method) {
        this.method = method;
    }

    /**
     * Chooses a log description by field priority: disk uuid filter, then VM uuid filter, then
     * process interface, then disk, then method. A tuple built with a process interface and both
     * filters reports the disk filter.
     */
    public String debugInput() {
        if (diskPelvemexUuidFilter != null) {
            return "retrieving disk stats from " + diskPelvemexUuidFilter;
        } else if (vmUuidFilter != null) {
            return "retrieving vm stats from " + vmUuidFilter;
        } else if (processInterface != null) {
            return "enumerating " + processInterface.getWqlFilter();
        } else if (disk != null) {
            return "retrieving parent disk info from " + disk.displayPath();
        } else if (method != null) {
            return "Invoking method: " + method;
        } else {
            return "performing some unknown task";
        }
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public ProcessInterface getProcessInterface() {
        return processInterface;
    }
}
