/*
 * Runs an in-process publish/subscribe bus: publish puts events on a bounded deque, and a single
 * dispatcher thread started by onServerStart takes them. It skips any event whose consolidate key
 * matches a task still waiting in the executor queue, and otherwise hands each matching subscriber
 * its own task on a fixed pool of five threads. Tasks rejected by a full pool are dropped.
 * onServerStop ends the dispatcher, shuts the pool down and clears the singleton.
 */
package com.pelvemex.event;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;
import com.pelvemex.util.PerformanceTimer;

import java.util.Iterator;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EventService implements RejectedExecutionHandler, ManagementService, Runnable {
    public final static String SERVICE_NAME = "EventService";

    private static final int MIN_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 5;
    private static final long KEEP_ALIVE = 60;

    /**
     * Default and minimum capacity for both the event deque and the executor queue.
     */
    private static final int LQ_SIZE = 200;
    private static Logger logger = Logger.getLogger("event");
    private static volatile EventService instance;

    /**
     * Read only by the constructor, so a new size applies to the queues of the next instance
     * created, not an existing one.
     */
    private static int eventQueueSize = LQ_SIZE;

    private ThreadPoolExecutor executor;
    private CopyOnWriteArrayList<SubscriberInfo> subscriberList;
    private BlockingDeque<Event> eventQ;
    private BlockingDeque<Runnable> executorQ;
    private AtomicBoolean running;
    private Thread dispathcer;
    private AtomicInteger subscribeId;

    
    public static EventService getInstance(){
        if (instance == null) {
            synchronized (EventService.class) {
                if (instance == null) {
                    instance = new EventService();
                }
            }
        }
        return instance;
    }
    
    public int subscribe(EventSubscriber subscriber, EventSelector selector, Object handback){
        // Ids come from a counter that starts at 1, so the first subscription returns 2 and ids
        // are unique within one instance.
        int res = subscribeId.incrementAndGet();
        SubscriberInfo info = new SubscriberInfo(res, subscriber, selector, handback);
        // Equality is by id only, so the same subscriber object can be registered more than once,
        // each time under its own id.
        boolean added = subscriberList.addIfAbsent(info);
        if (!added) {
            throw new RuntimeException("The subscriber already present");
        }
        return res;
    }
    
    public void unsubscribe(int subscription){
        // A probe with only the id set is enough for remove, since equals compares just the id and
        // the owning service.
        SubscriberInfo info = new SubscriberInfo(subscription, null, null, null);
        boolean removed = subscriberList.remove(info);
        if (!removed) {
            logger.warn("The subscriber is not present");
        }
    }
    
    public void publish(Event event) {
        publish(event, true);
    }

    public void publish(Event event, boolean verbose) {
        if (event == null) {
            throw new RuntimeException("null event object");
        }
        
        // offer never blocks; when the deque is at capacity the event is discarded and only a
        // throttled message records it.
        if (eventQ.offer(event)) {
            if (verbose) {
                logger.debug("enqueued event:" + event.toString());
            }
        } else {
            LogThrottler.logMessage(Log.Message.EVENT_SERVICE_EVENTQ_IS_FULL, LogInterval.TEN_MIN, event.toString());
        }
    }
    
    public static int getEventQueueSize() {
        return eventQueueSize;
    }

    @VisibleForTesting
    BlockingDeque<Runnable> getExecutorQueue() {
        return executorQ;
    }

    public static synchronized void setEventQueueSize(int newValue) {
        if (newValue < LQ_SIZE) {
            throw new IllegalArgumentException("New queue size(" + newValue + ") is smaller than default value(" + LQ_SIZE +
                    "). Continue to use default value.");
        }
        eventQueueSize = newValue;
        logger.info("set eventQueueSize: " + eventQueueSize);
    }

    
    //Singleton
    private EventService() {
        LogThrottler.register(Log.Message.EVENT_SERVICE_IS_BUSY.getIdentifier(), LogInterval.HOUR);
        subscriberList = new CopyOnWriteArrayList<SubscriberInfo>();
        subscribeId = new AtomicInteger(1);
        // Both queues take their capacity from eventQueueSize as it stands when this instance is
        // built.
        eventQ = new LinkedBlockingDeque<Event>(getEventQueueSize());
        executorQ = new LinkedBlockingDeque<Runnable>(getEventQueueSize());
        // Core and maximum sizes are both five, so the pool never grows; once all five threads are
        // busy, tasks wait in executorQ, and when that is full too, this service's
        // rejectedExecution receives them.
        executor = new EventExecutor(this, MIN_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, this, executorQ);
        executor.allowCoreThreadTimeOut(false);
        executor.prestartAllCoreThreads();
        // The dispatcher thread is only created here; it starts in onServerStart, and running
        // stays false until then.
        dispathcer = NamedThreadFactory.create(this, "event-q");
        running = new AtomicBoolean(false);
    }

    @Override
    public void run() {
        while (running.get()) {
            try {
                // Blocks until an event arrives; onServerStop interrupts this wait to end the
                // loop.
                Event event = eventQ.take();

                // With no subscribers the event is dropped, not kept for later subscribers.
                if (CollectionUtils.isEmpty(subscriberList)) {
                    continue;
                } 

                PerformanceTimer timer = new PerformanceTimer("tt-event-q-dup");
                timer.start();
                boolean isDuplicate = false;
                String eventConsolidateKey = event.getConsolidateKey();

                // Only tasks still waiting in the executor queue are scanned, not ones already
                // running; a key match skips the event for all subscribers. The cast holds because
                // this class submits only TaskWrapper instances.
                if (!executorQ.isEmpty() && eventConsolidateKey != null) {
                    for (Iterator<Runnable> it = executorQ.iterator(); it.hasNext(); ) {
                        TaskWrapper t = (TaskWrapper)it.next();
                        String key = t.getConsolidateKey();
                        if (eventConsolidateKey.equals(key)) {
                            isDuplicate = true;
                            break;
                        }
                    }
                }
                timer.stop();

                if (isDuplicate) {
                    logger.debug("(" + timer.getLast() + " ms) Skip: " + event.toString());
                    continue;
                }

                for (SubscriberInfo s : subscriberList) {
                    if (s.filter.match(event)) {
                        if (eventQ.size() != 0 || executorQ.size() != 0) {
                            logger.debug("eventQ.size=" + eventQ.size() + ", executorQ.size=" + executorQ.size());
                        }
                        TaskWrapper task = new TaskWrapper(event, s);
                        // Each matching subscriber gets its own task, so one event can take
                        // several executor slots.
                        executor.execute(task);
                    }
                }
            } catch (InterruptedException itex) {
                // An interrupt while still running is ignored and the loop returns to take; only a
                // stop ends it.
                if (!running.get()) {
                    break;
                }
            }
        }
        logger.info("existing...");
    }
    
    public class TaskWrapper implements Runnable {
        private Event evt;
        private SubscriberInfo info;

        public TaskWrapper(Event e, SubscriberInfo s) {
            evt = e;
            info = s;
        }

        @Override
        public void run() {
            try {
                CrashpointManagerImpl.getInstance().debugPoint(DELAY_POINT_EXECUTOR);
                info.subscriber.accept(evt, info.handback);
            } catch (Throwable tx) {
                logger.error("unhandled event exception", tx);
            }
        }

        @Override
        public String toString() {
            return "TaskWrapper [evt=" + evt.toString() + "]";
        }

        public String getConsolidateKey() {
            if (evt != null) {
                return evt.getConsolidateKey();
            }
            return null;
        }
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // Only TaskWrapper instances reach the pool, so the cast holds; the rejected task is not
        // retried and its event is lost.
        TaskWrapper t = (TaskWrapper) r;
        Event event = t.evt;
     
        logger.debug("event execution rejected for:" + event);
        String msg = LogThrottler.log(Log.Message.EVENT_SERVICE_IS_BUSY);
        // Both queues are dumped only when LogThrottler.log returns a non-blank message.
        if (!StringUtils.isBlank(msg)) {
            for(Iterator<Event> iter = eventQ.iterator(); iter.hasNext(); ) {
                Event qEvent = iter.next();
                logger.debug(qEvent.toString());
            }
            for (Iterator<Runnable> exIt = executorQ.iterator(); exIt.hasNext(); ) {
                Runnable task = exIt.next();
                logger.debug(task.toString());
            }
        }
    }
    
    private class SubscriberInfo{
        EventSubscriber subscriber;
        EventSelector filter;
        Object handback;
        int id;
    
        public SubscriberInfo(int sid, EventSubscriber s, EventSelector f, Object h){
            id = sid;
            subscriber = s;
            filter = f;
            handback = h;
        }

        private EventService getOuterType() {
            return EventService.this;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // hashCode and equals use only the owning service and the id, which is what lets the
            // probe built in unsubscribe match.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + id;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SubscriberInfo other = (SubscriberInfo) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (id != other.id)
                return false;
            return true;
        }
    }

    @Override
    public void onServerStart() throws Exception {
        Log.log(Log.Message.SERVICE_STARTING, SERVICE_NAME);
        // running must be true before the dispatcher starts, or run would see false and exit at
        // once.
        running.set(true);
        dispathcer.start();
        Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME);
    }

    @Override
    public void onServerStop() throws Exception {
        Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);
        // Clearing running before the interrupt makes the InterruptedException path break out of
        // the loop instead of waiting again.
        running.set(false);
        dispathcer.interrupt();
        
        // shutdown lets tasks already queued finish but accepts no new ones.
        executor.shutdown();
        // With the singleton cleared, the next getInstance builds a new service with no
        // subscribers and queues sized from the current eventQueueSize.
        instance = null;
        Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
    }
    
    private class EventExecutor extends ThreadPoolExecutor {
        private Logger logger = Logger.getLogger(EventExecutor.class);
        private EventService em;

        public EventExecutor(EventService em, int corePoolSize, int maximumPoolSize, long keepAliveTime,
                TimeUnit unit, RejectedExecutionHandler eh, BlockingDeque<Runnable> executorQ) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, executorQ, new NamedThreadFactory("evt"), eh);
            this.em = em;
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            if (t != null) {
                logger.error("event handler error", t);
            }
            // Calls the service's empty per-task hook after every task.
            em.afterExecuted();
        }

    }

    void afterExecuted() {
    }

    public static final String DELAY_POINT_EXECUTOR = "com.pelvemex.event.eventservice.executor.before";
}
