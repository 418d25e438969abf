/*
 * Stores simulated VM identity data as a Java properties file in the persistence service's root
 * directory. saveProperties flattens each VM's name, uuid, mor, pelvemex uuid and disk uuids into
 * keys prefixed by the VM name, then writes the whole Properties object through
 * writePropertiesFile. readPropertiesFile loads such a file back. Read and write errors are logged
 * instead of thrown, so a missing file yields empty properties.
 */
package com.pelvemex.sim;

import com.pelvemex.persist.PersistenceService;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

// Sim class to read/write vm properties to/from file.
public class SimVmPropertiesHelper {
    private static final Logger logger = Logger.getLogger("vcentercache");

    public Properties readPropertiesFile(String propFileName) throws IOException {
        // The path is rebuilt on each call from the current root directory, with the given name
        // appended after a separator.
        String rootDir = PersistenceService.getInstance().getRootDirectory();
        File propFile = new File(rootDir + File.separator + propFileName);
        Properties prop = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(propFile.getAbsolutePath());
            // If the file is missing or unreadable, the error is logged and the returned
            // Properties stay empty or partly loaded; only a failure while closing escapes as
            // IOException.
            prop.load(inputStream);
        } catch (IOException ex) {
            logger.error(Log.backtrace(ex));
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return prop;
    }

    public void writePropertiesFile(Properties prop, String propFileName) {
        String rootDir = PersistenceService.getInstance().getRootDirectory();
        File propFile = new File(rootDir + File.separator + propFileName);
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(propFile.getAbsolutePath());
            // The whole file is replaced with every entry in prop, with no header comment; nothing
            // is merged with what was on disk.
            prop.store(outStream, null);
        } catch (IOException ex) {
            logger.error(Log.backtrace(ex));
        } finally {
            // Failures while closing are dropped silently, so the caller cannot tell that the
            // stream failed to close.
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public void saveProperties(Properties prop, Collection<VirtualMachine> vms, String filename) {
        for (VirtualMachine vm : vms) {
            // These checks run only when assertions are enabled; otherwise a blank value is stored
            // as is, and a null one makes Properties.put throw NullPointerException.
            assert StringUtils.isNotBlank(vm.name()) : "vm name is invalid.";
            assert StringUtils.isNotBlank(vm.uuid()) : "vm uuid is invalid.";
            assert StringUtils.isNotBlank(vm.getMor()) : "vm mor is invalid.";
            assert StringUtils.isNotBlank(vm.getPelvemexUuid()) : "vm pelvemex uuid is invalid.";
            // Keys are prefixed by VM name, so two VMs with the same name overwrite each other's
            // entries. For example, VM web1 with disk disk0 yields web1.name, web1.uuid, web1.mor,
            // web1.pelvemexUuid and web1.disk.disk0.uuid.
            String prefixKey = vm.name();
            prop.put(prefixKey + ".name", vm.name());
            prop.put(prefixKey + ".uuid", vm.uuid());
            prop.put(prefixKey + ".mor", vm.getMor());
            prop.put(prefixKey + ".pelvemexUuid", vm.getPelvemexUuid());

            // A VM with no disks, or a null disk collection, gets only its four identity keys.
            if (CollectionUtils.isNotEmpty(vm.disks())) {
                for (VirtualDisk disk : vm.disks()) {
                    assert StringUtils.isNotBlank(disk.label()) : "disk label is invalid.";
                    assert StringUtils.isNotBlank(disk.uuid()) : "disk uuid is invalid.";
                    prop.put(prefixKey + ".disk." + disk.label() + ".uuid", disk.uuid());
                }
            }
        }
        SimVmPropertiesHelper propertiesHelper = new SimVmPropertiesHelper();

        try {
            // Everything in prop is written, including entries the caller added before this call.
            propertiesHelper.writePropertiesFile(prop, filename);
        } catch (Exception ex) {
            // writePropertiesFile already logs its own I/O errors, so this catch sees only
            // unchecked exceptions, and it logs them at debug level.
            logger.debug(Log.backtrace(ex));
        }
    }
}
