/*
 * Schedules workflows onto a bounded thread pool while keeping apart workflows that cannot run in
 * parallel. execute() puts a workflow either into the queued list with a due time or, for a due
 * time of -1, into a consolidation queue. A consolidation thread merges workflows that share a
 * key, and a scheduler thread promotes queued workflows that no running workflow blocks into the
 * due-ordered task list. Due workflows pass to a mover thread, which takes a semaphore permit per
 * pool thread before handing each one to the pool, whose afterExecute hook returns the permit and
 * drops the workflow from the running map. The task list, queued list and running map are shared
 * across these threads and are touched only under taskListLock; start() creates them, so it must
 * run before execute() or the scheduling methods.
 */
package com.pelvemex.job;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tasks in the tasklist whose 'due' time has passed are handed over
 * for execution.
 *
 * New tasks are placed in queuedtasks until their canRun determination suggests
 * they may be executed with all running tasks. They are then moved to the
 * tasklist and executed in 'due' order. If the 'due' is -1 the workflow is
 * added to the consolidation queue instead.
 */
public class WorkflowExecutor implements Runnable{
    /**
     * Seconds that pool threads above the core count may stay idle before they end; core threads
     * stay because allowCoreThreadTimeOut is false.
     */
    private static final long KEEP_ALIVE = 60;
    /**
     * Pause between consolidation passes, so workflows submitted with due -1 within one window can
     * be merged together; defaults to 3000 ms.
     */
    private static long CONSOLIDATE_DELAY_MS = Constants.getAsLong("pelvemex.workflow.consolidation.delay.ms", 3000);

    /**
     * Pause of the scheduler loop in run(), so a workflow may wait up to this long past its due
     * time before it is handed on.
     */
    private static final int SLEEP_INTERVAL_MS = 5000;
    private static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("workflow");

    /**
     * Workflows submitted with due -1 awaiting the next consolidation pass; capacity is the
     * per-model VM limit, and add() throws IllegalStateException once it is full.
     */
    private ArrayBlockingQueue<Workflow> consolidateTasksQueue;
    /**
     * Workflows cleared to run, sorted by due time in run(); their workflows are already entered
     * in runningTasks.
     */
    private List<WorkflowTask> taskList;
    /**
     * Workflows waiting until canRun finds no running workflow that blocks them.
     */
    private List<WorkflowTask> queuedTasks;
    /**
     * Workflows by id that count as running for conflict checks, from the moment they leave
     * queuedTasks or consolidation until workflowFinished removes them.
     */
    private Map<String, Workflow> runningTasks;
    private PoolExecutor executor;
    private TaskMover mover;

    private ConsolidateTask consolidateTaskWorker;
    private Thread moverThread;
    private Thread execThread;
    private Thread conslidateTaskThread;

    /**
     * Loop flag for the scheduler, mover and consolidation threads; stop() clears it, and the
     * interrupts then wake any thread still sleeping or blocked.
     */
    private AtomicBoolean run;
    private final Object taskListLock = new Object();

    public void start() {
        // The collections are recreated on each start, so anything held from before is discarded.
        this.taskList = new LinkedList<WorkflowTask>();
        this.queuedTasks = new ArrayList<WorkflowTask>();
        this.runningTasks = new HashMap<String, Workflow>();

        int min = Constants.getAsInt("pelvemex.workflow.threadpool.min");
        int max = Constants.getAsInt("pelvemex.workflow.threadpool.max");

        this.run = new AtomicBoolean(true);
        // The mover gets one permit per maximum pool thread, so it never hands the pool more
        // workflows than the pool can run at once.
        this.mover = new TaskMover(max);
        this.moverThread = new Thread(this.mover, "workflow-exec-mover");
        this.moverThread.start();

        consolidateTasksQueue = new ArrayBlockingQueue<Workflow>(Constants.getPerModelAsInt("pelvemex.max.vms.supported"));
        consolidateTaskWorker = new ConsolidateTask();
        conslidateTaskThread = new Thread(consolidateTaskWorker, "consolidate-task-worker");
        conslidateTaskThread.start();

        logger.debug("starting wf pool with min thread min:" + min +
                " max thread count:" + max);
        // The mover also acts as the rejection handler, so a workflow the pool refuses goes back
        // to the end of the mover's queue.
        this.executor = new PoolExecutor(min, max, KEEP_ALIVE, TimeUnit.SECONDS, this, this.mover);
        executor.allowCoreThreadTimeOut(false);
        executor.prestartAllCoreThreads();
        this.execThread = new Thread(this, "workflow-exec");
        this.execThread.start();
    }

