/*
 * Simulates appliance diagnostics by generating hardware and platform data whose errors, HA mode
 * and disk states are chosen from the static counter with modulo tests. Each
 * getVmstoreHardwareInfo call builds a fresh VmstoreHwSo, passes it through getMoreHardwareInfo,
 * then advances counter so the next poll shows a different mix of faults; at counter 8 it throws
 * and starts over from 1. failover, getFakeFailoverProgress and getVmstoreHardwareInfo share the
 * static flags isFailingOver, failedOverOk and fakePercent: a finished failover swaps the active
 * controller on the next hardware poll. All state is static and only getFakeFailoverProgress is
 * synchronized.
 */
package com.pelvemex.management;

import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceDisk;
import com.pelvemex.platform.dataTransfer.OperationInfoListSo;
import com.pelvemex.platform.dataTransfer.OperationInfoSo;
import com.pelvemex.platform.dataTransfer.PlatformInfoSo;
import com.pelvemex.platform.dataTransfer.hardware.AdapterHwSo;
import com.pelvemex.platform.dataTransfer.hardware.ControllerHwSo;
import com.pelvemex.platform.dataTransfer.hardware.CpuHwSo;
import com.pelvemex.platform.dataTransfer.hardware.DiskHwListSo;
import com.pelvemex.platform.dataTransfer.hardware.DiskHwSo;
import com.pelvemex.platform.dataTransfer.hardware.FanHwSo;
import com.pelvemex.platform.dataTransfer.hardware.MemoryHwSo;
import com.pelvemex.platform.dataTransfer.hardware.NicHwSo;
import com.pelvemex.platform.dataTransfer.hardware.PortHwSo;
import com.pelvemex.platform.dataTransfer.hardware.PowerHwSo;
import com.pelvemex.platform.dataTransfer.hardware.TemperatureHwSo;
import com.pelvemex.platform.dataTransfer.hardware.VmstoreHwSo;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Fake pelvemex system and generate some fake data.
 */
public class FakePelvemexSystemDiagnosis {
    /**
     * HA is off on every third cycle: counter values 3 and 6 give a single-controller system.
     */
    private static final int NON_HA_CYCLE = 3;
    /**
     * Numbers the ports handed out by getFakePort; getVmstoreHardwareInfo sets it back to 1 so
     * each poll names ports the same way.
     */
    private static int portCounter = 1;
    /**
     * When true, counter stops advancing and every poll returns the same pattern.
     */
    private static boolean SKIP_INCREMENT = false;

    /**
     * Drives every generated status; runs 1 to 8 and is set back to 1 when it reaches 8.
     */
    private static int counter = 1;
    /**
     * Flipped after each finished failover so controller B becomes active, and back again after
     * the next one.
     */
    private static boolean isControllerTwoActive = false;
    public static boolean isFailingOver = false;
    public static boolean failedOverOk = false;

    private static final Logger logger = Logger.getLogger("management");

    public static double fakePercent = 0.0;
    /**
     * Each call adds 17.05 and waits 500 ms while under 100, so the sixth call reaches 102.3,
     * marks the failover as done and resets the percentage to 0 for the next run.
     */
    public static synchronized OperationInfoListSo getFakeFailoverProgress() throws PelvemexSystem.OperationFailedException {
        OperationInfoListSo operationInfoListSo = new OperationInfoListSo();
    	try {
    		if (fakePercent < 100.0) {
				// Five calls give 85.25, the sixth goes past 100.
				fakePercent += 17.05;
				Thread.currentThread().sleep(500);
    		}
		} catch (Exception e) {
		}

        ArrayList<String> infoMsgList = new ArrayList<String>();
    	infoMsgList.add("failover is " + fakePercent + " completed.");

    	operationInfoListSo.add(new OperationInfoSo("failover", "failover", fakePercent, 1L, infoMsgList));
    	operationInfoListSo.fillPageList();

    	// failedOverOk is read by the next getVmstoreHardwareInfo call to swap controller roles.
    	if (fakePercent >= 100.0) {
    		failedOverOk = true;
    		fakePercent = 0;
    	}

    	return operationInfoListSo;
    }

