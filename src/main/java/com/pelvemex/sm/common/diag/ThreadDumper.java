/*
 * Renders thread dumps in a jstack-like text form and writes them to files in the UI log
 * directory. dumpThreadsToFile first prunes older files by prefix and limit. It then builds the
 * text through dumpThreads, which formats each ThreadInfo with dump. Finally it writes that text
 * as UTF-8 to a new file and returns it. Because the purge runs before the write, the new file
 * comes on top of what the purge keeps.
 */
package com.pelvemex.sm.common.diag;

import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;

/**
 * Thread dumps of this JVM, in the form of jstack.
 */
public class ThreadDumper {
    private static final String FILE_PREFIX = "threaddump";
    private static final int MAX_DUMP_FILES = 5;

    /**
     * One thread with its whole stack, the monitors it holds at each frame and the synchronizers
     * it owns.
     */
    public static String dump(ThreadInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append('"').append(info.getThreadName()).append('"').append(" Id=").append(info.getThreadId())
                .append(' ').append(info.getThreadState());
        if (info.getLockName() != null) {
            sb.append(" on ").append(info.getLockName());
        }
        if (info.getLockOwnerName() != null) {
            sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" Id=").append(info.getLockOwnerId());
        }
        if (info.isSuspended()) {
            sb.append(" (suspended)");
        }
        if (info.isInNative()) {
            sb.append(" (in native)");
        }
        sb.append('\n');
        StackTraceElement[] stack = info.getStackTrace();
        MonitorInfo[] monitors = info.getLockedMonitors();
        for (int i = 0; i < stack.length; i++) {
            sb.append("\tat ").append(stack[i]).append('\n');
            // The lock the thread is blocked or waiting on is printed once, under the top frame,
            // where the thread is waiting.
            if (i == 0 && info.getLockInfo() != null) {
                sb.append("\t-  waiting on ").append(info.getLockInfo()).append('\n');
            }
            for (MonitorInfo mi : monitors) {
                // getLockedStackDepth is the index of the frame that took the monitor, so each
                // monitor prints under that frame. A negative depth matches no frame, and that
                // monitor is not printed.
                if (mi.getLockedStackDepth() == i) {
                    sb.append("\t-  locked ").append(mi).append('\n');
                }
            }
        }
        LockInfo[] synchronizers = info.getLockedSynchronizers();
        if (synchronizers.length > 0) {
            sb.append("\n\tNumber of locked synchronizers = ").append(synchronizers.length).append('\n');
            for (LockInfo li : synchronizers) {
                sb.append("\t- ").append(li).append('\n');
            }
        }
        return sb.toString();
    }

    private static String dumpThreads() {
        StringBuilder sb = new StringBuilder();
        // Both flags are true so that getLockedMonitors and getLockedSynchronizers in dump are
        // filled in. Otherwise those arrays come back empty.
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            sb.append(dump(info)).append('\n');
        }
        return sb.toString();
    }

    /**
     * Writes a dump of every thread to a new file in the UI log directory, keeping the newest
     * files only, and returns the dump.
     */
    public static String dumpThreadsToFile() {
        String logDirectory = Constants.get(Constants.CONTEXT_UI_LOG_DIRECTORY_PATH);
        FileUtil.purgeFiles(logDirectory, FILE_PREFIX, MAX_DUMP_FILES);
        String dump = dumpThreads();
        // The name is the prefix, a dash, the current epoch milliseconds and ".txt". The purge
        // selects files by this same prefix.
        File file = new File(logDirectory, FILE_PREFIX + "-" + System.currentTimeMillis() + ".txt");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(dump);
        } catch (IOException e) {
            // An I/O failure is rethrown unchecked. By then the purge has already run, and the
            // file may exist but be empty or partial.
            throw new RuntimeException("dumpThreadsToFile", e);
        }
        return dump;
    }
}
