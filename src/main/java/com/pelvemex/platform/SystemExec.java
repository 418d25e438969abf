package com.pelvemex.platform;

import com.pelvemex.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Class which is used to run executables from within the appliance services.
 *
 * This API allows a caller to run a command that will return within a reasonable amount of
 * time which will return a String result. The String result is the result of the command's
 * execution which includes all of what would normally be output to stdout.
 *
 */
public class SystemExec {
    /**
     * Shared static flag. Every execWithResult call resets it to false, and exec sets it to true
     * only when a command exits with zero or a negative value and writes to stderr. It therefore
     * describes whichever call last touched it.
     */
    public static boolean completedWithWarnings = false;

    /**
     * Simplified interface to allow passing of commands and args to be run using the exec()
     * interface without the need for Lists, etc.
     */
    public static String exec(String ... cmdAndArgs) throws ExecFailedException {
        ArrayList<String> cmd = new ArrayList<String>();
        // The varargs are copied into a list. Calling with no arguments ends in the
        // IndexOutOfBoundsException that execWithResult throws for an empty list.
        cmd.addAll(Arrays.asList(cmdAndArgs));

        return exec(cmd, null, null, false);
    }

    /**
     * <pre>
     * cmdAndArgs - List which specifies what should be run along with the args which should be used.
     * </pre>
     * @return - String containing what would normally be written to stdout by the command/application
     * @throws ExecFailedException
     * 
     * Note: This version of the exec() API does not strip Tcl stack traces from the error message.
     */
    public static String exec(List<String> cmdAndArgs) throws ExecFailedException {
        return exec(cmdAndArgs, null, null, false);
    }
    
    /**
     * <pre>
     * cmdAndArgs - List which specifies what should be run along with the args which should be used.
     * </pre>
     * @return - String containing what would normally be written to stdout by the command/application
     * @throws ExecFailedException
     * 
     * Note: Use this version of the exec() API to ask that any Tcl stack trace
     *       be stripped from the error message of a failed Tcl script.
     */
    public static String exec(List<String> cmdAndArgs, boolean stripTclStackTraces) throws ExecFailedException {
        return exec(cmdAndArgs, null, null, stripTclStackTraces);
    }

    /**
     * <pre>
     * cmdAndArgs - List which specifies what should be run along with the args which should be used.
     * envVariables - Map<String, String> allows a caller to set the environment variables of the process.
     *                The name of the environmental variable and its value are converted into a string of the
     *                form name=value prior to launching the process.
     * </pre>
     * @return - String containing what would normally be written to stdout by the command/application
     * @throws ExecFailedException
     */
    public static String exec(List<String> cmdAndArgs, Map<String, String> envVariables)
            throws ExecFailedException {
        return exec(cmdAndArgs, envVariables, null, false);
    }

    /**
     * <pre>
     * cmdAndArgs - List which specifies what should be run along with the args which should be used.
     * envVariables - Map<String, String> allows a caller to set the environment variables of the process.
     *                The name of the environmental variable and its value are converted into a string of the
     *                form name=value prior to launching the process.
     *                If you do not want to set any env variables you can pass null here.
     * workingDirectory - allows a caller to set the working directory for the command to some directory
     *                    other than the default
     *
     * </pre>
     * @return - String containing what would normally be written to stdout by the command/application
     * @throws ExecFailedException
     */
    public static String exec(List<String> cmdAndArgs, Map<String, String> envVariables, String workingDirectory)
            throws ExecFailedException {
        return exec(cmdAndArgs, envVariables, workingDirectory, false);
    }

    /**
     * See the exec() method for details on the function of this method. This method is
     * the same as exec().
     */
    public static String sysExec(List<String> cmdAndArgs, Map<String, String> envVariables, String workingDirectory)
            throws ExecFailedException {
        return exec(cmdAndArgs, envVariables, workingDirectory, false);
    }