    /**
     * Returns false only when refreshCycle is a multiple of nonHACycle, e.g. (4, 3) gives true and
     * (6, 3) gives false.
     */
    public static boolean isFakeHaEnabled(int refreshCycle, int nonHACycle) {
    	return (refreshCycle % nonHACycle != 0);
    }

    /**
     * Sets pairState from counter: multiples of 5 throw, multiples of 4 give OPERATIONAL, other
     * even values OFFLINE, odd values REDUNDANT; e.g. counter 6 gives OFFLINE and marks each
     * controller down.
     */
    private static VmstoreHwSo getMoreHardwareInfo(VmstoreHwSo so)
            throws PelvemexSystem.OperationFailedException {

    	if (isFailingOver) {
    		so.pairState = "FAILOVER";
    	}

    	if (counter % 5 == 0) {
            throw PelvemexSystem.OperationFailedException.createInstance(
                    "getMoreHardwareInfo", Log.Message.UI_GET_PLATFORM_INFO_FAILED_GET_MORE_INFO_FAILED,
                    "get additional hardware information failed.");
        }

    	if (counter % 4 == 0) {
    		so.pairState = "OPERATIONAL";
    	} else if (counter % 2 == 0) {
    		so.pairState = "OFFLINE";
    	} else {
    		so.pairState = "REDUNDANT";
    	}

    	// Any pair state other than REDUNDANT marks every controller as down with an empty status
    	// info.
    	for (ControllerHwSo controllerSo: so.controllerList) {
			if (! so.pairState.equals("REDUNDANT")) {
				controllerSo.status = "controller down";
				controllerSo.statusInfo = "";
			}
			controllerSo.releaseVersion = "1.3.1.1-1234.2345.4567";
    	}

        return so;
    }

