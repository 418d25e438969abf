/*
 * Runs PowerShell commands on a remote Windows host over WS-Management through the openwsman
 * client. invoke creates one shell per instance on first use through createShell, sends a Command
 * request whose Arguments are the caller's text, then sends a Receive request and passes the
 * response to parseResult. parseResult Base64-decodes the stdout and stderr stream chunks and sets
 * the public stdout, stderr, exitCode, cmdState and errorString fields. The shell and client are
 * reused by later invoke calls until cleanup deletes the shell and releases the client, and
 * createShell throws if a client already exists. Each ClientOptions and XmlDoc built along the way
 * is released with delete() in a finally block.
 */
package com.pelvemex.vm.hyperv;

import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.vm.hyperv.wmiwrapper.HyperVWinrmUtil;
import com.pelvemex.vm.hyperv.wmiwrapper.Tuple;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.openwsman.Client;
import org.openwsman.ClientOptions;
import org.openwsman.XmlAttr;
import org.openwsman.XmlDoc;
import org.openwsman.XmlNode;

/**
 * This is a client class that uses open wsman library to send requests to
 * remote shell service on the windows server. It can be used to open a shell
 * and execute a command in that shell. The response is encoded with Base64
 * encoding. It is decoded using a library provided by commons-codec.
 */
public class RemoteShell
{
    private static final Logger logger = Logger.getLogger("hyperv");

    protected static PelvemexDebugLogger tlogger = PelvemexDebugLogger.getLogger("hyperv");

    /**
     * Command state read from the State attribute of a Receive response; Unknown is the starting
     * value and also the value for any state URI that parseResult does not recognise.
     */
    public static enum RSCommandState {
        Unknown, Done, Running, Pending
    }

    private static final String THS_SHARE = "PelvemexInternal$\\THS";
    private static final String ANALYTICS_SHARE = "PelvemexInternal$\\Analytics";
    /**
     * Prefixed to each import command so the PowerShell session runs the imported scripts under
     * the Bypass execution policy.
     */
    private static final String EXECUTION_POLICY = "Set-ExecutionPolicy Bypass";

    /**
     * Built once per instance from the SMB host name, giving for example
     * \\host\PelvemexInternal$\THS\HypervisorServices.ps1 after the policy prefix; because these
     * are instance initialisers, both constructors call WMIWrapper.getRbacManager().
     */
    public final String importCommand = EXECUTION_POLICY + " ; import-module \\\\" + WMIWrapper.getRbacManager().getSmbConfig().getSmbHostName() + "\\"
            + THS_SHARE + "\\" + "HypervisorServices.ps1";
    public final String importUtilCommand = EXECUTION_POLICY + " ; import-module \\\\" + WMIWrapper.getRbacManager().getSmbConfig().getSmbHostName() + "\\"
            + THS_SHARE + "\\" + "PelvemexUtilities.psm1";
    public final String importStatsCommand = EXECUTION_POLICY + " ; import-module \\\\" + WMIWrapper.getRbacManager().getSmbConfig().getSmbHostName() + "\\"
            + ANALYTICS_SHARE + "\\" + "Stats.ps1";

    /**
     * Set by createShell and shared by every later request; null means no session exists, and
     * cleanup sets it back to null.
     */
    private Client client = null;
    /**
     * Selector text returned when the shell is created; invoke creates a shell only while this is
     * null, and deleteShell clears it only after a successful delete.
     */
    private String shellId = null;
    /**
     * Id of the last command sent; the Receive request must carry it as its CommandId attribute to
     * get that command's output.
     */
    private String commandId;
    /**
     * Resource URI for the cmd shell, used by the create, delete, command and receive requests
     * alike.
     */
    private static final String uri = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/cmd";
    private static final String namespace = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell";
    private static final String invokeCommand = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/Command";
    private static final String receiveCommand = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/Receive";
    /**
     * Compared case-insensitively with the State attribute in parseResult to set cmdState.
     */
    private static final String commandStateDone = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/CommandState/Done";
    private static final String commandStatePending = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/CommandState/Pending";
    private static final String commandStateRunning = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/CommandState/Running";

