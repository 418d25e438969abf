/*
 * Writes two files into a directory: the warehouse's live virtual machines and its virtual disks.
 * Both are derived from the hypervisor's full VM list and serialized with XStream's Jettison JSON
 * driver, one object followed by a newline each. Every call truncates and rewrites its file, and a
 * null result leaves an empty file that is only logged. All instances share one static
 * WarehouseManagerService, which setWarehouseManagerService replaces for every generator.
 */
package com.pelvemex.tps;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.api.rest.v310.dto.domain.VirtualDisk;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.warehouse.WarehouseManagerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WarehouseReportGenerator {

	private final static Logger logger = Logger.getLogger("tps");
	
	public static final String ALL_VIRTUAL_MACHINE_JSON_FILENAME = "warehouseAllVirtualMachines.json";
	public static final String ALL_VIRTUAL_DISK_JSON_FILENAME = "warehouseAllVirtualDisks.json";
	
	/**
	 * Static, so it is shared by every generator; the setter below replaces it for all instances,
	 * existing ones included.
	 */
	private static WarehouseManagerService warehouseManagerService = WarehouseManagerService.getInstance();

	private final File uiDirectory;

	public WarehouseReportGenerator(File directory) {
		uiDirectory = directory;
	}

	/**
	 * Generate a JSON File to represent all VirtualMachines in the datastore warehouse.
	 * 
	 * @throws IOException
	 */
	public void generateVmReport() throws IOException {
		
		FileOutputStream allVmsOut = null;
		File allVMsFile = null;
		XStream allVmsStream = null;
		
        try {

        	// create the file
    		allVMsFile = new File(uiDirectory, ALL_VIRTUAL_MACHINE_JSON_FILENAME);
    		
    		// get the stream
    		allVmsStream = new XStream(new JettisonMappedXmlDriver());
        	// Opening truncates any existing file, so a null map below still leaves an empty file
        	// rather than the previous data.
        	allVmsOut = new FileOutputStream(allVMsFile);

        	// convert each vm to JSON
			Collection<VirtualMachine> allVms = HypervisorMultiplexor.getInstance().allVirtualMachines();
			// Only the map's values are written, in the map's iteration order; the keys are not
			// written.
			Map<String, com.pelvemex.api.rest.v310.dto.domain.VirtualMachine> vms = warehouseManagerService.findLiveSyntheticVMsInternal(allVms);

        	if (vms != null) {
 
        		logger.debug("Generating warehouse report for "+vms.size()+" VirtualMachines.");
        		
                for (com.pelvemex.api.rest.v310.dto.domain.VirtualMachine vm : vms.values()) {
                	// The newline after each object makes the file one JSON object per line.
                	allVmsStream.toXML(vm, allVmsOut);
                	allVmsOut.write('\n');
                }
        	}
        	logger.debug("Generated "+ALL_VIRTUAL_MACHINE_JSON_FILENAME +" file successfully.");
        	
			// An empty file is not treated as an error; the method returns normally after the
			// debug message.
			if (allVMsFile.length() == 0) {
				String noDataMsg = Log.Message.REPORT_CREATOR_NO_REPORT_DATA.getFormattedMessage("WarehouseReportGeneratorForVirtualMachine");
				logger.debug(noDataMsg);
			}
			
        } finally {
        	if (allVmsOut != null) {
		    	// Close failures are swallowed, so they never replace an exception thrown from the
		    	// try body.
		    	try {
		    		allVmsOut.close();
		    	} catch (Exception e) {
		    		// never mind
		    	}
        	}
        }
    }

	/**
	 * Generate a JSON File to represent all VirtualDisks in the datastore warehouse.
	 *  
	 * @throws IOException
	 */
	public void generateVdReport() throws IOException {
		
		FileOutputStream allVdsOut = null;
		File allVDsFile = null;
		XStream allVdsStream = null;
		
        try {

        	// create the file
    		allVDsFile = new File(uiDirectory, ALL_VIRTUAL_DISK_JSON_FILENAME);
    		
    		// get the stream
    		allVdsStream = new XStream(new JettisonMappedXmlDriver());
        	allVdsOut = new FileOutputStream(allVDsFile);

        	// convert each vd to JSON
			Collection<VirtualMachine> allVms = HypervisorMultiplexor.getInstance().allVirtualMachines();
			// Uses the same hypervisor VM list as the VM report, so the two files can differ if
			// the VM list changes between the calls.
			List<VirtualDisk> vds = warehouseManagerService.findVdsInternal(allVms);
			
        	if (vds != null) {
 
        		logger.debug("Generating warehouse report for " + vds.size() + " VirtualDisks.");
        		
                for (VirtualDisk vd : vds) {
                	allVdsStream.toXML(vd, allVdsOut);
                	try {
						// A failed newline write is logged and then propagates, as in the VM
						// report.
						allVdsOut.write('\n');
					} catch (IOException exc) {
						logger.error("Write line separator failed" + Log.backtrace(exc));
						// Rethrowing keeps the IOException declared by the method, and the finally
						// block still closes the stream.
						throw exc;
					}
                }
        	}
        	logger.debug("Generated warehouseAllVirtualDisks file successfully.");
        	
			if (allVDsFile.length() == 0) {
				String noDataMsg = Log.Message.REPORT_CREATOR_NO_REPORT_DATA.getFormattedMessage("WarehouseReportGeneratorForVirtualDisk");
				logger.debug(noDataMsg);
			}
			
        } finally {
        	if (allVdsOut != null) {
		    	try {
		    		allVdsOut.close();
		    	} catch (Exception e) {
		    		// never mind
		    	}
        	}
        }
    }
	
	public void setWarehouseManagerService(WarehouseManagerService service) {

		// Assigns the static field through an instance method, so the change is visible to every
		// generator.
		WarehouseReportGenerator.warehouseManagerService = service;
	}
}