    // Always generate 6 memory in one controller.
    public static VmstoreHwSo getVmstoreHardwareInfo() throws PelvemexSystem.OperationFailedException {
    	// Two adapters with two ports each per controller use portCounter 1 to 8 when HA is on, so
    	// each poll repeats the same port names.
    	portCounter = 1;

    	// Each flag turns on a different group of faults; e.g. counter 6 sets isNotOk2 and
    	// isNotOk3, giving power, memory-side and fan errors at once.
    	boolean isNotOk2 = (counter % 2 == 0);
    	boolean isNotOk3 = (counter % 3 == 0);
    	boolean isNotOk5 = (counter % 5 == 0);
    	boolean isNotOk7 = (counter % 7 == 0);
    	boolean isReset = (counter % 8 == 0);

    	boolean isHaEnabled = isFakeHaEnabled(counter, NON_HA_CYCLE);

    	try {
			Thread.currentThread().sleep(2000);
		} catch (Exception e) {
		}

    	// A completed failover swaps which controller is active before the controllers are built.
    	if (failedOverOk) {
    		isControllerTwoActive = (! isControllerTwoActive);
    	}

    	VmstoreHwSo vmstoreSo = new VmstoreHwSo();
    	vmstoreSo.model = "T440";
    	vmstoreSo.serialNumber= "1234-1111-101";

    	vmstoreSo.powersStatus = isNotOk2? "AC input error" : Util.UPPERCASE_OK_STATUS;
    	vmstoreSo.fansStatus = isNotOk3? "A-Side Fan 3 Error" : Util.UPPERCASE_OK_STATUS;

    	vmstoreSo.controllerList = new ArrayList<ControllerHwSo>();
    	// Controller A is standby only when controller two is active and HA is on; without HA it
    	// is always active.
    	ControllerHwSo controller = getFakeController("A",
    			(isControllerTwoActive && isHaEnabled)? Util.STANDBY_CONTROLLER_STATE :Util.ACTIVE_CONTROLLER_STATE,
    			isNotOk2? "Powered down" : Util.UPPERCASE_OK_STATUS,
        		isNotOk2? "Removed" : Util.UPPERCASE_OK_STATUS,
        		isNotOk3? "Node A disk-side top fan 2 Removed" : Util.UPPERCASE_OK_STATUS,
        		isNotOk5? "Size error" : Util.UPPERCASE_OK_STATUS,
        		isNotOk7? "Core error" : Util.UPPERCASE_OK_STATUS,
        		isNotOk7? "Missing" : Util.UPPERCASE_OK_STATUS);
    	vmstoreSo.controllerList.add(controller);

    	// In non-HA cycles only controller A is listed.
    	if (isHaEnabled) {
        	controller = getFakeController("B",
        			isControllerTwoActive? Util.ACTIVE_CONTROLLER_STATE: Util.STANDBY_CONTROLLER_STATE,
                	isNotOk2? "Powered down" : Util.UPPERCASE_OK_STATUS,
                	isNotOk2? "Removed" : Util.UPPERCASE_OK_STATUS,
                	isNotOk3? "Node B NIC-side top fan Error" : Util.UPPERCASE_OK_STATUS,
                	isNotOk5? "Core error" : Util.UPPERCASE_OK_STATUS,
                	isNotOk7? "Core error" : Util.UPPERCASE_OK_STATUS,
                	isNotOk7? "Missing" : Util.UPPERCASE_OK_STATUS);
        	vmstoreSo.controllerList.add(controller);
    	}

    	vmstoreSo.diskMatrix = new ArrayList<DiskHwListSo>();
    	// HA gives one row of 16 disks; non-HA gives 4 rows of 6, i.e. 24 disks.
    	int cRow = isHaEnabled? 1 : 4;
    	int cCol = isHaEnabled? 16 : 6;

    	for (int i = 0, iDisk = 0; i < cRow; i++) {
    		DiskHwListSo list = new DiskHwListSo();
    		for (int j = 0; j < cCol; j++) {
    			iDisk++;
    			// True when counter is 1, as after a reset: all disks are active except disk 8,
    			// which is spare.
    			boolean ALL_GOOD_DISKS = (counter % 8 == 1);

    			if (ALL_GOOD_DISKS) {
        			// Drive type is HDD when counter + disk number is a multiple of 5, e.g. disks
        			// 4, 9 and 14 when counter is 1.
        			list.add(new DiskHwSo("" + iDisk,
        					(iDisk == 8)? ApplianceDisk.ApplianceDiskState.DISK_STATE_SPARE.name() : ApplianceDisk.ApplianceDiskState.DISK_STATE_ACTIVE.name(),
        					(float)(15.5 + iDisk), "GiB",
        					"ser1234" + iDisk,
        					((counter + iDisk) % 5 == 0)? ApplianceDisk.ApplianceDiskType.DISK_TYPE_HDD.name() : ApplianceDisk.ApplianceDiskType.DISK_TYPE_SSD.name(),
        					"02M3",
        					"" + counter,
        					"INTEL SSDSA2M160"));
    			} else {
        			// The first matching divisor of counter + disk number wins: 7 failed, 5
        			// rebuild, 3 spare, 2 misplaced, otherwise active; e.g. counter 2 makes disk 5
        			// failed and disk 3 rebuilding.
        			list.add(new DiskHwSo("" + iDisk,
        					((counter + iDisk) % 7 == 0)? ApplianceDisk.ApplianceDiskState.DISK_STATE_FAILED.name()
        					: ((counter + iDisk) % 5 == 0)? ApplianceDisk.ApplianceDiskState.DISK_STATE_REBUILD.name()
        					: ((counter + iDisk) % 3 == 0)? ApplianceDisk.ApplianceDiskState.DISK_STATE_SPARE.name()
        					: ((counter + iDisk) % 2 == 0)? ApplianceDisk.ApplianceDiskState.DISK_STATE_MISPLACED.name()
        					: ApplianceDisk.ApplianceDiskState.DISK_STATE_ACTIVE.name(),
        					(float)(15.5 + iDisk), "GiB",
        					"ser1234" + iDisk,
        					((counter + iDisk) % 5 == 0)? ApplianceDisk.ApplianceDiskType.DISK_TYPE_HDD.name() : ApplianceDisk.ApplianceDiskType.DISK_TYPE_SSD.name(),
        					"02M3",
        					"" + counter,
        					"INTEL SSDSA2M160"));
    			}
    		}
    		list.fillPageList();
    		vmstoreSo.diskMatrix.add(list);
    	}

    	vmstoreSo.temperatureList.add(isNotOk2?
    			new TemperatureHwSo("Node A mid-plane temperature", "High critical", 90, "Celcius") :
    			new TemperatureHwSo("Node A mid-plane temperature", Util.UPPERCASE_OK_STATUS, 24, "Celcius"));

    	vmstoreSo.temperatureList.add(isNotOk3?
    			new TemperatureHwSo("Node B mid-plane temperature", "High warning", 84, "Celcius") :
    			new TemperatureHwSo("Node B mid-plane temperature", Util.UPPERCASE_OK_STATUS, 24, "Celcius"));

    	// Either hot node turns the summary into High warning, even when Node A reports High
    	// critical.
    	vmstoreSo.temperaturesStatus = (isNotOk2 || isNotOk3)? "High warning" : Util.UPPERCASE_OK_STATUS;

    	vmstoreSo.powerList = new ArrayList<PowerHwSo>();
    	PowerHwSo power = new PowerHwSo("Power Supply 2", Util.UPPERCASE_OK_STATUS);
    	vmstoreSo.powerList.add(power);

    	power = new PowerHwSo("Power Supply 1", Util.UPPERCASE_OK_STATUS);
    	vmstoreSo.powerList.add(power);

    	// The reset happens after the object is built, so this poll returns no data and the next
    	// one starts again at counter 1 with the failover state cleared.
    	if (isReset) {
    		counter = 1;
    		isControllerTwoActive = false;
    		failedOverOk = false;
            throw PelvemexSystem.OperationFailedException.createInstance(
                    "getVmstoreHardwareInfo", Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED,
                    "Fake failing of get vmstore info.");
    	}

        // A failure here does not fail the poll; the exception message is shown as the pair state
        // instead, as when counter is 5.
        try {
    		getMoreHardwareInfo(vmstoreSo);
        } catch (Exception e) {
        	vmstoreSo.pairState = e.getMessage();
        }


    	// After a failover the counter holds its value for one poll so the same pattern is shown
    	// with the swapped controller roles.
    	if (failedOverOk) {
    		failedOverOk = false;  // do not increase counter for the first time after the failover.
    	} else if (! SKIP_INCREMENT) {
    		counter++;
        }

    	return vmstoreSo;
    }

