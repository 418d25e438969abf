package com.pelvemex.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Used to hold pelvemex log messages and the arguments that go with them in order
 * to have a reference for them.
 */

public class AccumulatedLog {
    protected static Logger logger = Logger.getLogger("accumulatedLog");
    /**
     * CopyOnWriteArrayList lets the search methods iterate over a snapshot without holding this
     * object's lock while log() appends.
     */
    private List<LogMessage> lms = new CopyOnWriteArrayList<LogMessage>();
    /**
     * Messages that waitForMessage callers are blocked on, guarded by the set's own monitor. An
     * entry removed, by log() or by a waitForMessage that finds the message in lms, signals that
     * the message arrived.
     */
    private Set<Log.Message> messagesWaitingOn = new HashSet<Log.Message>();

    /**
     * Logs a message in memory with the given arguments stored along with it.
     * Called to mimic the production log behavior but stores the message instead
     * of logging it to disk.
     *
     * @param m    The message.
     * @param args The list of arguments
     */
    public synchronized void log(Log.Message m, Object... args) {
        // The message is appended before waiters are signalled, so a woken waiter already finds it
        // in lms.
        lms.add(new LogMessage(m, args));

        synchronized (messagesWaitingOn) {
            // There's a call waiting for this message, so make sure
            // flag that this was encountered and then notify.
            if (messagesWaitingOn.contains(m)) {
                // Removing the entry is what waitForMessage checks after waking. notifyAll is
                // needed because waiters for different messages share this one monitor.
                messagesWaitingOn.remove(m);
                messagesWaitingOn.notifyAll();
            }
        }
    }

    /**
     * @return The number of messages that have been logged.
     */
    public int getNumberOfLogsAccumulated() {
        return lms.size();
    }

    /**
     * Checks that in the ordered position logIndex that message m is in the
     * order of the messages thus far.
     *
     * @param logIndex   The index in the logs
     * @param m The message
     * @return True if it is, false otherwise.
     */
    public boolean validateLogMessage(int logIndex, Log.Message m) {
        // Compares by reference, unlike the identifier comparisons elsewhere. lms.get throws
        // IndexOutOfBoundsException when logIndex is out of range.
        boolean result = false;

        // Quick check to verify message is at the specified index.
        if (lms.get(logIndex).getMessage() == m) {
            result = true;
        }

        return result;
    }

