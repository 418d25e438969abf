/*
 * Connects to a vCenter SDK endpoint named on the command line and prints every datastore with its
 * URL, type and accessibility, then each VM on it with its identifiers and file layout. main
 * builds the SDK URL and calls printAllDatastoreInfo, which fetches datastore properties through
 * an AdvancedInventoryNavigator and parses host and mount directory from the URLs of types
 * starting with n. For each datastore that has VMs, it runs a second, non-recursive property
 * search over those VMs, and printVmInfo formats each VM's config, log, disk, snapshot and swap
 * files. A finally block logs out of the session and prints the elapsed time.
 */
package com.pelvemex.util.vmware;

import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineFileLayout;
import com.vmware.vim25.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutSnapshotLayout;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Command-line tool that prints the datastores of a vCenter and the files of their VMs.
 */
class DatastoreSearch
{
    // Escape characters for vmName escaping.
    private static final Pattern slashPattern = Pattern.compile("%2[Ff]"); // '/' => "%2f" or "%2F"
    private static final Pattern backslashPattern = Pattern.compile("%5[Cc]"); // '\\' => "%5c" or "%5C"
    private static final Pattern percentPattern = Pattern.compile("%25"); // '%' => "%25"

    private static final Pattern datastoreUrlPattern = Pattern.compile("^(netfs||sanfs)://([^/]+)/(.*)$");

    /**
     * Replaces %25 last so that a literal escape survives: a%252fb becomes a%2fb, not a/b.
     * quoteReplacement is needed because a backslash in a replacement string would otherwise be
     * read as an escape character.
     */
    private static String unescapeVmName(String name)
    {
        name = slashPattern.matcher(name).replaceAll(Matcher.quoteReplacement("/"));
        name = backslashPattern.matcher(name).replaceAll(Matcher.quoteReplacement("\\"));
        name = percentPattern.matcher(name).replaceAll(Matcher.quoteReplacement("%"));

        return name;
    }