    // generate one fake controller object.
    private static ControllerHwSo getFakeController(String locator, String role, String status, String temperatureStatus,
    		String fansStatus, String memoryStatus, String cpusStatus, String adaptersStatus)
    				throws PelvemexSystem.OperationFailedException {
    	// The status arguments set only the controller's summary fields; the CPU, memory and fan
    	// entries below keep their fixed states.
    	ControllerHwSo controller = new ControllerHwSo(locator, role, status, temperatureStatus,
    			fansStatus, memoryStatus, cpusStatus, adaptersStatus);
    	controller.cpuList = new ArrayList<CpuHwSo>();
    	controller.cpuList.add(new CpuHwSo("cpu1", Util.UPPERCASE_OK_STATUS, 2400.0, "MHz"));
    	controller.cpuList.add(new CpuHwSo("cpu2", Util.UPPERCASE_OK_STATUS, 2400.0, "MHz"));

    	controller.memoryList = new ArrayList<MemoryHwSo>();
    	controller.memoryList.add(new MemoryHwSo("DIMM C1", Util.UPPERCASE_OK_STATUS, 4096L, "MB", 1, "cpu1"));
    	controller.memoryList.add(new MemoryHwSo("DIMM C2", Util.UPPERCASE_OK_STATUS, 4096L, "MB", 1, "cpu1"));
    	controller.memoryList.add(new MemoryHwSo("DIMM C3", Util.UPPERCASE_OK_STATUS, 4096L, "MB", 1, "cpu1"));
    	controller.memoryList.add(new MemoryHwSo("DIMM C4", Util.UPPERCASE_OK_STATUS, 4096L, "MB", 1, "cpu1"));
    	controller.memoryList.add(new MemoryHwSo("DIMM C5", Util.UPPERCASE_OK_STATUS, 4096L, "MB", 1, "cpu1"));
    	controller.memoryList.add(new MemoryHwSo("DIMM C6", Util.UPPERCASE_OK_STATUS, 4096L, "MB", 1, "cpu1"));

    	// Each DIMM gets two 24-degree readings labelled with its own locator.
    	for (MemoryHwSo memory : controller.memoryList) {
        	memory.temperatureList.addAll(generateFakeTemperatureList("memory " + memory.locator));
    	}

    	controller.adapterList = new ArrayList<AdapterHwSo>();
    	AdapterHwSo adatperSo = new AdapterHwSo("adapter1", "model1");
    	// Each adapter call takes the next two port numbers from portCounter.
    	adatperSo.portList = getFakePortList();
    	controller.adapterList.add(adatperSo);

    	adatperSo = new AdapterHwSo("adapter2", "model2");
    	adatperSo.portList = getFakePortList();
    	controller.adapterList.add(adatperSo);

    	// Both readings carry the controller's temperatureStatus, so a fault shows in its
    	// temperature list too.
    	controller.temperatureList.add(new TemperatureHwSo("Node A mid-plane temperature " + locator,
    			temperatureStatus, 24, "C"));
    	controller.temperatureList.add(new TemperatureHwSo("Node A mid-plane temperature " + locator,
    			temperatureStatus, 24, "C"));

    	controller.fanList = new ArrayList<FanHwSo>();
    	controller.fanList.add(new FanHwSo("disk-side top fan 1", Util.UPPERCASE_OK_STATUS, 3000, "RPM"));
    	controller.fanList.add(new FanHwSo("disk-side top fan 2", Util.UPPERCASE_OK_STATUS, 3000, "RPM"));
    	// Two fans report Error whatever fansStatus says.
    	controller.fanList.add(new FanHwSo("disk-side bottom fan", "Error", 3000, "RPM"));
    	controller.fanList.add(new FanHwSo("NIC-side top fan", Util.UPPERCASE_OK_STATUS, 3000, "RPM"));
    	controller.fanList.add(new FanHwSo("NIC-side bottom fan 1", "Error", 3000, "RPM"));
    	controller.fanList.add(new FanHwSo("NIC-side bottom fan 2", Util.UPPERCASE_OK_STATUS, 3000, "RPM"));

    	return controller;
    }