    /*
     * Timeout for transporting winrm commands and response.
     */
    private int transportTimeout = Constants.getAsInt("pelvemex.hyperv.remoteshell.transport.timeout.s", 600);
    /*
     * Timeout for a remote shell command.
     * The timeout is similar to the transport timeout above.
     */
    private int requestTimeoutms = Constants.getAsInt("pelvemex.hyperv.remoteshell.command.timeout.ms", 600000);

    private String addr = null;

    /**
     * Results of the last invoke, read directly by callers; parseResult resets stdout and stderr
     * unless the previous state was Running.
     */
    public String stdout = null;
    public String stderr = null;
    public int exitCode;
    public String errorString;
    public String usage = null;
    public RSCommandState cmdState;

    /*
     * Unit test related members
     */
    private static boolean isUnitTest = false;
    /**
     * Used only on the Basic authentication path in createShell.
     */
    private String user;
    private String password;

    /**
     * A blank usage becomes "default"; usage appears only in debug log lines.
     */
    public RemoteShell(String addr, String usage)
    {
        this.addr = addr;
        this.errorString = "";
        if (StringUtils.isBlank(usage)) {
            this.usage = "default";
        } else {
            this.usage = usage;
        }
        cmdState = RSCommandState.Unknown;
    }

    /**
     * isUnitTest is static, so once this constructor runs, every instance in the JVM authenticates
     * with Basic auth, using its own user and password.
     */
    public RemoteShell(String addr, String user, String password)
    {
        isUnitTest = true;
        this.addr = addr;
        this.errorString = "";
        this.user = user;
        this.password = password;
        cmdState = RSCommandState.Unknown;
    }

    /**
     * Sets timeout.
     * The request timeout is set to the same duration in milliseconds.
     */
    public void setTransportTimeout(int seconds)
    {
        // For example, 30 gives a 30 s transport timeout and a 30000 ms request timeout. Both
        // apply only to requests built later, and the transport timeout is applied only in
        // createShell.
        transportTimeout = seconds;
        requestTimeoutms = seconds * 1000;
    }

    public void cleanup()
    {
        // The shell is deleted first because deleteShell sends its request through client; a
        // failed delete is only logged, so the client is still released.
        deleteShell();

        if (client != null) {
            client.transport().close();
            client.delete();
            client = null;
        }
    }

    /**
     * Copies the node's attributes into a map by name; if two attributes share a name, the last
     * one wins.
     */
    private Map<String, String> getAttrMap(XmlNode node)
    {
        int attributes = node.attr_count();
        Map<String, String> attrMap = new HashMap<String, String>();
        for (int index = 0; index < attributes; index++) {
            XmlAttr attr = node.attr(index);
            attrMap.put(attr.name(), attr.value());
        }
        return attrMap;
    }

