/*
 * Web-exposed debug operations that trigger background jobs on demand. Collector and
 * snapshot-inventory runs first refresh the hypervisor view through HypervisorMultiplexor so they
 * act on current data, and they wrap a refresh failure in OperationFailedException. The two
 * deletion services are started by publishing low-priority events to EventService instead of being
 * called directly.
 */
package com.pelvemex.management.debug;

import com.pelvemex.collector.Collector;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.sm.common.diag.PelvemexSystemDebugBase;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineManager;

import javax.jws.WebMethod;
import javax.jws.WebParam;

public class PelvemexSystemDebug extends PelvemexSystemDebugBase {
	/**
	 * Static, so one timer is shared by every instance and every call to runCollector.
	 */
	private static PerformanceTimer runCollectorTimer = new PerformanceTimer("runCollector");
	@WebMethod
	public void runCollector( @WebParam(name="manual") boolean manual)
			throws PelvemexSystem.OperationFailedException {

		try {
			runCollectorTimer.start();
			//Need to read latest information before running collector.

			try {
				VirtualMachineManager multiplexor = HypervisorMultiplexor.getInstance();
				multiplexor.refresh();
			} catch (VirtualMachineManager.RefreshError e) {
				throw PelvemexSystem.OperationFailedException.createInstance("runCollector.", Log.Message.VCACHE_REFRESH_FAILED, "all", e);
			}

			// Manual mode stops the scheduled collector and runs a single pass, while the other
			// mode starts the collector and tells it to go.
			if (manual) {
				Collector.getCollector().stop();
				Collector.getCollector().runOnce();
			} else {
				Collector.getCollector().start();
				Collector.getCollector().collectorGo();
			}
			logger.debug("runCollector finishes.");
		}
		finally {
			runCollectorTimer.stop();
			logger.debug(runCollectorTimer.toString());
		}
	}

	@WebMethod
	public void runSnapshotInventoryBuilder() throws PelvemexSystem.OperationFailedException {
		try {
			VirtualMachineManager virtualMachines = HypervisorMultiplexor.getInstance();
			virtualMachines.refresh();
		} catch (VirtualMachineManager.RefreshError e) {
			throw PelvemexSystem.OperationFailedException.createInstance("runSnapshotInventoryBuilder.", Log.Message.VCACHE_REFRESH_FAILED, "all", e);
		}

		Collector.getCollector().runSnapshotInventoryBuilderNow();
	}

	/**
	 * Returns as soon as the event is published; the deletion runs wherever that event is handled,
	 * not inside this call.
	 */
	public void runSnapshotDeletionService()
    {
        Event event = new Event(EventType.SNAPSHOT_DELETION_RUN_NOW, EventPriority.LOW);
        EventService.getInstance().publish(event);
    }

    public void runCloudSnapshotDeletionService()
    {
        Event event = new Event(EventType.CLOUD_SNAPSHOT_DELETION_RUN_NOW, EventPriority.LOW);
        EventService.getInstance().publish(event);
    }
}