    private static PortHwSo getFakePort() {
    	// Speed is read before portCounter advances so name and speed refer to the same port; e.g.
    	// portCounter 2 gives port "2a" and, at counter 1, speed 3.
    	int portNumber = portCounter % 8;
    	int speed = getFakePortSpeed();
    	portCounter++;

    	return new PortHwSo("" + portNumber + ((portNumber % 2 == 0)? "a" : "b"),
    			(speed > 0)? Util.UPPERCASE_OK_STATUS : "Something is wrong",
    			"00:00:0C:FF:0A:34", speed, "Mbps", counter*2, "Mbps");
    }

    private static int getFakePortSpeed() {
    	int portNumber = portCounter % 8;
    	// Port numbers 1, 4, 5 and 6 have no link and report speed 0; others report counter +
    	// portCounter.
    	switch (portNumber) {
    	case 1:
    	case 6:
    	case 4:
    	case 5:
    		return 0;
    	default:
    		return (counter + portCounter);
    	}
    }

    private static ArrayList<PortHwSo> getFakePortList() throws PelvemexSystem.OperationFailedException {
    	ArrayList<PortHwSo> list = new ArrayList<PortHwSo>();
		list.add(getFakePort());
    	list.add(getFakePort());
		return list;
    }

    /**
     * Returns no NICs when counter is a multiple of 5; with HA two bonded NICs whose Active and
     * Slave roles swap between even and odd counter values, otherwise one active NIC.
     */
    private static ArrayList<NicHwSo> getFakeNicList() throws PelvemexSystem.OperationFailedException {
        ArrayList<NicHwSo> list = new ArrayList<NicHwSo>();
    	try {
    		if (counter % 5 == 0 ) {
    			return list;
    		}

    		int state = counter % 2;
    		if (isFakeHaEnabled(counter, NON_HA_CYCLE)) {
    			// Each NIC draws a port from getFakePort, which also advances portCounter.
    			list.add(new NicHwSo((state == 0)? "Active" : "Slave", "carrier" + counter, "duplex", getFakePort()));
    			list.add(new NicHwSo((state == 0)? "Slave" : "Active", "carrier" + counter, "duplex", getFakePort()));
    		} else {
    			list.add(new NicHwSo("Active", "carrier" + counter, "duplex", getFakePort()));
    		}
    	} catch (Exception e) {
            throw PelvemexSystem.OperationFailedException.createInstance(
                    "getFakeNicList", Log.Message.UI_GET_NETBOND_INFO_FAILED,
                    "fake get nic list information failed: ", e);
    	}

    	return list;
    }