    /**
     * <p>Method that uses execWithResult() to do its work and then prepares the string
     * for output and logs a message if any warning messages were returned prior to
     * returning the String output.
     * <pre>
     * cmdAndArgs - List which specifies what should be run along with the args which should be used.
     * envVariables - Map<String, String> allows a caller to set the environment variables of the process.
     *                The name of the environmental variable and its value are converted into a string of the
     *                form name=value prior to launching the process.
     *                If you do not want to set any env variables you can pass null here.
     * workingDirectory - allows a caller to set the working directory for the command to some directory
     *                    other than the default
     * stripTclStackTraces - if this is true and a Tcl script fails with a stack trace then
     *                       strip the stack trace from the error message before throwing an ExecFailedException.
     * </pre>
     * @return - String containing what would normally be written to stdout by the command/application
     * @throws ExecFailedException
     */
    public static String exec(List<String> cmdAndArgs, Map<String, String> envVariables, String workingDirectory, boolean stripTclStackTraces)
            throws ExecFailedException {
        final String cmdAsString = buildCmdAsString(cmdAndArgs);

        SystemExecResult seResult = execWithResult(cmdAndArgs, envVariables, workingDirectory, stripTclStackTraces);

        int exitVal = seResult.getExitValue();
        String stderrMsg = seResult.getStdErrorMsg();

        // Only a positive exit value counts as failure. With zero or a negative value, any stderr
        // text is logged as a warning and stdout is still returned.
        if (exitVal > 0) {
            Log.log(Log.Message.EXEC_RETURNED_AN_ERROR, cmdAsString, exitVal, stderrMsg);

            // If stripTclStackTraces is true then we remove the Tcl stack trace from the error message.
            // The stack trace starts at the first "\n    while executing\n", and it is only removed
            // if the last line of the message matches the end-of-stack pattern
            // "    (file "..." line [0-9]+)". The message is then cut at the start of the stack trace.
            if (stripTclStackTraces) {
                // Since the command that was run might be run utilizing sudo we cannot depend on the command
                // as the first bit. So we use the following algorithm to hopefully find the right command.
                String cmdRoot = cmdAndArgs.get(0);
                // Skips a leading "/usr/bin/sudo" and then a "-n" so the script path is found. For
                // example, ["/usr/bin/sudo", "-n", "/x/y.tcl"] gives cmdRoot "/x/y.tcl". Any other
                // sudo option stays in cmdRoot, so the ".tcl" test below fails and the message is
                // left whole.
                if (cmdRoot.equals("/usr/bin/sudo") && (cmdAndArgs.size()) > 1) {
                    cmdRoot = cmdAndArgs.get(1);
                    if (cmdRoot.equals("-n") && (cmdAndArgs.size()) > 2) {
                        cmdRoot = cmdAndArgs.get(2);
                    }
                }

                // Now see if the command is a Tcl script.
                if (cmdRoot.endsWith(".tcl")) {
                    // If we can't clearly identify a Tcl stack trace then we don't do anything
                    // to alter the error message.
                    int stackTraceIndex = stderrMsg.indexOf("\n    while executing\n");
                    if (stackTraceIndex >= 0) {
                        // OK, so we found the starting index of the stack trace. Now check whether
                        // the last line can be identified as the end of a Tcl stack trace.
                        int lastLineIndex = stderrMsg.lastIndexOf('\n');
                        if (lastLineIndex >= 0) {
                            if (tclEndOfStackPattern.matcher(stderrMsg.substring(lastLineIndex+1)).matches()) {
                                stderrMsg = stderrMsg.substring(0, stackTraceIndex);
                            }
                        }
                    }
                }
            }

            // Only the message may have been shortened. The exit value and the full stdout travel
            // with the exception.
            throw new ExecFailedException(stderrMsg, seResult.getExitValue(), seResult.getOutput());
        } else if (!stderrMsg.equals("")) {
            // log warning information
            Log.log(Log.Message.SUCCESSFUL_EXEC_HAD_WARNINGS, cmdAsString, stderrMsg);
            completedWithWarnings = true;
        }

        // At most one trailing newline has already been removed by execWithResult.
        return seResult.getOutput();
    }