    /**
     * run is cleared before the interrupts, so each woken thread finds its loop condition false
     * and exits; shutdown() still lets workflows already in the pool finish.
     */
    public void stop() {
        if (this.run != null) {
            this.run.set(false);
        }

        if (this.moverThread != null) {
            this.moverThread.interrupt();
            this.moverThread = null;
        }

        if (this.execThread != null) {
            this.execThread.interrupt();
            this.execThread = null;
        }

        if (this.conslidateTaskThread != null) {
            this.conslidateTaskThread.interrupt();
            this.conslidateTaskThread = null;
        }

        if (this.executor != null) {
            this.executor.shutdown();
            this.executor = null;
        }
    }

    /**
     * Scheduler loop: every SLEEP_INTERVAL_MS it promotes unblocked queued workflows, then hands
     * every task whose due time has passed to the mover in due order.
     */
    @Override
    public void run() {
        logger.debug("wf executor running");

        while(run.get()) {
            try {
                Thread.sleep(SLEEP_INTERVAL_MS);

                moveQueuedTasksToReadyExecute();

                long now = System.currentTimeMillis();
                synchronized (this.taskListLock)
                {
                    // Sorting puts due -1 consolidation tasks first and the rest in ascending due
                    // order, so the due tasks form a prefix; e.g. dues 100, 200, 900 at now 500
                    // give index 1, and the first two are moved.
                    Collections.sort(this.taskList);
                    int index = -1;
                    for (int i = 0; i < taskList.size(); i++) {
                        if (this.taskList.get(i).due <= now) {
                            index = i;
                        } else {
                            break;
                        }
                    }

                    if (index >= 0) {
                        logger.debug("moving the first " +
                                (index + 1) + " wf for execution");
                        for (int i = 0; i <= index; i++) {
                            // Removing at index 0 each time takes the prefix in order, since the
                            // list shifts after each removal.
                            this.mover.put(this.taskList.remove(0).workflow);
                        }
                    }
                }
            } catch (InterruptedException itex) {
                // An interrupt, as sent by stop(), ends the sleep early; the loop then rechecks
                // run.
                logger.debug("caught interrupt exception, omit stacktrace");
            } catch (Throwable t) {
                // Any other failure is logged and the loop carries on, so one failed pass does not
                // stop scheduling.
                logger.error("exception in run:" + Log.backtrace(t));
            }
        }

        logger.debug("wf executor exiting");
    }

    //
    // Moves queued tasks which can now run alongside the running tasks to the tasklist.
    //
    private void moveQueuedTasksToReadyExecute() {

        synchronized (this.taskListLock) {
            // Iterates over a copy because promoted tasks are removed from queuedTasks inside the
            // loop.
            WorkflowTask[] tasks = this.queuedTasks.toArray(new WorkflowTask[this.queuedTasks.size()]);
            for(WorkflowTask task : tasks) {
                // all is false, so only running workflows are checked; each promoted workflow
                // enters runningTasks at once, so a later queued workflow in the same pass that
                // conflicts with it stays queued.
                if (canRun(task.workflow, false, new ArrayList<String>())) {
                    logger.trace("wf " + task.workflow.getId() + " is ready to run");
                    this.queuedTasks.remove(task);
                    this.runningTasks.put(task.workflow.getId(), task.workflow);
                    this.taskList.add(task);
                } else {
                    logger.debug("wf " + task.workflow.getId() + " is delayed.");
                }
            }
        }
    }

