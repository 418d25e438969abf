package com.pelvemex.snmp;

import com.google.common.collect.Lists;
import com.pelvemex.alertmgmt.dao.SnmpNotificationsDAO;
import com.pelvemex.alertmgmt.dao.impl.SnmpNotificationsDAOImpl;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.SnmpNotification;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.ipc.generated.SnmpTrapTarget;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.SnmpNotificationReader;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.snmp.config.AuthProtocol;
import com.pelvemex.snmp.config.PrivacyProtocol;
import com.pelvemex.snmp.config.UserAlertToSnmpTrap;
import com.pelvemex.snmp.generated.VmstoreMib;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.LogThrottler;
import com.pelvemex.util.NamedThreadFactory;
import com.pelvemex.util.PelvemexException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.agent.NotificationOriginator;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

public class SnmpTrapService implements RejectedExecutionHandler, Runnable, ManagementService {

    public static final String SERVICE_NAME = "SnmpTrapService";
    private static final long KEEP_ALIVE = 30;
    public static final long ONE_MIN_IN_MS = 60 * 1000;


    // Core pool size is the number of threads to keep in the pool even when they are idle.
    public static final int MIN_THREAD_POOL_SIZE = 2;

    // Max pool size is the maximum number of threads to allow in the pool.
    public static final int MAX_THREAD_POOL_SIZE = 10;

    // TestTrap
    public static final String TEST_TRAP_NAME = "TestTrap";
    public static final String TEST_TRAP_MSG_ID = "SNMP-TEST-TRAP-0001";
    public static final int TEST_TRAP_SEVERITY = 3;

    public static final String WRONG_USER_NAME = "Wrong user name.";
    public static final String WRONG_DIGEST = "Wrong digest. Verify that Authentication protocol and password specified are correct.";
    public static final String DECRYPTION_ERROR = "Decryption error. Verify that the Privacy protocol and password specified are correct.";
    public static final String UNSUPPORT_SEC_LEVEL = "Unsupport security level. Verify that the Auth and Priv protocol specified are correct.";
    public static final String UNKNOWN_SEC_MODEL = "Uknown security model. The specified security model is not known to or supported by the SNMP agent.";
    public static final String UNKNOWN_ENGINE_ID = "Uknown engine ID. Verify that the remote SNMP agent has a unique and static engine ID value.";

    private static final Logger logger = Logger.getLogger("snmpservice");
    private static SnmpTrapService theInstance;
    static String hostname = null;

    private int rateLimit;
    private int maxTrapQueueSize;

    // Trap worker thread executor
    private ThreadPoolExecutor executor;
    TrapStatistic stats;

    // Used to control the lifecycle of the trap sending thread.
    protected AtomicBoolean running;
    // Trap sending thread - "The dispatcher"
    protected Thread dispathcer;
    // The throttling time window
    protected long rateLimitInterval = ONE_MIN_IN_MS;
    // timer used for flushing stats
    protected Timer statTimer;
    // Trap queue - retrieve notification from here and send out as snmp traps
    protected BlockingDeque<SnmpNotification> trapQ;
    // Used to count the number of traps sent within the throttling window timeframe.
    protected AtomicInteger trapSentCount;
    // Trap throttling time window's start timestamp
    protected long startTime = 0;
    // Send trap runner
    protected NotificationOriginator snmpTrapSender = null;
    // For handling VMStore specific Mib definition
    protected VmstoreSnmpMib vmStoreMib = null;
    // Synchronization primitives
    protected Semaphore sem;
    protected ReentrantReadWriteLock testTrapLock = new ReentrantReadWriteLock();


