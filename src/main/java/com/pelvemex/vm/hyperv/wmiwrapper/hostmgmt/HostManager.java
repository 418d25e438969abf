/*
 * Collects Hyper-V host properties over WMI and keeps the last complete result as a HyperVHost.
 * refresh swaps in an empty host, then getInfoFromWmi issues four WQL queries through the wrapper,
 * using the enumerator functor, and passes each result tuple to ResultsProcessor. The per-class
 * processors look the host up through wmiWrapper.getHostManager().getHyperVHost(), so the reset
 * has to happen before the queries run. If a value is still missing afterwards, or any step
 * throws, the previous host object is restored.
 */
package com.pelvemex.vm.hyperv.wmiwrapper.hostmgmt;

import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.vm.hyperv.HyperVHost;
import com.pelvemex.vm.hyperv.wmiwrapper.ResultsProcessor;
import com.pelvemex.vm.hyperv.wmiwrapper.Tuple;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIFailureException;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIUtil;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class HostManager {

    private static final PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("hyperv");
    private static final String cimv2URI = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/*".intern();
    public static final String logKey = "HV-ComputeStats: ";
    private WMIWrapper wmiWrapper;
    private PerformanceTimer timer = new PerformanceTimer("hyperv-hostproperties-collector");
    /**
     * Replaced by a new instance on each refresh, and set back to the prior instance when that
     * refresh fails.
     */
    private HyperVHost hyperVHost;

    /**
     * Instantiate host manager object to fetch host information from WMI
     */
    public HostManager(WMIWrapper wmi) {
        wmiWrapper = wmi;
        // Starts with a host that carries only the wrapper's address and host name, so
        // getHyperVHost returns a non-null object even before the first refresh.
        resetHyperVHost();
    }

    /**
     * Fetch host information object
     * @return HyperV host object
     */
    public HyperVHost getHyperVHost() {
        return hyperVHost;
    }

    /**
     * Refresh host information by querying WMI
     */
    public void refresh() {
        // Kept so that a failed refresh can restore it; on the first refresh this is the empty
        // host built by the constructor.
        HyperVHost host = hyperVHost;
        try {
            resetHyperVHost();
            getInfoFromWmi();
            hyperVHost.calculateCpuProvisionedMHz();
            // A partly filled host is dropped in favour of the last one, so callers never see a
            // mix of old and missing values.
            if(hyperVHost.isAnyValueNullOrEmpty()) {
                logger.error(logKey + " Failed to refresh host properties. Re-using last known information");
                hyperVHost = host;
            }
        } catch (Exception e) {
            // Catches the WMIFailureException thrown by getInfoFromWmi and any error from the
            // calculation; it is logged, not rethrown.
            hyperVHost = host;
            logger.error(logKey + " Failed to refresh host properties. Error: " + e.getMessage());
        }
    }

    private void resetHyperVHost() {
        hyperVHost = new HyperVHost(wmiWrapper.addr, wmiWrapper.hyperVHostName);
    }

    /**
     * Builds one Tuple per WMI class, and each class's process method writes its fields into the
     * current host.
     */
    protected List<Tuple> getPropListForHostInfo() {
        List<Tuple> list = new ArrayList<Tuple>();
        list.add(new Tuple(new Win32_Processor(wmiWrapper)));
        list.add(new Tuple(new Win32_ComputerSystem(wmiWrapper)));
        list.add(new Tuple(new Win32_OperatingSystem(wmiWrapper)));
        list.add(new Tuple(new Win32_PerfFormattedData_BalancerStats_HyperVDynamicMemoryBalancer(wmiWrapper)));
        return list;
    }

    protected void getInfoFromWmi() throws PelvemexException {
        timer.start();
        List<Tuple> wmicalls = getPropListForHostInfo();
        try {
            // All queries are issued before any result is processed; processing then goes through
            // the tuples in list order.
            wmiWrapper.makeParallelAPICalls(wmicalls, enumerator);
            ResultsProcessor results = new ResultsProcessor(wmiWrapper);
            for (Tuple tpl : wmicalls) {
                logger.debug(logKey + " Processing " + tpl.getProcessInterface().getWqlFilter());
                results.processEnumerateHelper(tpl);
            }
        } catch (Exception ex) {
            // Any failure here, including one raised inside a processor, reaches refresh as one
            // exception type.
            throw new WMIFailureException(ex);
        } finally {
            // Stopped in finally, so the elapsed time is logged on failure as well.
            timer.stop();
            if (logger != null) {
                logger.debug(timer.toString());
            }
        }
    }

    public WMIUtil.Functor enumerator = new WMIUtil.Functor() {

        @Override
        public Tuple execute(Tuple wqlFilter) throws ExecutionException, PelvemexException {
            // Every query from this manager is enumerated against the root/cimv2 WS-Management
            // resource URI.
            return wmiWrapper.enumerate(wqlFilter, cimv2URI);
        }

        @Override
        public String method() {
            return "refresh Hyper-V properties on " + wmiWrapper.hyperVHostName;
        }
    };
}