    /** Method to build the cmdAsString from the elements of cmdAndArgs.
     */
	@SuppressWarnings("unused")
    static String buildCmdAsString(List<String> cmdAndArgs) {
        // Builds the same display string as execWithResult, including the "cmd.exe /C " prefix on
        // Windows, so the log text from exec matches. Arguments are joined with single spaces and
        // no quoting.
        boolean windows = System.getProperty("os.name").startsWith("Windows");
        StringBuffer cmdAsStringBuf = new StringBuffer();

        // Determine a proper size for the cmd array
        int cmdLength = cmdAndArgs.size();
        if (windows) {
            cmdLength += 2; // 2 extra for prepended "cmd.exe" and "/C"
        }

        String[] cmd = new String[cmdLength];
        int cmdIndex = 0;
        
        if (windows) {
            // ugly cmd.exe hack for windows
            cmd[0] = "cmd.exe";
            cmd[1] = "/C";
            cmdIndex = 2; // where to start actual command in our array
            // start off with the beginning of the windows cmd exe command
            cmdAsStringBuf.append("cmd.exe /C ");
        }

        // Add the command and its args
        Iterator<String> iterator = cmdAndArgs.iterator();
        while (iterator.hasNext()) {
            String arg = iterator.next();
            cmd[cmdIndex] = arg;

            // Don't put a space at the beginning of the line
            if (cmdIndex>0)
                cmdAsStringBuf.append(" ");
            cmdAsStringBuf.append(arg);
            cmdIndex++;
        }

        return cmdAsStringBuf.toString();
    }

    /**
     * <p>Method to do the exec command using the command specified by the cmdAndArgs list.
     * <pre>
     * cmdAndArgs - List which specifies what should be run along with the args which should be used.
     * stripTclStackTraces - passed on; not used by execWithResult itself.
     *
     * </pre>
     * @return - SystemExecResult object. Contains exitValue, full command string, output (StdOutput)
     * @throws ExecFailedException
     */
    public static SystemExecResult execWithResult(List<String> cmdAndArgs, boolean stripTclStackTraces) throws ExecFailedException {
        return execWithResult(cmdAndArgs, null, null, stripTclStackTraces);
    }
    
