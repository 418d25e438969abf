package com.pelvemex.vm.hyperv.wmiwrapper;

import com.pelvemex.ipc.client.FileShareServiceFactory;
import com.pelvemex.ipc.generated.FileShareErrorCode;
import com.pelvemex.ipc.generated.ParentVhdInfo;
import com.pelvemex.ipc.generated.ParentVhdxInfo;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.openwsman.Client;
import org.openwsman.XmlDoc;

/**
 * Helpers for WinRM calls: parent disk lookup and result validation. Outcomes are counted per host
 * in WMIErrorCounter under keys of the form addr plus a suffix.
 */
public class HyperVWinrmUtil
{
    private static final Logger logger = Logger.getLogger("hyperv");

    // Whether GSS authentication is used for WinRM calls.
    protected static boolean useGssAuthentication = true;

    // Minimum interval between two consecutive kinit attempts on authentication errors
    private static final long KINIT_SHORT_THROTTLE = Constants.getAsLong("pelvemex.hyperv.vm.wmi.kinit.short.throttle.in.msec", 5 * 60 * 1000L);

    /**
     * Retrieve parent disk information if the input disk is a child disk.
     * <p>
     * Supported for .vhd and .vhdx disks.
     *
     * @param addr
     *            the IP address
     * @param path
     *            Absolute path or relative path to the disk that its parent information is required.
     * @param absoluteChildPath
     *            When there is a relative path in input, this could be its absolute child path to
     *            help calculate the absolute parent path.
     * @return the parent disk path, or null if there is no parent or it could not be retrieved
     */
    public static String getParentDiskInfo(String addr, String path, String absoluteChildPath)
    {
        // A null path returns null without touching any counter.
        if (path == null) {
            return null;
        }
        try {
            // The suffix check ignores case. Names ending in "vhdx" do not end in "vhd", so the
            // two branches never overlap. Other suffixes return null without touching any counter.
            if (path.toLowerCase().endsWith("vhd")) {
                ParentVhdInfo parent = FileShareServiceFactory.getFileShareService().getParentVhdInfo(path);
                if (parent != null && parent.isIsParentVhdPresent()
                        && parent.getErrorCode() == FileShareErrorCode.NO_ERROR) {
                    // The "child" key tracks parent lookups for this host.
                    WMIErrorCounter.incrementSuccess(addr + "child");
                    // return the parent path
                    String absoluteParentPath = getAbsolutePathFromRelative(absoluteChildPath,
                            parent.getParentVhdRelativePath());
                    // The path built from the relative one is used only when it is non-blank and
                    // getLocalPath maps it; otherwise the service's absolute path is returned.
                    if (StringUtils.isNotBlank(absoluteParentPath)
                            && StringUtils.isNotBlank(WMIWrapper.getLocalPath(absoluteParentPath))) {
                        // Prefer the path resolved from the relative one when it maps to a local path.
                        return absoluteParentPath;
                    } else {
                        return parent.getParentVhdAbsolutePath();
                    }
                } else if (parent != null && parent.getErrorCode() == FileShareErrorCode.NO_ERROR) {
                    WMIErrorCounter.incrementSuccess(addr + "child");
                    return null;
                } else {
                    // This branch also handles a null reply, which is logged as "null".
                    logger.warn("Failed to retrieve parent vhd info for disk: " + path + " with following error: "
                            + parent);
                    // The daily message is written only when incrementFailure returns true.
                    if (WMIErrorCounter.incrementFailure(addr + "child")) {
                        LogThrottler.logDaily(Log.Message.HYPERV_WMI_FAIL_TO_RETRIEVE_CHILD_VHDX, addr);
                    }
                    return null;
                }
            } else if (path.toLowerCase().endsWith("vhdx")) {
                ParentVhdxInfo parent = FileShareServiceFactory.getFileShareService().getParentVhdxInfo(path);
                // Unlike the .vhd branch, a null parent path is treated as a failure here.
                if (parent != null && parent.isIsParentVhdPresent()
                        && parent.getErrorCode() == FileShareErrorCode.NO_ERROR && parent.getParentVhdPath() != null) {
                    WMIErrorCounter.incrementSuccess(addr + "child");
                    // return the parent path
                    String absoluteParentPath = getAbsolutePathFromRelative(absoluteChildPath,
                            parent.getParentVhdPathRelative());
                    if (StringUtils.isNotBlank(absoluteParentPath)
                            && StringUtils.isNotBlank(WMIWrapper.getLocalPath(absoluteParentPath))) {
                        // Prefer the path resolved from the relative one when it maps to a local path.
                        return absoluteParentPath;
                    } else {
                        return parent.getParentVhdPath();
                    }
                } else if (parent != null && parent.getErrorCode() == FileShareErrorCode.NO_ERROR) {
                    // There is no return here; this falls through to the final return null.
                    WMIErrorCounter.incrementSuccess(addr + "child");
                } else {
                    logger.warn("Failed to retrieve parent vhd info for disk: " + path + " with following error: "
                            + parent);
                    if (WMIErrorCounter.incrementFailure(addr + "child")) {
                        LogThrottler.logDaily(Log.Message.HYPERV_WMI_FAIL_TO_RETRIEVE_CHILD_VHDX, addr);
                    }
                }
            }
        } catch (Throwable ex) {
            // Any Throwable, including Errors, is counted as a failure and yields null.
            if (WMIErrorCounter.incrementFailure(addr + "child")) {
                LogThrottler.logDaily(Log.Message.HYPERV_WMI_FAIL_TO_RETRIEVE_CHILD_VHDX, addr);
            }
            WMIWrapper.logException("Exception in Get Virtual Settings Data: ", ex);
        }
        return null;
    }

