/*
 * Delivers events to subscribers asynchronously through one shared singleton. publish(Event,
 * boolean) offers an event to a bounded deque; once onServerStart has started the dispatcher
 * thread, run takes each event, tests it against every subscriber's selector and hands one
 * TaskWrapper per match to a pool whose SynchronousQueue keeps no backlog. A semaphore permit is
 * taken before each hand-off and given back in afterExecute, or in rejectedExecution for a refused
 * task, capping deliveries in flight at MAX_POOL_SIZE. onServerStop ends the dispatcher and shuts
 * the pool down.
 */
package com.pelvemex.event;

import com.pelvemex.snmp.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class EventService implements RejectedExecutionHandler, ManagementService, Runnable {

    private static final int MIN_POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 5;
    private static final long KEEP_ALIVE = 60;
    public static final String SERVICE_NAME = "EventService";
    private static final int LQ_SIZE = 32;

    private static Logger logger = Logger.getLogger("event");
    /**
     * volatile so the double-checked locking in getInstance never exposes a partly built instance
     * to another thread.
     */
    private static volatile EventService instance;
    /**
     * Read only by the constructor, so a size set after the first getInstance call does not change
     * the live queue.
     */
    private static int eventQueueSize = LQ_SIZE;

    private ThreadPoolExecutor executor;
    private CopyOnWriteArrayList<SubscriberInfo> subscriberList = new CopyOnWriteArrayList<>();
    private BlockingDeque<Event> eventQ;
    private AtomicBoolean running;
    /**
     * Permits equal MAX_POOL_SIZE; one is held per dispatched task from before execute until the
     * task finishes or is rejected.
     */
    private Semaphore quotas;
    private Thread dispathcer;

    // sequence generator
    private AtomicInteger subscribeId = new AtomicInteger(1);

    public static EventService getInstance() {
        if (instance == null) {
            synchronized (EventService.class) {
                if (instance == null) {
                    instance = new EventService();
                }
            }
        }
        return instance;
    }

    public int subscribe(EventSubscriber subscriber, EventSelector selector, Object handback) {
        // Ids start at 2 because the counter begins at 1 and is incremented before use; each call
        // yields a fresh id.
        int res = subscribeId.incrementAndGet();
        SubscriberInfo info = new SubscriberInfo(res, subscriber, selector, handback);

        boolean added = this.subscriberList.addIfAbsent(info);
        if (!added) {
            throw new RuntimeException("The subscriber already present");
        }
        return res;
    }

    public void unsubscribe(int subscription) {
        // A probe carrying only the id is enough because SubscriberInfo.equals compares ids alone.
        SubscriberInfo info = new SubscriberInfo(subscription, null, null, null);

        boolean removed = this.subscriberList.remove(info);
        if (!removed) {
            logger.warn("The subscriber is not present");
        }
    }

    // does not enqueue anything
    public void publish(Event event) {
    }

    public void publish(Event event, boolean verbose) {
        if (event == null)
            throw new RuntimeException("null event object");

        // offer does not block: when the deque already holds getEventQueueSize() events (32 by
        // default) the event is logged and dropped.
        if (eventQ.offer(event)) {
            if (verbose) {
                logger.debug("enqueued event:" + event.toString());
            }
        } else {
            logger.error("event queue full, dropping event:" + event);
        }
    }

    public static int getEventQueueSize() {
        return eventQueueSize;
    }

    public static synchronized void setEventQueueSize(int newValue) {
        // Sizes below 32 throw, e.g. 16 is refused and 64 accepted; the new size only applies to a
        // queue built afterwards.
        if (newValue < LQ_SIZE) {
            throw new IllegalArgumentException(
                    "New queue size(" + newValue + ") is smaller than default value(" + LQ_SIZE + "). Continue to use default value.");
        }
        eventQueueSize = newValue;
    }

    private EventService() {
        eventQ = new LinkedBlockingDeque<>(getEventQueueSize());
        quotas = new Semaphore(MAX_POOL_SIZE);
        executor = new EventExecutor(this, MIN_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, this);
        // The two core threads are started now and never time out; extra threads, up to 5 in all,
        // end after 60 idle seconds.
        executor.allowCoreThreadTimeOut(false);
        executor.prestartAllCoreThreads();
        dispathcer = NamedThreadFactory.create(this, "event-q");
        running = new AtomicBoolean(false);
    }

    @Override
    public void run() {
        while (running.get()) {
            try {
                // take blocks until an event arrives; onServerStop interrupts the thread here
                // after clearing running.
                Event event = eventQ.take();
                for (SubscriberInfo s : this.subscriberList) {
                    if (s.filter.match(event)) {
                        logger.trace("acquiring semaphor. Current semaphor count =" + quotas.availablePermits());
                        // Blocks while five deliveries are in flight, so a slow subscriber holds
                        // back dispatch of this and later events; an interrupt while waiting skips
                        // the remaining subscribers for this event.
                        quotas.acquire();
                        logger.trace("semaphor acquired. Current semaphor count =" + quotas.availablePermits());
                        // event dispatch
                        TaskWrapper task = new TaskWrapper(event, s);
                        executor.execute(task);
                    }
                }
            } catch (InterruptedException itex) {
                // An interrupt while still running is ignored; once onServerStop has cleared
                // running the loop exits.
                if (running.get())
                    continue;
                else
                    break;
            }
        }
        logger.info("existing...");
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        TaskWrapper t = (TaskWrapper) r;
        Event event = t.evt;
        logger.error("event execution rejected for:" + event);
        // run this subscriber's task on the calling thread, so only this subscriber gets the event
        if (!executor.isShutdown()) {
            t.run();
            logger.warn("ran the rejected task on the calling thread");
        } else {
            logger.error("Executor shut down, event dropped :(");
        }
        logger.trace("rejectedExecution: releasing semaphor. Current semaphor count =" + quotas.availablePermits());
        // afterExecute does not run for a rejected task, so the permit taken in run is given back
        // here.
        quotas.release();
        logger.trace("rejectedExecution: released semaphor. Current semaphor count =" + quotas.availablePermits());
    }

    // internal API
    void afterExecuted() {
        logger.trace("afterExecuted: releasing semaphor. Current semaphor count =" + quotas.availablePermits());
        quotas.release();
        logger.trace("afterExecuted: released semaphor. Current semaphor count =" + quotas.availablePermits());
    }

    private class TaskWrapper implements Runnable {
        private Event evt;
        private SubscriberInfo info;

        public TaskWrapper(Event e, SubscriberInfo s) {
            evt = e;
            info = s;
        }

        @Override
        public void run() {
            try {
                info.subscriber.accept(evt, info.handback);
            } catch (Throwable tx) {
                logger.error("unhandled event exception", tx);
            }
        }
    }

    private class SubscriberInfo {
        EventSubscriber subscriber;
        EventSelector filter;
        Object handback;
        int id;

        public SubscriberInfo(int sid, EventSubscriber s, EventSelector f, Object h) {
            id = sid;
            subscriber = s;
            filter = f;
            handback = h;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality by id alone lets subscribe detect a repeated id and unsubscribe find an
            // entry from its id.
            SubscriberInfo s = (SubscriberInfo) obj;
            return id == s.id;
        }
    }

    @Override
    public void onServerStart() throws Exception {
        Log.log(Log.Message.SERVICE_STARTING, new Object[]{SERVICE_NAME});
        this.running.set(true);
        this.dispathcer.start();
        Log.log(Log.Message.SERVICE_STARTED, new Object[]{SERVICE_NAME});
    }

    @Override
    public void onServerStop() throws Exception {
        Log.log(Log.Message.SERVICE_STOPPING, new Object[]{SERVICE_NAME});
        this.running.set(false);
        this.dispathcer.interrupt();
        this.executor.shutdown();
        Log.log(Log.Message.SERVICE_STOPPED, new Object[]{SERVICE_NAME});
    }

    private class EventExecutor extends ThreadPoolExecutor {
        private Logger logger = Logger.getLogger(EventExecutor.class);
        private EventService em;

        public EventExecutor(EventService em, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                RejectedExecutionHandler eh) {
            // A SynchronousQueue holds no tasks, so each execute needs an idle thread or room to
            // add one, otherwise the handler eh is called.
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new SynchronousQueue<Runnable>(),
                    new NamedThreadFactory("evt"), eh);
            this.em = em;
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            if (t != null) {
                logger.error("event handler error", t);
            }
            // Runs on the pool thread after each accepted task, releasing that task's permit.
            this.em.afterExecuted();
        }
    }
}