    /**
     * <p>Method to do the exec command using the command specified by the cmdAndArgs list.
     * <pre>
     * cmdAndArgs - List which specifies what should be run along with the args which should be used.
     * envVariables - Map<String, String> allows a caller to set the environment variables of the process.
     *                The name of the environmental variable and its value are converted into a string of the
     *                form name=value prior to launching the process.
     *                If you do not want to set any env variables you can pass null here.
     * workingDirectory - allows a caller to set the working directory for the command to some directory
     *                    other than the default (/tmp; on Windows, this process's working directory)
     *
     * </pre>
     * @return - SystemExecResult object. Contains exitValue, full command string, output (StdOutput)
     * @throws ExecFailedException
     */
    public static SystemExecResult execWithResult(List<String> cmdAndArgs, Map<String, String> envVariables, String workingDirectory, boolean stripTclStackTraces)
            throws ExecFailedException {
        Process p;
        // Reset before the argument checks, so even a call that throws leaves the flag false.
        completedWithWarnings = false;

        // Null and empty lists fail with unchecked exceptions, not ExecFailedException.
        if (cmdAndArgs == null) {
            throw new NullPointerException("exec: Null command array");
        } else if (cmdAndArgs.size() == 0) {
            throw new IndexOutOfBoundsException("exec: Empty command array");
        }

        // Convert the list into a basic String[] as required by Runtime.exec().
        boolean windows = System.getProperty("os.name").startsWith("Windows");
        int i = 0;
        StringBuffer cmdAsStringBuf = new StringBuffer();

        // Determine a proper size for the cmd array
        int cmdLength = cmdAndArgs.size();
        if (windows) {
            cmdLength += 2; // 2 extra for prepended "cmd.exe" and "/C"
        }

        // On Windows the layout is ["cmd.exe", "/C", command, args...], so a 3-element list
        // becomes 5 entries. Elsewhere the list is copied as is.
        String[] cmd = new String[cmdLength];
        int cmdIndex = 0;
        
        if (windows) {
            // ugly cmd.exe hack for windows
            cmd[0] = "cmd.exe";
            cmd[1] = "/C";
            cmdIndex = 2; // where to start actual command in our array
            // start off with the beginning of the windows cmd exe command
            cmdAsStringBuf.append("cmd.exe /C ");
        }

        // Add the command and its args
        Iterator<String> iterator = cmdAndArgs.iterator();
        while (iterator.hasNext()) {
            final String arg = iterator.next();
            cmd[cmdIndex] = arg;

            // Don't put a space at the beginning of the line
            if (cmdIndex>0)
                cmdAsStringBuf.append(" ");
            cmdAsStringBuf.append(arg);
            cmdIndex++;
        }

        String cmdAsString = cmdAsStringBuf.toString();
        cmdAsStringBuf = null;

        // Convert the map of environment variables into an array of strings of the
        // form "name=value". Null names or values are rejected.
        String[] envVariablesArray = null;
        // A non-null map becomes the child's whole environment, replacing the parent's, and an
        // empty map gives an empty environment. With null, Runtime.exec lets the child inherit
        // this process's environment.
        if (envVariables != null) {
            envVariablesArray = new String [envVariables.size()];
            i = 0;
            for (String key : envVariables.keySet()) {
                // For example, {"LANG": "C"} becomes "LANG=C". Entries follow the map's key
                // iteration order.
                if (key == null) {
                    throw new NullPointerException("exec: null name for env variable");
                }
                String value = envVariables.get(key);
                if (value == null) {
                    throw new NullPointerException("exec: null value for env variable '" + key + "'");
                }
                envVariablesArray[i] = key + "=" + value;
                i++;
            }
        }

        // Find the working directory for the exec() that will be done. Windows usually has no
        // /tmp, so there the command runs in this process's working directory.
        File workingDirectoryFile = windows ? null : new File("/tmp");
        if (workingDirectory != null)
            workingDirectoryFile = new File(workingDirectory);

        // Start the process
        try {
            // Runtime.exec throws IOException when the program cannot be started, for example when
            // it does not exist. That case is reported as ExecFailedException.
            p = Runtime.getRuntime().exec(cmd, envVariablesArray, workingDirectoryFile);
        } catch (IOException e) {
            final String msg = "IOException during exec: " + Log.backtrace(e);
            Log.log(Log.Message.UNEXPECTED_EXCEPTION_DURING_EXEC,
                    cmdAsString, msg);
            throw new ExecFailedException(msg, e);
        }

        // Create worker threads so that capture of stdout and stderr will occur
        StreamCaptureWorkerThread outputCapture = new StreamCaptureWorkerThread(p.getInputStream(), "stdout");
        StreamCaptureWorkerThread errorCapture = new StreamCaptureWorkerThread(p.getErrorStream(), "stderr");

        // Start capturing the stdout and stderr from the process. Both pipes must be read in a timely manner
        // otherwise the process can block indefinitely in an attempt to write data into a full pipe.
        // This is why we create the workers and then start them both first and then come back and wait
        // on completion.
        outputCapture.start();
        errorCapture.start();

        // Close the process's stdin pipe so that a command reading it sees end of file.
        try {
            // Nothing is ever written to the child's stdin. It is closed before waiting for
            // the process to exit.
            p.getOutputStream().close();
        }
        catch (IOException e) {
            final String msg = "IOException while cleaning up pipes: " + Log.backtrace(e);
            Log.log(Log.Message.UNEXPECTED_EXCEPTION_DURING_EXEC, cmdAsString, msg);
            throw new ExecFailedException(msg, e);
        }                

        // Wait for the process to exit.
        int exitVal;
        try {
            // No timeout applies, so this blocks until the process exits.
            exitVal = p.waitFor();
        } catch (InterruptedException e) {
            p.destroy();
            final String msg = "InterruptedException while waiting for result of exec: " + Log.backtrace(e);
            Log.log(Log.Message.UNEXPECTED_EXCEPTION_DURING_EXEC,
                    cmdAsString, msg);
            throw new ExecFailedException(msg, e);
        }

        // Join the worker threads before continuing to ensure that stdout and stderr end up
        // fully captured.
        try {
            outputCapture.join();
        }
        catch (InterruptedException e) {
            final String msg = "InterruptedException while waiting for capture of exec output stream: " + Log.backtrace(e);
            Log.log(Log.Message.UNEXPECTED_EXCEPTION_DURING_EXEC, cmdAsString, msg);
            throw new ExecFailedException(msg, e);
        }

        try {
            errorCapture.join();
        }
        catch (InterruptedException e) {
            final String msg = "InterruptedException while waiting for capture of exec error stream: " + Log.backtrace(e);
            Log.log(Log.Message.UNEXPECTED_EXCEPTION_DURING_EXEC, cmdAsString, msg);
            throw new ExecFailedException(msg, e);
        }

        // Check to see if the worker threads had any exceptions and if they did have
        // one then fail with an exception. The stdout capture is checked first.
        IOException stdoutEx = outputCapture.getException();
        if (stdoutEx != null) {
            final String msg = "IOException during capture of exec output stream: " + Log.backtrace(stdoutEx);
            Log.log(Log.Message.UNEXPECTED_EXCEPTION_DURING_EXEC, cmdAsString, msg);
            throw new ExecFailedException(msg, stdoutEx);
        }
        IOException stderrEx = errorCapture.getException();
        if (stderrEx != null) {
            final String msg = "IOException during capture of exec error stream: " + Log.backtrace(stderrEx);
            Log.log(Log.Message.UNEXPECTED_EXCEPTION_DURING_EXEC, cmdAsString, msg);
            throw new ExecFailedException(msg, stderrEx);
        }

        // readLine drops line terminators and the worker adds "\n" back. So "\r\n" becomes "\n",
        // and a last line without a newline gains one, which the chomp below removes.
        String outputString = outputCapture.getCapturedString();
        String stderrMsg = errorCapture.getCapturedString();

        // chomp a trailing newline if it exists
        if (outputString.endsWith("\n"))
        {
            // Only one newline is removed, so "a\n\n" becomes "a\n" and an empty string stays
            // empty.
            outputString = outputString.substring(0, outputString.length()-1);
        }
        if (stderrMsg.endsWith("\n"))
        {
            stderrMsg = stderrMsg.substring(0, stderrMsg.length()-1);
        }
        // Fields are assigned directly through package access; SystemExecResult has a setter only
        // for the exit value.
        SystemExecResult result = new SystemExecResult();
        result.exitValue = exitVal;
        result.cmdAsString = cmdAsString;
        result.output = outputString;
        result.stderrMsg = stderrMsg;
        return result;
    }