    public static PlatformInfoSo getPlatformInfo() throws PelvemexSystem.OperationFailedException {
    	PlatformInfoSo so = new PlatformInfoSo();
		so.osVersion = "1.1.1.1-123456";
    	so.serialNumber= "4444-4444-333";
		so.hardwareModel = "T444";
		so.productId = "T444";

        return so;
    }

    /**
     * Succeeds only when the next poll will be non-HA, i.e. when counter + 1 is a multiple of 3:
     * counter 2 succeeds, counter 1 fails.
     */
    public static void failover() throws PelvemexSystem.OperationFailedException  {
    	try {
	    	boolean isHaEnabled = isFakeHaEnabled(counter+1, NON_HA_CYCLE);

	    	if (isHaEnabled) {
	            // This exception is itself caught by the catch below and rethrown wrapped with the
	            // same message key.
	            throw PelvemexSystem.OperationFailedException.createInstance("failover",
	            		Log.Message.UI_FAILOVER_FAILED,	"fake failing of the failover operation.");
	    	} else {
		    	// Held true for the 3-second wait so a hardware poll made meanwhile sees the
		    	// failover in progress.
		    	isFailingOver = true;

    	    	Thread.currentThread().sleep(3000);
    	    	isFailingOver = false;
    	    	// Read by getVmstoreHardwareInfo to swap the active controller and by
    	    	// getFakeFailoverProgress as the end of progress.
    	    	failedOverOk = true;
    	    	fakePercent = 0;
	    	}
    	} catch (Exception e) {
            throw PelvemexSystem.OperationFailedException.createInstance("failover",
            		Log.Message.UI_FAILOVER_FAILED,	e);
    	}
    }

    private static ArrayList<TemperatureHwSo> generateFakeTemperatureList(String locator) {
        ArrayList<TemperatureHwSo> temperatureList = new ArrayList<TemperatureHwSo>();
    	temperatureList.add(new TemperatureHwSo(locator, Util.UPPERCASE_OK_STATUS, 24, "Celcius"));
    	temperatureList.add(new TemperatureHwSo(locator, Util.UPPERCASE_OK_STATUS, 24, "Celcius"));

    	return temperatureList;
    }
}