    protected SnmpTrapService() {
        rateLimit = Constants.getAsInt("snmp.sendtrap.rate.limit");
        maxTrapQueueSize = Constants.getAsInt("snmp.sendtrap.max.queuesize");
        // LinkedBlockingDeque rejects a capacity below 1, so snmp.sendtrap.max.queuesize must be
        // positive. Once this many notifications wait, publish drops new ones rather than
        // blocking.
        trapQ = new LinkedBlockingDeque<SnmpNotification>(maxTrapQueueSize);
        trapSentCount = new AtomicInteger(0);
        // The SynchronousQueue holds no tasks, so each execute either hands the task to an idle
        // worker, starts a new thread up to rateLimit, or calls rejectedExecution on this service.
        // rateLimit is both the maximum pool size and the semaphore size. ThreadPoolExecutor
        // rejects a maximum below the core size, so snmp.sendtrap.rate.limit must be at least
        // MIN_THREAD_POOL_SIZE (2).
        executor = new ThreadPoolExecutor(MIN_THREAD_POOL_SIZE, rateLimit, KEEP_ALIVE, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedThreadFactory("sendtrap-w"), this);

        // Core threads never time out and are started now, so two workers are waiting before the
        // first trap. Threads above the core retire after KEEP_ALIVE (30) seconds idle.
        executor.allowCoreThreadTimeOut(false);
        executor.prestartAllCoreThreads();
        // Create dispatcher thread
        dispathcer = NamedThreadFactory.create(this, "trap-q");
        running = new AtomicBoolean(false);
        // Able to call at most 'rateLimit' number of times, block until a permit is available
        sem = new Semaphore(rateLimit);
        stats = new TrapStatistic();
    }

    /**
     * Get the singleton instance of SnmpTrapService.
     *
     * @return the singleton instance
     */
    public synchronized static SnmpTrapService getInstance() {
        // This lazily creates the one shared instance. It is synchronized so concurrent first
        // calls cannot build two executors and dispatchers.
        if (theInstance == null) {
            theInstance = new SnmpTrapService();
        }

        return theInstance;
    }

    private SnmpNotificationsDAO getSnmpNotificationsDAO() {
        return SnmpNotificationsDAOImpl.getInstance(SnmpApplicationConfig.class);
    }


    public static String getHostname() {
        // The hostname is cached after the first success. On failure "" is returned and nothing is
        // cached, so the next call asks the platform again.
        if (StringUtils.isEmpty(hostname)) {
            try {
                hostname = Platform.get().getHostname();
            } catch (ExecFailedException e) {
                logger.error("Failed to get hostname: ", e);
                return "";
            }
        }
        return hostname;
    }


    /**
     * Call publish to queue trap for delivery.
     *
     * @param notification notification recorded to the notification table
     * @throws DAOException
     */
    public void publish(SnmpNotification notification) throws DAOException {
        if (notification == null) {
            throw new IllegalArgumentException("SnmpNotification object is null.");
        }
        // Wrapping the notification in a one-element list lets both publish paths share the drop
        // handling and the batch state update.
        List<SnmpNotification> notifications = new ArrayList<SnmpNotification>();
        notifications.add(notification);
        publish(notifications);
    }

    /**
     * Persist the state of the given notifications.
     *
     * @param notifications
     * @throws DAOException
     */
    void updateNotificationState(List<SnmpNotification> notifications) throws DAOException {
        getSnmpNotificationsDAO().updateState(notifications);
    }

    protected boolean isTrapTargetConfigured() {
        return (SnmpAgent.getInstance().getSnmpTrapTargetListSize() > 0);
    }