    /**
     * Goes through all of the messages that have been passed into this class
     * and verifies that at least one of them was of expected type
     *
     * @param m The message expected
     * @return True if it is, false otherwise.
     */
    public boolean foundMessageInAccumulatedLogs(Log.Message m) {
        for (LogMessage message : getAllMessages()) {
            // Matches on identifier equality, so a different Message instance with the same
            // identifier counts as found.
            if (message.getMessage().getIdentifier().equals(m.getIdentifier())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks through accumulated log messages and looks for a message type and
     * a keyword in that expected message. The passed keyword is something that
     * needs to be at least partially contained in the message
     *
     * @param m The message expected
     * @param keyword Keyword that needs to be in the message to match
     * @return True if found, false otherwise.
     */
    public boolean foundMessageAndKeywordInAccumulatedLogs(Log.Message m, String keyword) {
        for (LogMessage message : getAllMessages()) {
            if (message.getMessage().getIdentifier().equals(m.getIdentifier())) {

                // At this point a message that matches was found, does it have the keyword?
                String formattedMsg = message.toString();
                // Case-insensitive substring match on the formatted text, so an empty keyword
                // matches any message with this identifier.
                if (formattedMsg.toLowerCase().indexOf(keyword.toLowerCase()) != -1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts the number of messages in the accumulated logs with a given message structure type.
     *
     * @param m
     *            The message structure type to look for in the accumulated logs.
     */
    public int getNumberMessagesFoundInAccumulatedLogs(Log.Message m) {
        int count = 0;

        for (LogMessage message : getAllMessages()) {
            if (message.getMessage().getIdentifier().equals(m.getIdentifier())) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the first match in log order, or null when none matched.
     */
    public LogMessage getMessageInAccumulatedLogs(Log.Message m) {
        for (LogMessage message : getAllMessages()) {
            if (message.getMessage().getIdentifier().equals(m.getIdentifier())) {
                return message;
            }
        }

        return null;
    }

    /**
     * Searches the accumulated logs for a formatted message containing the given text.
     *
     * @param formattedMsg
     *            The formated message to look for in the logs.
     */
    public boolean foundFormattedMessageInAccumulatedLogs(String formattedMsg) {
        try {
            for (LogMessage message : getAllMessages()) {
                // Case-sensitive, unlike foundMessageAndKeywordInAccumulatedLogs. A formatting
                // exception is logged and reported as not found.
                if ((message.toString().indexOf(formattedMsg)) != -1) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("Error locating formatted message in accumulated log, reason: " + e.toString());
            return false;
        }

        return false;
    }

    /**
     * Counts the number of a specific message type called
     *
     * @param m
     * @return number of messages that match
     */
    public int numberOfMessageTypeInAccumulatedLogs(Log.Message m) {
        int counter = 0;
        for (LogMessage message : getAllMessages()) {
            if (message.getMessage().getIdentifier().equals(m.getIdentifier())) {
                counter = counter + 1;
            }
        }

        return counter;
    }

    /**
     * Returns the argument of the message expected at logIndex as an Object
     */
    public Object getLogArgument(int logIndex, int argIndex) {
        return lms.get(logIndex).getArgument(argIndex);
    }

    /**
     * Returns the argument of the message expected at logIndex as an int
     */
    public int getLogArgumentAsIntValue(int logIndex, int argIndex) {
        Object o = getLogArgument(logIndex, argIndex);
        // Throws ClassCastException when the argument is not an Integer, and NullPointerException
        // when it is null.
        return ((Integer) o).intValue();
    }

    /**
     * Returns the expected message at logIndex
     */
    public Log.Message getMessage(int logIndex) {
        return lms.get(logIndex).getMessage();
    }

    /**
     * Returns all of the messages
     *
     * @return List<LogMessage>
     */
    public List<LogMessage> getAllMessages() {
        // Returns the live backing list, so changes made by callers change this log.
        return lms;
    }

    /**
     * Waits on a message for waitPeriod, if lm shows up then return true otherwise false
     *
     * @param lm     The message expected
     * @param waitPeriod How long to wait
     * @return true or false
     */
    public boolean waitForMessage(Log.Message lm, long waitPeriod) {
        // An entry of lm already in lms, one logged just before lm is registered here included,
        // ends the wait at once; else a later log() of lm wakes it. Each wait is for the time left
        // until the deadline, and the deadline is checked only after waking. A waitPeriod of 0
        // makes wait block until notified.
        long waitTill = System.currentTimeMillis() + waitPeriod;
        boolean found = false;
        boolean done = false;

        while (!done) {
            synchronized (messagesWaitingOn) {
                try {
                    // Waiting on a message, add it
                    if (!messagesWaitingOn.contains(lm)) {
                        messagesWaitingOn.add(lm);
                    }
                    // Wakeups caused by other messages return here too; the loop re-registers lm
                    // and waits again.
                    long remaining = waitTill - System.currentTimeMillis();
                    // Looked for after registering, so a log() in between is not missed.
                    if (foundMessageInAccumulatedLogs(lm)) {
                        messagesWaitingOn.remove(lm);
                    } else if (waitPeriod == 0 || remaining > 0) {
                        messagesWaitingOn.wait(waitPeriod == 0 ? 0 : remaining);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    // An interrupt ends the loop, but found is still set if lm was removed in the
                    // meantime.
                    done = true;
                }

                // Were we waiting on this message but we're not anymore... it showed up.
                if (!messagesWaitingOn.contains(lm)) {
                    done = true;
                    found = true;
                }

                // If we are beyond the point we were to wait, end
                if (!done && System.currentTimeMillis() > waitTill) {
                    done = true;
                }
            }
        }
        return found;
    }

    /**
     * See if the expected message was encountered
     *
     * @param argLm The message expected
     * @return int The spot in the list where it was found, -1 otherwise.
     */
    public synchronized int isMessageEncountered(Log.Message argLm) {
        // A null message gives -1 instead of an exception.
        if (argLm != null) {
            int i = 0;
            for (LogMessage lm : lms) {
                if (lm.isIdSame(argLm)) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    /**
     * Check how many times a msg was encountered
     *
     * @param argLm The message expected
     * @return The number of times the message was found
     */
    public synchronized int timesMessageEncountered(Log.Message argLm) {
        int counter = 0;
        if (argLm != null) {
            for (LogMessage lm : lms) {
                if (lm.isIdSame(argLm)) {
                    counter = counter + 1;
                }
            }
        }
        return counter;
    }

    /**
     * Used to hold a message and arguments used for the message.
     */
    public static class LogMessage {
        private Log.Message lm;
        private Object[] args;

        /**
         * Keeps the caller's argument array itself.
         */
        public LogMessage(Log.Message m, Object... arguments) {
            lm = m;
            args = arguments;
        }

        public Log.Message getMessage() {
            return lm;
        }

        public Object[] getArguments() {
            return args;
        }

        public Object getArgument(int argIndex) {
            // Throws ArrayIndexOutOfBoundsException when argIndex is past the stored arguments.
            return args[argIndex];
        }

        @Override
        public String toString() {
            return lm.getFormattedMessage(args);
        }

        public boolean isIdSame(Log.Message lmArg) {
            boolean result = false;
            if (lm.getIdentifier().equals(lmArg.getIdentifier())) {
                result = true;
            }
            return result;
        }
    }

    @Override
    public String toString() {
        return "AccumulatedLog [lms=" + lms + ", messagesWaitingOn=" + messagesWaitingOn + "]";
    }
}
