package com.pelvemex.platform;

/**
 * Result holder filled by SystemExec.execWithResult. Output and stderrMsg have had one trailing
 * newline removed. The fields are package-private, so only code in com.pelvemex.platform sets them
 * directly.
 */
public class SystemExecResult {

    /**
     * The exit value of the process. The exit value is the numeric exit value of the exec'd
     * application. Any value > 0 indicates an error.
     */
    int exitValue = 0;

    /**
     * The output is what the exec()'d process wrote to Standard Output.
     */
    String output = null;

    /**
     * Process Standard Error output value - this is what was written to stderr.
     */
    String stderrMsg = null;

    /**
     * The command array converted to a string. This is the command and arguments for an exec
     */
    String cmdAsString = null;

    public int getExitValue() {
        return exitValue;
    }
    public void setExitValue(int exitValue) {
        this.exitValue = exitValue;
    }
    public String getOutput() {
        return output;
    }

    public String getStdErrorMsg() {
        return stderrMsg;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("exitValue=");
        buf.append(exitValue);
        buf.append(", cmdAsString=");
        buf.append(cmdAsString);
        buf.append(", output=");
        buf.append(output);
        buf.append(", stderrMsg=");
        buf.append(stderrMsg);
        return buf.toString();
    }
}