    /**
     * Opens a connection, authenticates, and creates a remote shell whose id is stored in shellId
     * for the Command and Receive requests.
     */
    private synchronized void createShell() throws PelvemexException
    {
        // A second call without cleanup would replace a live client and shell, so it is refused.
        if (client != null) {
            /*
             * call cleanup prior to call createShell again.
             */
            throw new RemoteShellException("createShell() is called more than once!");
        }

        client = new Client(addr);

        // The Basic path uses the constructor's credentials; otherwise the user comes from the
        // keytab, GSS-Negotiate handles authentication, and the password is a single-space
        // placeholder.
        if (isUnitTest) {
            client.transport().set_username(user);
            client.transport().set_password(password);
            client.transport().set_auth_method("Basic");
            client.transport().set_timeout(transportTimeout);
        } else {
            client.transport().set_username(RbacManagerImpl.getUserFromKeytab());
            client.transport().set_password(" ");
            client.transport().set_auth_method("GSS-Negotiate");
            client.transport().set_timeout(transportTimeout);
        }

        ClientOptions op = new ClientOptions();
        op.set_timeout(requestTimeoutms);
        op.add_option("WINRS_NOPROFILE", "FALSE");
        op.add_option("WINRS_CODEPAGE", "437");
        // The Shell body declares stdin as input and stdout and stderr as output, matching the
        // streams the later Receive request asks for.
        XmlDoc doc = new XmlDoc("Shell", namespace);
        doc.root().add(namespace, "InputStreams", "stdin");
        doc.root().add(namespace, "OutputStreams", "stdout stderr");
        String xml = doc.toString();

        XmlDoc result = null;

        try {
            // The shell id is the text of the first Selector element in the create response, read
            // only after validateResult accepts the response.
            result = client.create(op, uri, xml, xml.length(), "utf-8");
            HyperVWinrmUtil.validateResult(addr, new Tuple("Creating Shell"), result, client, false);
            shellId = result.root().find(null, "Selector", 1).toString();
            logger.debug("Create shell success: " + shellId + " usage: " + usage);

            if (shellId == null) {
                throw new RemoteShellException("Failed to get shellId.");
            }

            CrashpointManagerImpl.getInstance().debugPoint("pelvemex.hyperv.remoteshell.after.shell.create");
        } finally {
            // Runs on success or failure, so the options, request and response documents are freed
            // even when validation throws.
            if (op != null) {
                op.delete();
                op = null;
            }

            if (result != null) {
                result.delete();
                result = null;
            }

            if (doc != null) {
                doc.delete();
            }
        }
    }

    /**
     * Does nothing when no shell is open. Errors are logged and never thrown, and in that case
     * shellId stays set.
     */
    private synchronized void deleteShell()
    {
        if (shellId != null) {
            ClientOptions op = new ClientOptions();
            op.set_timeout(requestTimeoutms);
            op.add_selector("ShellId", shellId.toString());
            XmlDoc result = null;

            try {
                result = client.delete(op, uri);
                HyperVWinrmUtil.validateResult(addr, new Tuple("Deleting Shell "), result, client, false);
                logger.debug("Delete shell success: " + shellId + " usage: " + usage);
                shellId = null;
            } catch (Exception e) {
                logger.error("Error deleting Shell " + shellId + ", Exception: " + e.toString());
            } finally {
                if (op != null) {
                    op.delete();
                    op = null;
                }

                if (result != null) {
                    result.delete();
                    result = null;
                }
            }
        }
    }