    private static void printAllDatastoreInfo(String vcenterUrl, String username, String password)
    {
        ServiceInstance serviceInstance = null;
        // Taken before connecting, so the elapsed time printed in finally covers login, queries
        // and output.
        long startTime = System.currentTimeMillis();
        try
        {
            // Passing false for ignoreCert keeps certificate checks on for this connection.
            serviceInstance = new ServiceInstance(new URL(vcenterUrl), username, password, /* ignoreCert: */false);

            AdvancedInventoryNavigator navi = new AdvancedInventoryNavigator(serviceInstance.getRootFolder());

            // The first entry is the managed-entity type and the rest are property paths, each
            // read back below with the same string through getPropertyValue.
            String[][] datastoreFilters = new String[][] { { "Datastore", "name", "summary.url", "summary.type",
                    "summary.accessible", "vm" } };

            // Searched recursively from the root folder, so datastores in nested folders are found
            // too.
            NavigatorResult datastoreResult = navi.searchManagedEntities(datastoreFilters, true);
            // An empty result ends the process with status 1 instead of printing nothing.
            if (datastoreResult.isEmpty())
            {
                System.err.println("Could not find any datastores.");
                System.exit(1);
            }
            for (int i = 0; i < datastoreResult.size(); i++)
            {
                String datastoreName = (String) datastoreResult.getPropertyValue(i, "name");
                String datastoreUrl = (String) datastoreResult.getPropertyValue(i, "summary.url");
                String storageType = (String) datastoreResult.getPropertyValue(i, "summary.type");
                Boolean accessible = (Boolean) datastoreResult.getPropertyValue(i, "summary.accessible");

                String ipAddress = null;
                String mountDirectory = null;

                // Only types whose name starts with n, checked case-insensitively, get their URL
                // parsed; all others print null for ip and dir.
                if (storageType.toLowerCase().startsWith("n"))
                {
                    Matcher m = datastoreUrlPattern.matcher(datastoreUrl);
                    if (m.matches())
                    {
                        ipAddress = m.group(2);
                        mountDirectory = m.group(3);
                        // Normalizes the path to a leading and a trailing slash, so vol/ds1
                        // becomes /vol/ds1/.
                        if (!mountDirectory.startsWith("/"))
                        {
                            mountDirectory = "/" + mountDirectory;
                        }
                        if (!mountDirectory.endsWith("/"))
                        {
                            mountDirectory = mountDirectory + "/";
                        }
                    }
                    else
                    {
                        // A URL that does not match the pattern aborts the whole run with status
                        // 1.
                        System.err.println("datastore had invalid url: " + datastoreUrl);
                        System.exit(1);
                    }
                }

                System.out.print("DATASTORE: name=" + datastoreName + ", url=" + datastoreUrl + ", ip=" + ipAddress
                        + ", dir=" + mountDirectory + ", type=" + storageType + ", accessible=" + accessible);

                ArrayOfManagedObjectReference vms = (ArrayOfManagedObjectReference) datastoreResult.getPropertyValue(i,
                        "vm");

                // A missing vm property, or one holding no array, is reported as an unknown count
                // rather than zero.
                if (vms == null || vms.getManagedObjectReference() == null)
                {
                    System.out.println(", vm_count=<unknown>");
                    System.out.println();
                }
                else
                {
                    ManagedObjectReference[] vmMORs = vms.getManagedObjectReference();
                    System.out.println(", vm_count=" + vmMORs.length);
                    System.out.println();
                    // A datastore with zero VMs needs no second query.
                    if (vmMORs.length == 0)
                    {
                        continue;
                    }

                    // Turns the references into entity objects bound to this connection, so a
                    // second navigator can be rooted at exactly these VMs.
                    ManagedEntity[] vmManagedEntities = MorUtil.createManagedEntities(
                            serviceInstance.getServerConnection(), vmMORs);
                    AdvancedInventoryNavigator vmNavi = new AdvancedInventoryNavigator(Arrays.asList(vmManagedEntities));

                    // We could limit the entries for config.files (without trailing s) to "config", "logDirectory", "vmPathName" 
                    // and limit for layout entry to "disk", "snapshot" and "swapFile".
                    String[][] vmFilters = new String[][]
                            {
                                    { "VirtualMachine", "name", "config.template", "config.files.logDirectory", "config.uuid", 
                                      "config.instanceUuid", "config.files.vmPathName", "layout" } 
                            };

                    // Non-recursive, so only the listed VM entities are read and nothing beneath
                    // them.
                    NavigatorResult vmResult = vmNavi.searchManagedEntities(vmFilters, /* recursionFlag: */false);

                    // An empty result despite a non-empty reference list exits with status 1.
                    if (vmResult.isEmpty())
                    {
                        System.err.println("Could not find any VMs for datastore " + datastoreName);
                        System.exit(1);
                    }

                    for (int j = 0; j < vmResult.size(); ++j)
                    {
                        String name = (String) vmResult.getPropertyValue(j, "name");
                        Boolean isTemplate = (Boolean) vmResult.getPropertyValue(j, "config.template");
                        String biosUuid = (String) vmResult.getPropertyValue(j, "config.uuid");
                        String vcenterUuid = (String) vmResult.getPropertyValue(j, "config.instanceUuid");
                        String logDir = (String) vmResult.getPropertyValue(j, "config.files.logDirectory");
                        VirtualMachineFileLayout layout = (VirtualMachineFileLayout) vmResult.getPropertyValue(j,
                                "layout");
                        String vmxPath = (String) vmResult.getPropertyValue(j, "config.files.vmPathName");
                        String configDir = null;
                        // configDir is the datastore path up to the VMX file: [ds1] vm1/vm1.vmx
                        // gives "[ds1] vm1/", and [ds1] vm1.vmx, which has no slash, gives "[ds1]
                        // ", the bracketed prefix plus its space.
                        if (vmxPath != null)
                        {
                            int slash = vmxPath.lastIndexOf("/");
                            if (slash >= 0)
                            {
                                configDir = vmxPath.substring(0, slash + 1);
                            }
                            else
                            {
                                configDir = vmxPath.substring(0, vmxPath.indexOf("] ") + 2);
                            }
                        }

                        // Names are unescaped for printing only; everything else is passed as
                        // fetched.
                        printVmInfo(unescapeVmName(name), isTemplate, biosUuid, vcenterUuid, vmxPath, configDir, logDir,
                                layout);
                    }
                }
            }
            System.out.println();
        }
        catch (MalformedURLException e)
        {
            String msg = "Malformed URL: " + vcenterUrl;
            System.err.println(msg);
        }
        catch (InvalidLogin e)
        {
            // This catch sits before the RemoteException one because InvalidLogin is a subclass of
            // it, and the general handler would otherwise take it.
            String msg = "Invalid login: Check your username and password";
            System.err.println(msg);
        }
        catch (RemoteException e)
        {
            String s = e.getClass().getSimpleName();
            String message = e.getMessage();
            // Falls back to the exception's simple class name when it carries no message.
            String msg = message != null ? message : s;
            System.err.println(msg);
        }
        finally
        {
            // serviceInstance stays null when the URL or the login fails, so logout runs only for
            // a session that was established.
            if (serviceInstance != null)
            {
                serviceInstance.getServerConnection().logout();
            }
            // Milliseconds divided by 1000.0 give fractional seconds, e.g. 2500 becomes 2.5.
            System.out.println("Time elapsed: " + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");
        }
    }

    /**
     * Config files are prefixed with configDir and log files with logDir, while disk and snapshot
     * file names are printed as they come; each null section prints a placeholder line instead.
     */
    private static void printVmInfo(String name, Boolean isTemplate, String biosUuid, String vcenterUuid,
            String vmxPath, String configDir, String logDir, VirtualMachineFileLayout layout)
    {
        System.out.print("   VM: name=" + name);
        System.out.print(", template=" + isTemplate);
        System.out.print(", biosUuid=" + biosUuid);
        System.out.print(", vcenterUuid=" + vcenterUuid);
        System.out.println();
        System.out.println("      VMX: " + vmxPath);

        // Without a layout, only the identity lines and the VMX path are printed.
        if (layout == null)
        {
            System.out.println("      <No files found for this VM>");
            return;
        }

        if (layout.configFile != null)
        {
            for (String file : layout.configFile)
            {
                System.out.println("      Config: " + configDir + file);
            }
        }
        else
        {
            System.out.println("      <No config files found>");
        }

        if (layout.logFile != null)
        {
            for (String file : layout.logFile)
            {
                System.out.println("      Log: " + logDir + file);
            }
        }
        else
        {
            System.out.println("      <No log files found>");
        }

        VirtualMachineFileLayoutDiskLayout[] disks = layout.disk;
        if (disks != null)
        {
            for (VirtualMachineFileLayoutDiskLayout disk : disks)
            {
                // Each disk prints its key, then its files indented beneath it.
                System.out.println("      Disk " + disk.key + ":");
                for (String file : disk.diskFile)
                {
                    System.out.println("           Disk_File: " + file);
                }
            }
        }
        else
        {
            System.out.println("      <No disk files found>");
        }

        VirtualMachineFileLayoutSnapshotLayout[] snaps = layout.snapshot;
        if (snaps != null)
        {
            for (VirtualMachineFileLayoutSnapshotLayout snap : snaps)
            {
                System.out.println("      Snapshot:");
                for (String file : snap.snapshotFile)
                {
                    System.out.println("           Snap_File: " + file);
                }
            }
        }
        else
        {
            System.out.println("      <No snapshot files found>");
        }

        if (layout.swapFile != null)
        {
            System.out.println("      Swap: " + layout.swapFile);
        }
        else
        {
            System.out.println("      <No swap file found>");
        }
        System.out.println();
    }

    public static void main(String[] args)
    {
        // Exactly three arguments are accepted; any other count exits with status 1.
        if (args.length != 3)
        {
            System.err.println("three arguments required: <vCenterHostname> <username> <password>");
            System.exit(1);
        }

        String vcenterUrl = "https://" + args[0] + "/sdk";
        printAllDatastoreInfo(vcenterUrl, args[1], args[2]);
    }
}