    /**
     * return absoluteParentPath for the given relative path
     *
     * @param childDisplayPath
     * @param relativeParentPath
     * @return the absolute parent path, or null if it cannot be calculated
     */
    public static String getAbsolutePathFromRelative(String childDisplayPath, String relativeParentPath)
    {
        String absoluteParentPath = null;
        // A blank argument yields null.
        if (StringUtils.isNotBlank(childDisplayPath) && StringUtils.isNotBlank(relativeParentPath)) {
            // With no backslash, lastIndexOf gives -1 and the prefix is empty.
            int temp = childDisplayPath.lastIndexOf("\\");
            String tempPath = childDisplayPath.substring(0, temp + 1); // adding character to get '\' included
            tempPath = tempPath.concat(relativeParentPath); // get full path, still relative path not updated
            // Forward slashes let java.io.File collapse "..".
            tempPath = tempPath.replace('\\', '/');
            File file = new File(tempPath);
            try {
                // Example: child "\\srv\share\vms\c.vhdx" with relative "..\base\p.vhdx" becomes
                // "//srv/share/vms/../base/p.vhdx". On a Unix-like file system this canonicalizes
                // to "/srv/share/base/p.vhdx", losing one leading slash.
                String newPath = file.getCanonicalPath().replace('/', '\\');
                // The extra backslash restores the leading "\\", giving "\\srv\share\base\p.vhdx".
                absoluteParentPath = "\\" + newPath; // prepend "\" to get original path format after conversion back
                                                     // to "\" format
            } catch (IOException e) {
                // On IOException the result stays null.
                WMIWrapper.logException("getAbsolutePathFromRelative", e);
            }
        }
        return absoluteParentPath;
    }