    /**
     * Queue the notifications for delivery; dropped ones get their state updated.
     *
     * @param notifications
     * @throws DAOException
     */
    public void publish(List<SnmpNotification> notifications) throws DAOException {
        // Dropped notifications are persisted in one batch after the loop. Queued ones are not
        // written here; SendTrapTask persists them after sending. A DAOException therefore arrives
        // after every notification in the list was already queued or marked dropped.
        List<SnmpNotification> droppedNotifications = new ArrayList<SnmpNotification>();
        for (SnmpNotification notification : notifications) {
            // This is checked per notification, so targets removed during the loop affect only the
            // notifications still to come.
            if (!isTrapTargetConfigured()) {
                // No trap  target is available
                notification.setState(SnmpNotification.State.TRAP_DROPPED_NO_TARGET);

                LogThrottler.logWeekly(Log.Message.SNMP_SENDTRAPS_NO_TARGET, notification.getMessageId());
                droppedNotifications.add(notification);
                continue;
            }

            // If the max trap queue size is reached, drop the trap
            if (trapQ.offer(notification)) {
                logger.debug("enqueued notification:" + notification.toString());
                // Update the max queue size if needed
                stats.updateMaxQueue(getTrapQueueSize());
            } else {
                notification.setState(SnmpNotification.State.TRAP_DROPPED_QUEUE_FULL);

                LogThrottler.log(Log.Message.SNMP_SENDTRAPS_QUEUE_FULL, notification.getMessageId());
                droppedNotifications.add(notification);
                stats.increment(STATISTIC_ATTRIBUTE_ID.DROPPED);
            }
        }
        // Update the state of the droppedNotifications
        if (!droppedNotifications.isEmpty()) {
            updateNotificationState(droppedNotifications);
        }
    }

    /**
     * If SNMP server responds in timely manner with a failure response, use this method to decode
     * the response and log the associated failure cause.
     *
     * @param report
     * @return the failure cause
     */
    protected String processReportResponse(PDU report) {
        // Only the first variable binding is checked. An empty report or an unrecognised OID is
        // logged and reported as "Unknown failure".
        if (report.size() > 0) {
            VariableBinding varBinding = report.get(0);
            if (varBinding.getOid().equals(SnmpConstants.usmStatsWrongDigests)) {
                return WRONG_DIGEST;
            }

            if (varBinding.getOid().equals(SnmpConstants.usmStatsDecryptionErrors)) {
                return DECRYPTION_ERROR;
            }

            if (varBinding.getOid().equals(SnmpConstants.usmStatsUnknownUserNames)) {
                return WRONG_USER_NAME;
            }

            if (varBinding.getOid().equals(SnmpConstants.usmStatsUnsupportedSecLevels)) {
                return UNSUPPORT_SEC_LEVEL;
            }

            if (varBinding.getOid().equals(SnmpConstants.snmpUnknownSecurityModels)) {
                return UNKNOWN_SEC_MODEL;
            }

            if (varBinding.getOid().equals(SnmpConstants.usmStatsUnknownEngineIDs)) {
                return UNKNOWN_ENGINE_ID;
            }
        }

        logger.error("Unknown trap error response: " + report.toString());
        return "Unknown failure";
    }


    /**
     * @return the unsent trap notification queue size
     */
    public int getTrapQueueSize() {
        return trapQ.size();
    }