    /**
     * Runs a workflow at once on the caller's thread, bypassing the pool and semaphore; with all
     * set to true, any conflicting running or queued workflow refuses it, and the caller then gets
     * an error result instead of the workflow's own.
     */
    public WorkflowResult manualRunWorkflow(Workflow wf) {
        assert (wf != null) : "wf is null";

        if (checkCanRunAndAddToRunningTaskList(wf, true)) {
            wf.setJobState(JobState.RUNNING);
            try {
                wf.run();
            } catch (Exception t) {
                logger.debug(t.getMessage());
                wf.handleTaskFailed(TaskOutcome.FINISHED_FAILED, t, null);
                wf.completed();
                wf.setDeleted((byte) 1);
            } finally {
                workflowFinished(wf);
            }

        } else {
            // The rejection message names the target VMs of the refused workflow, not the workflow
            // that blocked it.
            List<String> vmNames = WorkflowHelper.getVmNames(wf.getTargetVmIds());
            String message = String.format("Active operation is in progress for targeted virtual machine %s. Please try again later.",
                    Util.printableString(vmNames, 20));
            RejectedTaskException ex = new RejectedTaskException(
                    Log.Message.WF_REJECTED_ANOTHER_ACTIVE.getIdentifier(),
                    message,
                    message,
                    TaskExceptionWithExternalKey.Type.CONFIG_ERROR, null);

            return WorkflowResult.createError(wf.getId(), ex);
        }

        return wf.getResult();
    }