    /*
     * Invoke remote shell.
     * Return true if successful, otherwise false.
     */
    public boolean invoke(String cmd) throws PelvemexException
    {
        // A configuration switch that makes every call fail with a RemoteShellException before any
        // request is sent.
        if (Constants.getAsBoolean("pelvemex.hyperv.remoteshell.error.enable", false)) {
            throw new RemoteShellException("NoTHS: Inducing Remote Shell error");
        }

        // A failure here is thrown to the caller, while later failures in this method return false
        // and set errorString.
        if (shellId == null) {
            createShell();
        }

        boolean ret = false;
        // Cleared so that parseResult starts a fresh stdout and stderr for this command instead of
        // appending.
        cmdState = RSCommandState.Unknown;
        ClientOptions op = new ClientOptions();
        op.set_timeout(requestTimeoutms);
        op.add_option("WINRS_CONSOLEMODE_STDIN", "TRUE");
        op.add_option("WINRS_SKIP_CMD_SHELL", "FALSE");
        op.add_selector("ShellId", shellId.toString());
        /*
         * Prepare the command that will be run in remote shell.
         */
        XmlDoc data = new XmlDoc("CommandLine", namespace);
        // The command line is powershell with cmd as its arguments, so cmd must be PowerShell
        // argument text.
        data.root().add(namespace, "Command", "powershell");
        data.root().add(namespace, "Arguments", cmd);
        tlogger.debug5(String.format("ShellId: %s, Before invoking command: %s", shellId, cmd));

        XmlDoc result = null;

        try {
            // Any exception here, including one from validateResult, is logged, stored in
            // errorString, and turned into a false return after the finally block frees the
            // request.
            result = client.invoke(op, uri, invokeCommand, data);
            tlogger.debug5(String.format("ShellId: %s, After invoking command: %s", shellId, cmd));
            HyperVWinrmUtil.validateResult(addr, new Tuple(String.format("Running command: %s", cmd)), result, client, false);
            commandId = result.root().find(namespace, "CommandId", 1).toString();

            CrashpointManagerImpl.getInstance().debugPoint("pelvemex.hyperv.remoteshell.after.sending.execute");
        } catch (Exception ex) {
            logger.error("Remote Shell exception:" + ex.getClass() + ":" + ex.getMessage() + ":" + ex.getStackTrace());
            errorString = String.format("Remote Shell Error: Failed to run command: %s", ex.getMessage());
            return false;
        } finally {
            if (op != null) {
                op.delete();
                op = null;
            }

            if (data != null) {
                data.delete();
            }

            if (result != null) {
                result.delete();
                result = null;
            }
        }

        // New options are built because the previous ones were deleted in the finally block above.
        op = new ClientOptions();
        op.set_timeout(requestTimeoutms);
        op.add_selector("ShellId", shellId.toString());

        /*
         * Prepare payload for "Receive" request.
         */
        data = new XmlDoc("Receive", namespace);
        // Requests both output streams for this command; commandId must have been set by the
        // successful Command step.
        XmlNode node = data.root().add(namespace, "DesiredStream", "stdout stderr");
        node.attr_add(null, "CommandId", commandId.toString());
        tlogger.debug5("Before getting results for the command : " + cmd);

        try {
            result = client.invoke(op, uri, receiveCommand, data);
            tlogger.debug5("After getting results for the command : " + cmd);
            HyperVWinrmUtil.validateResult(addr, new Tuple("Retrieve results from remote command"), result, client, false);
            ret = parseResult(result);

            // If the first Receive leaves the command Running, one more Receive is sent and
            // parsed. Because cmdState is Running, parseResult appends to the output already
            // collected, and its result is returned even if the command is still running.
            if (cmdState == RSCommandState.Running) {
                if (result != null) {
                    result.delete();
                    result = null;
                }

                logger.debug("Remote Shell: Re-invoke response.");
                if (result != null) {
                    result.delete();
                }

                result = client.invoke(op, uri, receiveCommand, data);

                HyperVWinrmUtil.validateResult(addr, new Tuple("Retrieve results from remote command"), result, client, false);

                ret = parseResult(result);

                tlogger.debug5(String.format("ShellId: %s, stdout: %s", shellId, stdout));
                tlogger.debug5(String.format("ShellId: %s, stderr: %s", shellId, stderr));
                tlogger.debug5(String.format("ShellId: %s, exitcode: %s", shellId, exitCode));
            }

            CrashpointManagerImpl.getInstance().debugPoint("pelvemex.hyperv.remoteshell.after.receiving.result");
        } catch (Exception ex) {
            logger.error("Remote Shell exception:" + ex.getClass() + ":" + ex.getMessage() + ":" + ex.getStackTrace());
            errorString = String.format("Remote Shell Error: Failed to retrieve results: %s", ex.getMessage());
            // A failed Receive returns false; stdout and stderr keep whatever the earlier parse
            // stored.
            ret = false;
        } finally {
            if (op != null) {
                op.delete();
                op = null;
            }

            if (result != null) {
                result.delete();
                result = null;
            }

            if (node != null) {
                node.delete();
            }

            if (data != null) {
                data.delete();
            }
        }

        return ret;
    }

