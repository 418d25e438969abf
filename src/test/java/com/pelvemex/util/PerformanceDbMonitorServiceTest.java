/*
 * Subscribes to performance-database-up events, then runs the monitor with its environment checks
 * overridden and its interval cut to 10 ms until the database has been checked ten times. The
 * first check fails and every later one succeeds, so the test expects exactly one up event and no
 * second one in the two seconds after it.
 */
package com.pelvemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The monitor of the performance database on a primary with dual databases: the databases are
 * left out, and the database answers every check but the first.
 */
public class PerformanceDbMonitorServiceTest {

    @Test
    public void aRecoveredPerformanceDatabaseIsAnnouncedOnce() throws Exception {
        // A blocking queue lets the test thread wait on events with a timeout, whichever thread
        // delivers them.
        final BlockingQueue<EventType> received = new LinkedBlockingQueue<EventType>();
        EventSelector selector = new EventSelector();
        selector.select(EventType.PERFORMANCE_DB_UP);
        EventService.getInstance().subscribe(new EventSubscriber() {
            @Override
            public void accept(Event e, Object o) {
                received.add(e.getType());
            }
        }, selector, null);
        EventService.getInstance().onServerStart();

        // The checks keep growing while the test thread sleeps, so they run on another thread; the
        // counter is atomic because both threads read it.
        final AtomicInteger checks = new AtomicInteger();
        PerformanceDbMonitorService service = new PerformanceDbMonitorService() {
            @Override
            protected boolean isDualDb() {
                return true;
            }

            @Override
            protected boolean isOobCompleted() {
                return true;
            }

            @Override
            protected boolean isPrimary() {
                return true;
            }

            @Override
            protected boolean isFsRunning() {
                return true;
            }

            @Override
            protected String getControllerId() {
                return "1";
            }

            @Override
            protected boolean isPerformanceDbResponding() {
                // Calls 1, 2, 3 give false, true, true: the database is down once and then
                // recovers.
                return checks.incrementAndGet() > 1;
            }
        };
        // The interval is a static field shared by every instance, so it is saved here and
        // restored in the finally block for later tests.
        long savedInterval = PerformanceDbMonitorService.MONITOR_INTERVAL_IN_MS;
        PerformanceDbMonitorService.MONITOR_INTERVAL_IN_MS = 10;
        service.registerDelayThrottlerKeys();
        service.onServerStart();
        try {
            long deadline = System.currentTimeMillis() + 60000;
            // Waits until ten checks have run or sixty seconds pass; at a 10 ms interval ten
            // checks take about 100 ms.
            while (checks.get() < 10 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
        } finally {
            service.onServerStop();
            PerformanceDbMonitorService.MONITOR_INTERVAL_IN_MS = savedInterval;
        }
        // Fails here if the deadline came before ten checks did.
        assertTrue(checks.get() >= 10);
        // Waits up to 60 s for the one up event from the recovery at the second check.
        assertEquals(EventType.PERFORMANCE_DB_UP, received.poll(60, TimeUnit.SECONDS));
        // At least eight more successful checks followed the recovery, and none of them may post
        // another up event.
        assertNull(received.poll(2, TimeUnit.SECONDS));
        EventService.getInstance().onServerStop();
    }
}