    @Override
    public void onServerStart() throws Exception {
        Log.log(Log.Message.SERVICE_STARTING, SERVICE_NAME);
        running.set(true);
        // dispathcer is created once in the constructor, and Java refuses to start a Thread twice.
        // So onServerStart can run only once per instance, even after onServerStop.
        dispathcer.start();

        // Get the current time of the day, in a 24 hour format
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Get remaining hours before the hour 24
        int remainingHours = 24 - (currentHour % 24);
        logger.debug("Remaining hours before writing stats is " + remainingHours);
        // The delay counts whole hours to midnight and ignores minutes. Started at 15:40,
        // currentHour is 15, remainingHours is 9 and the delay is 32,400,000 ms. The first write
        // then lands at 00:40, and later writes follow every 86,400,000 ms. At hour 0 the delay is
        // a full 24 hours.
        long delay = remainingHours * 60 * 60 * 1000L;
        // Reset stats before the execution
        stats.reset();
        statTimer = new Timer();
        statTimer.scheduleAtFixedRate(new WriteTrapstatsTask(), delay, 24 * 60 * 60 * 1000L);
        Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME);
    }

    @Override
    public void onServerStop() throws Exception {
        Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);
        running.set(false);
        // The interrupt wakes the dispatcher from take, acquire or sleep. shutdown lets sends
        // already running finish. Clearing trapQ discards waiting notifications without updating
        // their stored state.
        dispathcer.interrupt();
        executor.shutdown();
        trapQ.clear();
        if (statTimer != null) {
            statTimer.cancel();
        }
        statTimer = null;
        Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
    }

    protected void executeSendTrap(SnmpNotification notification) {
        SendTrapTask task = new SendTrapTask(notification);
        executor.execute(task);
    }

    @Override
    public void run() {
        while (running.get()) {
            try {
                // Get the current timestamp
                long currentTs = Calendar.getInstance().getTimeInMillis();
                if (trapSentCount.get() < rateLimit) {
                    SnmpNotification notification = trapQ.take();
                    logger.debug("Acquiring worker thread for user alert: " + notification.getMessageId());
                    // Lock down worker thread
                    sem.acquire();
                    logger.debug("Got worker thread.  Available semaphore permits: " + sem.availablePermits());
                    // Window example with rateLimit 10 and rateLimitInterval 60000 ms: the first
                    // trap finds startTime 0, opens a window at currentTs and sets the count to 1.
                    // Nine more traps in that minute bring the count to 10. currentTs is read
                    // before take() blocks, so a trap that waited on the queue is timed from when
                    // the loop began waiting.
                    if ((currentTs - startTime) >= rateLimitInterval) {
                        logger.debug("Set throttling start timestamp at " + currentTs);
                        // Either first time or expired the previous throttling window,
                        // set the new start time stamp and reset the counter.
                        startTime = currentTs;
                        trapSentCount.set(1);
                    } else {
                        // Still in the current throttling window
                        trapSentCount.getAndIncrement();
                    }
                    executeSendTrap(notification);
                } else {
                    // Example: if the tenth trap's window opened 20000 ms ago, the dispatcher
                    // sleeps 40000 ms. Resetting the count to 0 lets the next take run. That trap
                    // then opens a fresh window, because at least rateLimitInterval has passed
                    // since startTime.
                    long sleepTime = rateLimitInterval - (currentTs - startTime);
                    if (sleepTime > 0) {
                        logger.debug(String.format("Max throttling limit is reached. Will sleep for %d ms before traps can be sent again.", sleepTime));
                        Thread.sleep(sleepTime);
                    }
                    // Set the limit back to 0, ready for the next throttling window
                    trapSentCount.set(0);
                }
            } catch (Throwable e) {
                // onServerStop interrupts the dispatcher, which ends a blocked take, acquire or
                // sleep here with running already false, so the loop stops. Any other failure
                // while running is logged and the loop continues.
                Log.log(Log.Message.SERVICE_UNEXPECTED_EXCEPTION, SERVICE_NAME, e.toString(), Log.backtrace(e));
                if (running.get()) continue;
            }
        }

        logger.info("existing...");
    }


    /**
     * This method will be invoked by the ThreadPoolExecutor as a RejectedExecutionHandler callback
     * when the maximum pool size is reached and the worker queue is full.
     * <p/>
     * The rejected trap is re-added to the trapQ.
     *
     * @param r                 the runnable task requested to be executed
     * @param threadPoolExecutor the executor attempting to execute this task
     */
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor threadPoolExecutor) {
        // The cast holds because executeSendTrap is the only place that submits to this executor.
        // The task never ran, so its own finally block will not return the permit; the finally
        // below does. Requeueing goes through publish, so the notification can still be dropped
        // for a full queue or a missing target. It has already counted toward the current
        // throttling window.
        SendTrapTask task = (SendTrapTask) r;
        SnmpNotification notification = task.getNotification();
        logger.error("SendTrapTask execution was rejected. Requeuing trap: " + notification.getTrap());
        logger.debug("active worker thread count: " + threadPoolExecutor.getActiveCount());
        try {
            // Re-queue to send as trap later
            publish(task.getNotification());
        } catch (DAOException e) {
            Log.log(Log.Message.SNMP_UPDATE_NOTIFICATION_STATE_FAILED, notification.getMessageId(), String.valueOf(notification
                    .getState()), Log.backtrace(e));
        } finally {
            // Release the permit taken for this task
            sendTrapFinished();
        }
    }

    public void sendTrapFinished() {
        sem.release();
        logger.debug("sendTrapFinished(): Semaphore permits: " + sem.availablePermits());
    }

    /**
     * Constants as IDs for updating the statistic attributes of the internal trap statistics.
     */
    enum STATISTIC_ATTRIBUTE_ID {
        SUCCESS, TIMEOUT, ERROR, DROPPED
    }

    /**
     * This trap statistic class collects and write to log the cumulative statistics on the number of traps being sent out
     * and the different types of errors occured while sending the traps out. The statistics are gathered during the 24-hour
     * interval and update cumulatively after every tran is sent.
     */
    class TrapStatistic {
        protected Date startCollectionTime;
        protected long cumulativeCount;       // total count of traps sent
        protected long cumulativeSuccessCount;           // total count of traps sent successfully
        protected long cumulativeTimeoutCount;   // total count of traps sent and timed-out
        protected long cumulativeErrorCount;     // total count of traps sent but failed
        protected long cumulativeDroppedCount;  //total count of traps dropped during queueing
        /**
         * This is the high-water mark of trapQ since the last reset, sampled after each successful
         * enqueue.
         */
        protected long maxQueueSize;

        /**
         * Reset the instance variables
         */
        synchronized void reset() {
            this.startCollectionTime = new Date();
            this.cumulativeCount = 0;
            this.cumulativeSuccessCount = 0;
            this.cumulativeTimeoutCount = 0;
            this.cumulativeErrorCount = 0;
            this.cumulativeDroppedCount = 0;
            this.maxQueueSize = 0;
        }

        /**
         * Update the parameter in a synchronized way
         *
         * @param trapQueueSize
         */
        public synchronized void updateMaxQueue(int trapQueueSize) {
            if (trapQueueSize > maxQueueSize) {
                maxQueueSize = trapQueueSize;
            }
        }

        /**
         * Increment the statistic attributes in a synchronized manner
         */
        synchronized void increment(STATISTIC_ATTRIBUTE_ID id) {
            switch (id) {
                case SUCCESS:
                    cumulativeSuccessCount++;
                    break;
                case TIMEOUT:
                    cumulativeTimeoutCount++;
                    break;
                case ERROR:
                    cumulativeErrorCount++;
                    break;
                case DROPPED:
                    cumulativeDroppedCount++;
                    break;
                default:
                    return;

            }
            // This is reached for every id including DROPPED. cumulativeCount is therefore the sum
            // of the four other counters, not only traps sent.
            cumulativeCount++;
        }

        /**
         * Write the stats in a synchronized way.
         */
        synchronized void writeStats() {
            Log.log(Log.Message.SNMP_TRAP_STATS, startCollectionTime, cumulativeCount, cumulativeSuccessCount, cumulativeTimeoutCount, cumulativeErrorCount, cumulativeDroppedCount, maxQueueSize);
        }
    }

    /**
     * A timer scheduled task class to control the writing of the statistic within the specified time interval
     */
    class WriteTrapstatsTask extends TimerTask {
        @Override
        public void run() {
            // Writing before resetting makes each log line cover the period since the previous
            // write or since onServerStart.
            stats.writeStats();
            stats.reset();
        }
    }

    /**
     * SendTrapTask is a runnable task that can be submitted to the SnmpTrapService trap q for the worker
     * threads to process.
     */
    class SendTrapTask implements Runnable {
        final OctetString context = new OctetString();

        private SnmpNotification notification;

        public SendTrapTask(SnmpNotification notification) {
            this.notification = notification;
        }

        public SnmpNotification getNotification() {
            return notification;
        }

        /**
         * Derived class extending the trap service and using SnmpNotification, can override this method and setTrap to result in the proper trap OID.
         *
         * @return the trap OID of the notification
         */
        protected OID getTrapOid() {
            return vmStoreMib.getTrapOid(notification.getTrap());
        }


        void updateNotificationState(SnmpNotification notification) throws PersistenceException {
            getSnmpNotificationsDAO().updateState(Lists.newArrayList(notification));
        }

        /**
         * Sends the notification as a trap and records the outcome in the stats and the notification state.
         */
        @Override
        public void run() {
            try {
                // With no sender set, the task returns before taking the lock or touching the
                // notification, so its stored state is left as it was. The finally block still
                // returns the permit.
                if (snmpTrapSender == null) return;

                // NOTES - client lock must be held not only around the sendTrap runner,
                // but also the target creation
                // else the snmp agent can remove the target array just as the trap sender is using it.
                testTrapLock.readLock().lock();

                final OctetString context = new OctetString();
                VariableBinding varBinds[] = new VariableBinding[4];
                varBinds[0] = new VariableBinding(VmstoreMib.oidTrapVarVmstoreHostname, new OctetString(SnmpTrapService.getHostname()));
                varBinds[1] = new VariableBinding(VmstoreMib.oidTrapVarTrapSeverity, new Integer32(notification.getSeverity()));
                varBinds[2] = new VariableBinding(VmstoreMib.oidTrapVarTrapMessageId, new OctetString(notification.getMessageId()));
                varBinds[3] = new VariableBinding(VmstoreMib.oidTrapVarTrapMessage, new OctetString(notification.getMessage()));

                ResponseEvent[] responses = (ResponseEvent[]) snmpTrapSender.notify(context, getTrapOid(), varBinds);

                if (responses == null || responses.length == 0) {
                    // SNMP server did not respond
                    notification.setState(SnmpNotification.State.TRAP_SENT_TIMEOUT);
                    stats.increment(STATISTIC_ATTRIBUTE_ID.TIMEOUT);
                    logger.debug("NO RESPONSES");
                } else {
                    // Each response event updates the stats on its own, so one notification can
                    // add several counts.
                    for (ResponseEvent re : responses) {
                        if (re.getPeerAddress() == null) {
                            stats.increment(STATISTIC_ATTRIBUTE_ID.TIMEOUT);
                            LogThrottler.log(Log.Message.SNMP_SEND_TRAP_TIMEOUT,notification.getMessageId());
                        } else {
                            final String address = re.getPeerAddress().toString();

                            PDU response = re.getResponse();
                            if (response != null) {
                                logger.debug("Response: " + response);
                                // SNMP server responded with some response packet type
                                String reportError = response.getErrorStatusText();
                                // A response whose error status text is empty or "Success" counts
                                // as a failure only when it is a REPORT PDU. The reason is then
                                // decoded by processReportResponse.
                                if (StringUtils.isEmpty(reportError) || reportError.equals("Success")) {
                                    if (response.getType() == PDU.REPORT) {
                                        // ERROR Processing SNMP Report response packet
                                        stats.increment(STATISTIC_ATTRIBUTE_ID.ERROR);
                                        String errorMsg = processReportResponse(response);
                                        LogThrottler.log(Log.Message.SNMP_SEND_TRAP_FAILED, notification.getMessageId(), address, errorMsg);
                                    } else {
                                        // SNMP server responded. Everything is fine.
                                        stats.increment(STATISTIC_ATTRIBUTE_ID.SUCCESS);
                                    }
                                } else {
                                    // Authentication error, Decryption error
                                    stats.increment(STATISTIC_ATTRIBUTE_ID.ERROR);
                                    LogThrottler.log(Log.Message.SNMP_SEND_TRAP_FAILED, notification.getMessageId(), address, reportError);
                                }
                            } else {
                                // A missing response with no error leaves the stats untouched for
                                // this target.
                                if (re.getError() != null) {
                                    LogThrottler.log(Log.Message.SNMP_SEND_TRAP_FAILED, notification.getMessageId(), address, re.getError().toString());
                                    stats.increment(STATISTIC_ATTRIBUTE_ID.ERROR);
                                }
                            }
                        }
                    }
                    // Updated the notification state
                    notification.setState(SnmpNotification.State.TRAP_SENT);
                }
                // Update notification state in the DB
                updateNotificationState(notification);
            } catch (Throwable tx) {
                // Any failure here, including in the DB update, is only logged. A state set above
                // on the notification is then not persisted.
                logger.error("unhandled trap exception: %s" + Log.backtrace(tx));
            } finally {
                // The read lock is not taken when there is no trap sender
                if (testTrapLock.getReadHoldCount() > 0) {
                    testTrapLock.readLock().unlock();
                }
                // Release this worker thread.
                SnmpTrapService.getInstance().sendTrapFinished();
            }
        }
    }

    public void setTrapSender(NotificationOriginator snmpTrapSender) {
        this.snmpTrapSender = snmpTrapSender;
    }

    public VmstoreSnmpMib getVmStoreMib() {
        return vmStoreMib;
    }

    public void setVmStoreMib(VmstoreSnmpMib vmStoreMib) {
        this.vmStoreMib = vmStoreMib;
    }

    public Map<String, UserAlertToSnmpTrap> getUserAlertTrapMap() {
        return SnmpNotificationReader.getInstance(SnmpApplicationConfig.class).getUserAlertTrapMap();
    }

    protected SnmpAgent getSnmpAgent() {
        return SnmpAgent.getInstance();
    }

    /**
     * Send a sample trap to a specific SNMP server.
     *
     * @param targetInfo a snmp server to send a sample trap to
     * @throws PelvemexException
     */
    public void sendTestTrap(SnmpTrapTarget targetInfo) throws PelvemexException {
        logger.debug("Sending SNMP test trap...");
        // This check runs before touching the agent, so a MIB without TestTrap leaves the
        // configured users and targets unchanged.
        final OID trapOid = vmStoreMib.getTrapOid(TEST_TRAP_NAME);
        if (trapOid == null) {
            String msg = "Test trap is not defined in the MIB.";
            logger.warn(msg);
            throw new PelvemexException(msg);
        }

        final SnmpAgent snmpAgent = getSnmpAgent();
        final Map<String, SnmpV3User> userMap = new HashMap<String, SnmpV3User>();

        SnmpV3User user = new SnmpV3User();
        user.setUsername(targetInfo.userProfile.username);
        // Enum valueOf throws IllegalArgumentException for a protocol name that matches no
        // constant, before any agent change.
        user.setAuthProtocol(AuthProtocol.valueOf(targetInfo.userProfile.authProtocol));
        user.setAuthPassword(targetInfo.userProfile.authPassword);
        user.setPrivProtocol(PrivacyProtocol.valueOf(targetInfo.userProfile.privProtocol));
        user.setPrivPassword(targetInfo.userProfile.privPassword);
        userMap.put(user.getUsername(), user);

        final Collection<TrapTarget> targets = new ArrayList<TrapTarget>();
        // 162 is the standard SNMP trap port.
        TrapTarget target = new TrapTarget(targetInfo.host, 162, 1, 500, targetInfo.userProfile.username);
        // The timestamp keeps the id distinct across repeated test sends.
        target.setId(TEST_TRAP_NAME + "--" + System.currentTimeMillis());
        if (target.getTargetAddress() == null) {
            throw new PelvemexException("SNMP target is not reachable.");
        }

        targets.add(target);

        final OctetString context = new OctetString();
        VariableBinding varBinds[] = new VariableBinding[4];
        varBinds[0] = new VariableBinding(VmstoreMib.oidTrapVarVmstoreHostname, new OctetString(SnmpTrapService.getHostname()));
        varBinds[1] = new VariableBinding(VmstoreMib.oidTrapVarTrapSeverity, new Integer32(TEST_TRAP_SEVERITY));
        varBinds[2] = new VariableBinding(VmstoreMib.oidTrapVarTrapMessageId, new OctetString(TEST_TRAP_MSG_ID));
        varBinds[3] = new VariableBinding(VmstoreMib.oidTrapVarTrapMessage, new OctetString("This is a test trap."));

        try {
            // The write lock excludes every SendTrapTask, which holds the read lock, while the
            // agent's users and targets are replaced and the test trap goes out.
            testTrapLock.writeLock().lock();
            snmpAgent.removeAllSnmpUsers();
            snmpAgent.addUsers(userMap.values());
            snmpAgent.removeAllTrapTargets();
            snmpAgent.addTrapTargets(targets, userMap);
            ResponseEvent[] responses = (ResponseEvent[]) snmpTrapSender.notify(context, trapOid, varBinds);
            String err = null;

            if (responses == null || responses.length == 0) {
                Log.log(Log.Message.SNMP_SEND_TEST_TRAP_TIMEOUT, TEST_TRAP_MSG_ID);
                throw new PelvemexException("Timeout sending test SNMP trap to host " + target.getHost());
            } else {
                if (responses.length == 0) {
                    logger.debug("There are no responses.");
                }
                for (ResponseEvent re : responses) {
                    if (re.getPeerAddress() == null) {
                        Log.log(Log.Message.SNMP_SEND_TEST_TRAP_TIMEOUT, TEST_TRAP_MSG_ID);
                        err = "Timeout sending test SNMP trap to host " + target.getHost();
                    } else {
                        final String address = re.getPeerAddress().toString();

                        PDU response = re.getResponse();
                        if (response != null) {
                            logger.debug("Response: " + response);
                            // SNMP server responded with some response packet type
                            String reportError = re.getResponse().getErrorStatusText();
                            if (StringUtils.isEmpty(reportError) || reportError.equals("Success")) {
                                if (response.getType() == PDU.REPORT) {
                                    // ERROR Processing SNMP Report response packet
                                    String errorMsg = processReportResponse(response);
                                    Log.log(Log.Message.SNMP_SEND_SNMP_TEST_TRAP_FAILED, TEST_TRAP_MSG_ID, address, errorMsg);
                                    err = String.format("Failed to send test SNMP trap to host %s. Reason: %s", target.getHost(), errorMsg);
                                }
                            } else {
                                // Authentication error, Decryption error
                                Log.log(Log.Message.SNMP_SEND_SNMP_TEST_TRAP_FAILED, TEST_TRAP_MSG_ID, address, reportError);
                                err = String.format("Failed to send test SNMP trap to host %s. Reason: %s", target.getHost(), reportError);
                            }
                        } else {
                            if (re.getError() != null) {
                                Log.log(Log.Message.SNMP_SEND_SNMP_TEST_TRAP_FAILED, TEST_TRAP_MSG_ID, address, re.getError().toString());
                                err = String.format("Failed to send test SNMP trap to host %s. Reason: %s", target.getHost(), re.getError().toString());
                            }
                        }
                    }
                    // This is checked after each response, so the first failing target raises the
                    // exception. If no response reports a failure, the method returns normally.
                    if (err != null) {
                        throw new PelvemexException(err);
                    }
                }
            }
        } finally {
            testTrapLock.writeLock().unlock();
        }

        logger.debug("Finished sending test SNMP trap.");
    }
}