    /**
     * This method checks if the workflow can be executed and then
     * add the workflow to the running task list. Note that the canRun method and
     * addToRunningList must be in synchronized block otherwise. It will have
     * concurrency issue.
     *
     * @param wf
     * @param all
     * @return whether workflow can be executed and it has been added into the TaskList successfully.
     */
    private boolean checkCanRunAndAddToRunningTaskList(Workflow wf, boolean all) {
        synchronized(this.taskListLock) {
            if (canRun(wf, all, new ArrayList<String>())) {
                this.addToRunningTaskList(wf);
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Returns false at the first running workflow, or with all set the first other queued
     * workflow, whose canParallelize rejects wf, adding only that blocker's id to
     * activeWorkflowNames when the list is not null; the lock is reentrant, so callers already
     * holding taskListLock may call it.
     */
    public boolean canRun(Workflow wf, boolean all, List<String> activeWorkflowNames) {
        synchronized(this.taskListLock) {
            for (Workflow runningTask : this.runningTasks.values()) {
                if (!runningTask.canParallelize(wf)) {
                    logger.debug(wf.getId()+",canRun: false");
                    if (activeWorkflowNames != null) {
                        activeWorkflowNames.add(runningTask.getId());
                    }
                    return false;
                }
            }

            if (all) {
                for (WorkflowTask queuedTask: this.queuedTasks) {
                    if (queuedTask.workflow.getId() != wf.getId() &&
                            !queuedTask.workflow.canParallelize(wf)) {
                        logger.debug(wf.getId()+",canRun: false");
                        if (activeWorkflowNames != null) {
                            activeWorkflowNames.add(queuedTask.workflow.getId());
                        }
                        return false;
                    }
                }
            }

            logger.debug(wf.getId()+",canRun: true");
            return true;
        }
    }

    /**
     * This beast resolves conflicts in the case of a workflow
     * waiting for another to complete
     * @param consolidatedTasks
     * @return
     */
    private List<WorkflowTask> moveUnparallelTasksToQueue(List<WorkflowTask> consolidatedTasks) {
        logger.debug5("moveUnparallelToQueue()");
        // Iterates over a copy because tasks are removed from consolidatedTasks inside the loop.
        WorkflowTask[] consTasks = consolidatedTasks.toArray(new WorkflowTask[consolidatedTasks.size()]);
        // Unlike canRun, it does not stop at the first conflict: every blocker among running,
        // queued and other consolidated workflows is recorded with addWaitToCompleteWorkflow.
        for(WorkflowTask task : consTasks) {
            boolean queue = false;
            logger.debug5("Checking wf ID " + task.workflow.getId());
            for (Workflow runningTask: this.runningTasks.values()) {
                if (!runningTask.canParallelize(task.workflow)) {
                    consolidatedTasks.remove(task);
                    logger.debug1("\tWf '"+ task.workflow.getId() +
                            "' is blocked by running wf '" + runningTask.getId() + "'.");
                    task.workflow.addWaitToCompleteWorkflow(runningTask.getId());
                    queue = true;
                }
            }
            for (WorkflowTask queuedTask: this.queuedTasks) {
                if (!queuedTask.workflow.canParallelize(task.workflow)) {
                    logger.debug1("\tWf '"+ task.workflow.getId() +
                            "' is blocked by queued wf '" + queuedTask.workflow.getId() + "'.");
                    task.workflow.addWaitToCompleteWorkflow(queuedTask.workflow.getId());
                    queue = true;
                }
            }
            for (WorkflowTask consolidatedTask: consolidatedTasks) {
                if (task.workflow.getId() == consolidatedTask.workflow.getId()) {
                    continue;
                }
                if (!consolidatedTask.workflow.canParallelize(task.workflow)) {
                    logger.debug1("\tWf '"+ task.workflow.getId() +
                            "' is blocked by consolidated wf '" + consolidatedTask.workflow.getId() + "'.");
                    task.workflow.addWaitToCompleteWorkflow(consolidatedTask.workflow.getId());
                    queue = true;
                }
            }

            // A blocked task joins queuedTasks, so later tasks in this pass meet it in the queued
            // loop, and the scheduler promotes it once no running workflow blocks it.
            if (queue) {
                queuedTasks.add(task);
                consolidatedTasks.remove(task);
                logger.debug1("\tWf " + task.workflow.getId() + " queued.");
            }
        }
        // Returns the same list, now holding only tasks free to run; it is called with
        // taskListLock already held by the consolidation thread, which covers the reads and
        // changes here.
        return consolidatedTasks;
    }

    private void addToRunningTaskList(List<WorkflowTask> list) {
        logger.debug5("addToRunningTaskList()");

        for (WorkflowTask task : list) {
            addToRunningTaskList(task.workflow);
        }
    }
    public void addToRunningTaskList(Workflow wf) {
        logger.debug5("addToRunningTaskList(workflow " + wf.getId() + ")");
        synchronized(this.taskListLock) {
            this.runningTasks.put(wf.getId(), wf);
        }
    }

    /**
     * Called by the pool's afterExecute, by the mover when handing a workflow on fails, and by
     * manualRunWorkflow; only completed workflows are reported to JobService.
     */
    public void workflowFinished(Workflow wf) {
        logger.debug("Wf '" + wf.getId() + "' finished");
        synchronized(this.taskListLock) {
            this.runningTasks.remove(wf.getId());
        }
        if (wf.isCompleted()) {
            JobService.getInstance().workflowFinished(wf);
        }
    }

    /** Adds Workflow to the Tasks queue
     * If the 'dueTime' is -1, Adds Workflow to the consolidation queue
     * @param wf
     * @param dueTime
     */
    public void execute(final Workflow wf, long dueTime) {
        logger.debug("wf[" + wf.getId() + "] due:" +
                (dueTime > 0 ? new Date(dueTime) : "now"));
        // Any due other than -1, including 0 or past times, goes through queuedTasks and is handed
        // on by a later scheduler pass once nothing running blocks it.
        if (dueTime != -1) {
            WorkflowTask task = new WorkflowTask(wf, dueTime);
            synchronized (this.taskListLock) {
                logger.trace("Add " + wf.getId() + " to queue");
                this.queuedTasks.add(task);
            }
        }
        else {
            logger.trace("add " + wf.getId() + " to consolidation");
            synchronized(this.taskListLock) {
                // add() on the bounded queue throws IllegalStateException when it is full, and
                // that reaches the caller.
                this.consolidateTasksQueue.add(wf);
            }
        }
    }

    /**
     * Pairs a workflow with its due time in epoch milliseconds, or -1 for consolidation output;
     * ordering compares due only.
     */
    private class WorkflowTask implements Comparable<WorkflowTask> {
        Workflow workflow;
        long due;

        public WorkflowTask(Workflow workflow, long due) {
            super();
            this.workflow = workflow;
            this.due = due;
        }

        @Override
        public int compareTo(WorkflowTask o) {
            return this.due > o.due ? 1 : this.due < o.due ? -1 :
                0;
        }
    }

    /**
     * Hands due workflows to the pool one at a time, blocking on a semaphore whose permits track
     * free pool threads: a permit is taken before execute and given back by afterExecute through
     * available(), or by rejectedExecution if the pool refuses.
     */
    private class TaskMover implements Runnable, RejectedExecutionHandler {

        private BlockingDeque<Workflow> wq;
        private Semaphore sem;

        public TaskMover(int threadCount) {
            this.wq = new LinkedBlockingDeque<Workflow>();
            this.sem = new Semaphore(threadCount);
        }

        public void put(Workflow w) {
            try {
                this.wq.putLast(w);
                logger.debug("enqued wf:" + w.getId());
            } catch (InterruptedException e) {
                logger.debug("interuupted exception putting to thread pool");
            }
        }

        @Override
        public void run() {
            logger.debug("wf executor mover running");
            while(WorkflowExecutor.this.run.get()) {
                Workflow w = null;
                try {
                    // Blocks until a due workflow arrives; an interrupt from stop() ends the wait.
                    w = this.wq.takeFirst();
                    logger.debug("dequed wf [" + w.getId() +
                            "], waiting for thread");
                    this.sem.acquire();
                    logger.debug("thread available, sem count:" + this.sem.availablePermits());
                    WorkflowExecutor.this.executor.execute(w);
                } catch (Throwable t) {
                    // Interrupts are expected on stop and are not logged; on any failure a
                    // workflow already taken is dropped from runningTasks so it no longer blocks
                    // others.
                    if (t.getClass() != InterruptedException.class) {
                        logger.debug("wf executor mover exception:" +  Log.backtrace(t));
                    }
                    if (w != null) {
                        WorkflowExecutor.this.workflowFinished(w);
                    }
                }
            }
            logger.debug("wf executor mover exiting");
        }

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor t) {
            Workflow w = (Workflow)r;
            logger.debug("requeuing rejected wf execution:" + w.getId());
            // The permit taken for this workflow is returned before it is queued again at the
            // tail, so other due workflows get their turn first.
            this.sem.release();
            this.put(w);
        }

        public void available() {
            this.sem.release();
            logger.debug("released thread, sem count:" + this.sem.availablePermits());
        }
    }

    /**
     * A SynchronousQueue holds nothing, so execute either gives the workflow to an idle thread or
     * starts a thread up to the maximum, and otherwise calls the rejection handler.
     */
    private class PoolExecutor extends ThreadPoolExecutor{


        private WorkflowExecutor wfExec;
        public PoolExecutor(
            int corePoolSize,
            int maximumPoolSize,
                    long keepAliveTime,
                    TimeUnit unit,
                    WorkflowExecutor wfExec,
                    RejectedExecutionHandler eh) {
            super(corePoolSize, maximumPoolSize, keepAliveTime,
                    unit, new SynchronousQueue<Runnable>(),
                    new NamedThreadFactory("wf"), eh);

            this.wfExec = wfExec;
        }

        /**
         * Runs on the pool thread just before the workflow, marking it RUNNING and publishing a
         * high-priority WF_RUNNING event.
         */
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            ((Workflow) r).setJobState(JobState.RUNNING);

            Event event = new Event(EventType.WF_RUNNING, ((Workflow) r).getId(), EventPriority.HIGH);
            EventService.getInstance().publish(event);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            logger.debug5("pool executor thread completed");
            if (t != null) {
                logger.error("wf execution error:\n" +
                        Log.backtrace(t));
            }
            // Runs even when the workflow threw, so the workflow always leaves runningTasks and
            // its permit returns to the mover.
            this.wfExec.workflowFinished((Workflow) r);
            WorkflowExecutor.this.mover.available();

            if (((Workflow) r).isCompleted()) {
                Event event = new Event(EventType.WF_COMPLETED, ((Workflow) r).getId(), EventPriority.HIGH);
                EventService.getInstance().publish(event);
            }
        }
    }

    /**
     * Ids of workflows that are queued or cleared and waiting for their due time; workflows
     * already handed to the mover or pool are not included, and the set drops duplicates.
     */
    public Collection<String> getQueuedRunningTaskIds() {
        Set<String> ids = new HashSet<String>();
        synchronized (this.taskListLock) {
            for (WorkflowTask task: this.queuedTasks) {
                ids.add(task.workflow.getId());
            }
            for (WorkflowTask task: this.taskList) {
                ids.add(task.workflow.getId());
            }
        }
        return ids;
    }

    public Collection<String> getQueuedTaskIds() {
        Set<String> ids = new HashSet<String>();
        synchronized (this.taskListLock) {
            for (WorkflowTask task: this.queuedTasks) {
                ids.add(task.workflow.getId());
            }
        }
        return ids;
    }

    /**
     * Every CONSOLIDATE_DELAY_MS it drains the consolidation queue under taskListLock and groups
     * workflows by consolidationKey: a null key or a bucket of one passes through unchanged, while
     * a bucket of two or more becomes one merged workflow; e.g. three workflows with key K and one
     * without a key give two tasks.
     */
    private class ConsolidateTask implements Runnable {
        @Override
        public void run()
        {
            while (WorkflowExecutor.this.run.get()) {
                try {
                    Thread.sleep(CONSOLIDATE_DELAY_MS);
                    if (!consolidateTasksQueue.isEmpty()) {
                        logger.debug("size: " +consolidateTasksQueue.size());
                        synchronized (taskListLock) {
                            List<WorkflowTask> list = new ArrayList<WorkflowTask>();
                            Map<String, List<Workflow>> map = new HashMap<String, List<Workflow>>();
                            try {
                                while (!consolidateTasksQueue.isEmpty()) {
                                    Workflow w = consolidateTasksQueue.remove();
                                    String key = w.consolidationKey();

                                    if (key == null) {
                                        logger.debug4(w.getId() + ", move it to normal queue");
                                        list.add(new WorkflowTask(w, -1));
                                    } else {
                                        logger.debug4(w.getId() + " in bucket:" + key);
                                        List<Workflow> wList = map.get(key);
                                        if (wList == null) {
                                            wList = new ArrayList<Workflow>();
                                            map.put(key, wList);
                                        }
                                        wList.add(w);
                                    }
                                }
                            } catch (NoSuchElementException e) {
                                // queue already drained
                            }

                            for (String key : map.keySet()) {
                                List<Workflow> wList = map.get(key);
                                if (wList.size() > 1) {
                                    // The bucket's first workflow builds the merged workflow from
                                    // the rest; every original, the first included, is then marked
                                    // deleted and cancelled, persisted and tracked as completed,
                                    // and the merged one is tracked as new.
                                    Workflow cosolidated = wList.get(0).consolidate(wList.subList(1, wList.size()));
                                    list.add(new WorkflowTask(
                                        cosolidated,
                                        -1));
                                    for(int i = 0; i < wList.size(); i++) {
                                        Workflow w = wList.get(i);
                                        w.setDeletedCancelled();
                                        w.persist(false);
                                        JobService.getInstance().trackCompletedWorkflow(wList.get(i));
                                    }
                                    JobService.getInstance().trackNewWorkflow(cosolidated);
                                } else {
                                    logger.debug4("consolidation bucket with key [" +
                                            key + "] has only one entry, move it to normal queue");
                                    list.add(new WorkflowTask(wList.get(0), -1));
                                }
                            }
                            // Conflicting tasks go to queuedTasks; the rest enter runningTasks and
                            // the task list with due -1, so the next scheduler pass sorts them
                            // first and hands them on at once.
                            list = moveUnparallelTasksToQueue(list);

                            addToRunningTaskList(list);
                            taskList.addAll(list);
                        }
                    }
                } catch (Throwable t) {
                    // Any failure is logged and the loop continues with the next pass, discarding
                    // the work of this one.
                    logger.error(t.toString());
                    // 4 is the debug4 logging level
                    if (4 <= PelvemexDebugLogger.getCurrentDebugLoggingLevel()) {
                        logger.debug4(Log.backtrace(t));
                    }
                }
            }
        }
    }

}