    /**
     * Returns true on a usable result. Returns false for an empty body when checkResultBody is
     * set, or for a null result with HTTP 200. Throws WMIFailureException for every other null or
     * faulted result.
     */
    public static boolean validateResult(String addr, Tuple inputTuple, XmlDoc result, Client client,
            boolean checkResultBody) throws PelvemexException
    {
        String inputError = "";
        if (inputTuple != null) {
            inputError = inputTuple.debugInput();
        }
        if (result == null || result.isFault()) {

            // Capture the fault message to pass it on as the cause of the exception
            StringBuilder errorMessage = new StringBuilder();
            if (result != null) {
                errorMessage.append("Reason: ");
                errorMessage.append(result.fault().reason());
                if (result.fault().detail() != null) {
                    errorMessage.append(" Detail: ");
                    errorMessage.append(result.fault().detail());
                }
            }

            if (result != null && result.fault() != null) {
                logger.error("WMI API call failed " + inputError + " on " + addr + ": " + result.fault().reason()
                        + " Detail: " + result.fault().detail() + " Curl: " + client.last_error() + ". HTTP: "
                        + client.response_code() + ". Using GSS: " + useGssAuthentication + ". userFromKeytab: "
                        + RbacManagerImpl.getUserFromKeytab());
            } else {
                logger.error("WMI API call failed " + inputError + " on " + addr + ": null" + ". Detail: null" + ". Curl: "
                        + client.last_error() + ". HTTP: " + client.response_code() + ". Using GSS: "
                        + useGssAuthentication + ". userFromKeytab: " + RbacManagerImpl.getUserFromKeytab());
            }

            // HTTP 401 Unauthorized: renew the Kerberos ticket (throttled) and report the failure.
            if (client.response_code() == 401) {
                ((RbacManagerImpl)WMIWrapper.getRbacManager()).initKerberosTicketOnError(KINIT_SHORT_THROTTLE);
                // Only the counter increments, not the Kerberos renewal, decide whether the daily
                // message is logged.
                if (WMIErrorCounter.incrementFailure(addr + "401")) {
                    LogThrottler.logDaily(Log.Message.HYPERV_WMI_MISSING_VMS_401_FAIL_AUTH, addr);
                }
            }

            // A 500 counts as missing VMs only for queries filtered by VM UUID.
            if (client.response_code() == 500 && inputTuple != null && inputTuple.vmUuidFilter != null) {
                // Missing VMs.
                if (WMIErrorCounter.incrementFailure(addr + "500")) {
                    LogThrottler.logDaily(Log.Message.HYPERV_WMI_MISSING_VMS_500_INTERNAL_ERROR, addr);
                }
            }

            if (client.last_error() == 6) {
                if (WMIErrorCounter.incrementFailure(addr + "6")) {
                    LogThrottler.logDaily(Log.Message.HYPERV_WMI_MISSING_VMS_6_FAIL_RESOLVE_HOST, addr);
                }
            }

            if (client.last_error() == 7) {
                if (WMIErrorCounter.incrementFailure(addr + "7")) {
                    LogThrottler.logDaily(Log.Message.HYPERV_WMI_MISSING_VMS_7_FAIL_CONNECT_HOST, addr);
                }
            }

            // Curl codes 12 and 28 share the "28" counter.
            if ((client.last_error() == 28) || (client.last_error() == 12)) {
                // The host did not respond in time; report the timeout.
                if (WMIErrorCounter.incrementFailure(addr + "28")) {
                    LogThrottler.logDaily(Log.Message.HYPERV_WMI_MISSING_VMS_28_TIMEOUT, addr);
                }
            }

            StringBuilder error = new StringBuilder();
            WMIFailureException causeDetails = null;

            // errorMessage is non-empty exactly when result is non-null, so this branch always has
            // a faulted result and the else branch a null one.
            if (errorMessage.toString().length() > 0) {
                error.append(result.fault().reason());
                causeDetails = new WMIFailureException(errorMessage.toString());
            } else {

                // Form the error message from the curl and HTTP codes and
                // recommend the user an action where possible.

                if (client.last_error() > 0) {
                    // Without a translation, the raw number followed by ". " is used.
                    if (CurlErrorCode.translateCurlErrorCode(client.last_error()).length() > 0) {
                        error.append(CurlErrorCode.translateCurlErrorCode(client.last_error()));
                    } else {
                        error.append(client.last_error());
                        error.append(". ");
                    }
                    error.append(" ");
                }
                if (client.response_code() > 0) {
                    if (client.response_code() == 500) {
                        // HTTP 500 Internal Server Error.
                        if (client.last_error() == 12) {
                            // Operation WMI timeout. We can recommend increasing the MaxTimeoutms size.
                            error.append("Increase the timeout by running the command "
                                    + "'winrm set winrm/config @{MaxTimeoutms = \"600000\"}' on the Hyper-V host.");
                        } else {
                            error.append("Internal server error. Don't forget to turn off WinRM encryption on the Hyper-V host.");
                        }
                    } else if (client.response_code() == 401 && client.last_error() != 12) {
                        // HTTP 401 Unauthorized
                        String userFromKeytab = RbacManagerImpl.getUserFromKeytab();
                        error.append("Unauthorized access. Don't forget to add the group containing ");
                        error.append(userFromKeytab == null ? "this datastore" : userFromKeytab);
                        error.append(" to the Administrators group on the Hyper-V host.");
                        if (userFromKeytab == null) {
                            error.append(" Don't forget to test the domain join and SMB hostname and ensure all tests pass.");
                        }
                        error.append(" Also verify that clocks on VMstore, Hyper-V host and Domain Controller are synchronized.");
                    } else if (client.response_code() == 100 && client.last_error() == 12) {
                        error.append("Hyper-V host timed out.");
                    } else {
                        if (client.response_code() == 200 && result == null) {
                            // A null result with HTTP 200 is logged and reported as a failure without throwing.
                            logger.error(inputError + " encountered null result error on " + addr
                                    + " and response code is 200.");
                            return false;
                        }

                        error.append("HTTP response code: ");
                        error.append(client.response_code());
                    }
                }
            }

            // causeDetails is null when the result itself was null.
            throw new WMIFailureException(error.toString(), causeDetails);
        }

        // Result is non-null here. An empty body returns false before any success is recorded.
        if (checkResultBody) {
            if (result.body() == null) {
                logger.error(inputError + " encountered empty results error on " + addr);
                return false;
            }
        }

        // Successful WMI query from this host.
        WMIErrorCounter.incrementSuccess(addr + "6");
        // Every per-host error key set above gets a success; "child" is tracked by
        // getParentDiskInfo instead.
        WMIErrorCounter.incrementSuccess(addr + "7");
        WMIErrorCounter.incrementSuccess(addr + "28");
        WMIErrorCounter.incrementSuccess(addr + "401");
        WMIErrorCounter.incrementSuccess(addr + "500");

        return true;
    }
}