    /**
     * Fills exitCode, stdout, stderr and cmdState from one Receive response and returns true only
     * for exit code 0 with empty stderr.
     */
    public boolean parseResult(XmlDoc result)
    {
        XmlNode node = result.root().find(namespace, "ExitCode", 1);
        XmlNode stream = result.root().find(null, "Stream", 1);

        // A response with no Stream element returns false before exitCode or the output fields are
        // changed.
        if (stream == null) {
            logger.error("Remote Shell Error: Null Stream, this should almost never happen, bad response. Reponse: " + result.toString());
            return false;
        }

        // A non-numeric ExitCode returns false with errorString set, and no stream is read.
        if (node != null) {
            /*
             * command output and exit code
             */
            try {
                exitCode = Integer.parseInt(node.toString());
            } catch (NumberFormatException e) {
                errorString = String.format("Remote Shell Error: Invalid remote shell exitCode: %s", node.toString());
                logger.error(errorString);
                return false;
            }
        } else {
            // A missing ExitCode counts as success for the exit-code check.
            logger.debug("Remote Shell: There is no ExitCode in payload");
            exitCode = 0;
        }

        boolean stdoutStreamEnd = false;
        boolean stderrStreamEnd = false;

        // On the second Receive of a Running command, output is kept so that both parts join.
        if (cmdState == RSCommandState.Running) {
            logger.debug("Remote Shell: Retrying as last command status is Running.");
        } else {
            stderr = "";
            stdout = "";
        }

        // Walks the Stream nodes and stops when none remain, or once both streams have signalled
        // End=true and the state is Done. For example, a final stderr chunk with End=true and a
        // Done state stops the loop after that chunk if stdout has already ended.
        while (stream != null && !(stdoutStreamEnd && stderrStreamEnd && cmdState == RSCommandState.Done)) {
            Map<String, String> attrMap = getAttrMap(stream);
            if (attrMap.containsKey("Name")) {
                String output = attrMap.get("Name");
                if (output.equalsIgnoreCase("stdout")) {
                    // Chunks are Base64-decoded and turned into text with the platform default
                    // charset before being appended.
                    String temp = new String(Base64.decodeBase64(stream.toString().getBytes()));
                    stdout += temp;
                    if (attrMap.containsKey("End") && attrMap.get("End").equalsIgnoreCase("true")) {
                        stdoutStreamEnd = true;
                    }
                } else if (output.equalsIgnoreCase("stderr")) {
                    String temp = new String(Base64.decodeBase64(stream.toString().getBytes()));
                    stderr += temp;
                    if (attrMap.containsKey("End") && attrMap.get("End").equalsIgnoreCase("true")) {
                        stderrStreamEnd = true;
                    }
                }
            }

            // Any node may carry State, and the last one seen decides cmdState.
            if (attrMap.containsKey("State")) {
                String state = attrMap.get("State");
                logger.debug("Remote Shell Command State: " + state);
                if (state.equalsIgnoreCase(commandStateDone)) {
                    cmdState = RSCommandState.Done;
                } else if (state.equalsIgnoreCase(commandStatePending)) {
                    cmdState = RSCommandState.Pending;
                } else if (state.equalsIgnoreCase(commandStateRunning)) {
                    cmdState = RSCommandState.Running;
                } else {
                    cmdState = RSCommandState.Unknown;
                }
            }

            stream = stream.next(1);
        }

        // Empty output is logged, but it does not change the result.
        if (stdout.isEmpty()) {
            logger.error("Protocol Error: Remote shell response is empty!");
        }

        // Any stderr text fails the call even when the exit code is 0; for example, exit 0 with a
        // warning on stderr returns false with errorString set.
        if (exitCode == 0 && stderr.equals("")) {
            return true;
        } else {
            errorString = String.format("Remote Shell Error: Remote Command failed, Exit Code: %s, Error: %s", exitCode, stderr);
            logger.error(errorString);
            return false;
        }
    }

    /**
     * Gives the UNC path \\host\hyperv for the configured SMB host.
     */
    public String getHyperVSharepath()
    {
        return "\\\\" + WMIWrapper.getRbacManager().getSmbConfig().getSmbHostName() + "\\hyperv";
    }
}