    // This pattern matches the last line of a Tcl stack trace.
    private final static Pattern tclEndOfStackPattern = Pattern.compile("    \\(file \".*\" line [0-9]+\\)$");
    
    /** Private subclass which provides an execution context which reads the input stream from a process. */
    private static class StreamCaptureWorkerThread extends Thread {
        /**
         * Drains one pipe on its own thread. The buffer and any IOException are read by
         * execWithResult only after join().
         */
        private InputStream is = null;
        private StringBuffer buf = null;
        private IOException e = null;

        public StreamCaptureWorkerThread(InputStream is, String type) {
            super();
            this.is = is;
            this.buf = new StringBuffer();

            // The name shows which stream is read, for example
            // "StreamCaptureWorkerThread(stdout)".
            setName("StreamCaptureWorkerThread(" + type + ")");
        }

        /** Method to get the String that was captured from the input stream. */
        public synchronized String getCapturedString() {
            // Synchronized like run(), so a call made while the stream is still being read waits
            // until run() returns.
            return buf.toString();
        }

        /** Method which returns an exception object if there was one. */
        public IOException getException() {
            return e;
        }

        /** Method which reads an input stream and copies it to a String until
         * EOF is found or we get an exception.
         */
        @Override
        public synchronized void run() {
            // Bytes are decoded with the platform default charset.
            final InputStreamReader isr = new InputStreamReader(is);
            final BufferedReader br = new BufferedReader(isr);
            String line;

            try {
                // Read the is stream to the StringBuffer until EOF or some
                // exception occurs.
                for (; (line = br.readLine()) != null; ) {
                    buf.append(line).append("\n");
                }
                is.close();
            }
            catch (IOException ioe) {
                // The exception is stored rather than thrown so execWithResult can report it after
                // join().
                e = ioe;
            }
        }
    }
}
