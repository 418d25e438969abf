/*
 * Keeps a set of elements, each stamped with the time it was added, and drops those older than
 * secondsToKeep seconds whenever contains, and therefore add, is called. The wrapper's equality
 * and hash use only the element, so contains and remove can probe with a fresh wrapper holding the
 * current time.
 */
package com.pelvemex.util;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TimedSet<T> {

    private Set<TimeWrapped> set_ = new HashSet<TimeWrapped>();
    private long secondsToKeep_;

    public TimedSet(long secondsToKeep) {
        secondsToKeep_ = secondsToKeep;
    }

    public synchronized boolean contains(T element) {
        clearOld();
        return set_.contains(new TimeWrapped(element, new Date()));
    }

    /**
     * Does not purge, so the count can include expired elements until the next contains or add.
     */
    public synchronized int size() {
        return set_.size();
    }

    public synchronized boolean add(T element) {
        // An element already present keeps its original time; adding it again does not renew it.
        if (contains(element)) {
            return false;
        }
        TimeWrapped wrappedElement = new TimeWrapped(element, new Date());
        set_.add(wrappedElement);
        return true;
    }

    public synchronized boolean remove(T element) {
        return set_.remove(new TimeWrapped(element, new Date()));
    }

    private synchronized void clearOld() {
        long nowMs = System.currentTimeMillis();
        Iterator<TimeWrapped> it = set_.iterator();
        while (it.hasNext()) {
            TimeWrapped element = it.next();
            if ((nowMs - element.time.getTime()) / 1000 > secondsToKeep_) {
                it.remove();
            }
        }
    }

    private class TimeWrapped {
        private T element;
        private Date time;

        private TimeWrapped(T element, Date time) {
            this.element = element;
            this.time = time;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (!(obj instanceof TimedSet.TimeWrapped)) {
                return false;
            }
            if (this == obj) {
                return true;
            } else {
                TimeWrapped wrappedObj = (TimeWrapped) obj;
                return this.element.equals(wrappedObj.element);
            }
        }

        /**
         * A null element makes this throw NullPointerException, so null cannot be added, checked
         * or removed.
         */
        @Override
        public int hashCode() {
            return element.hashCode();
        }
    }
}
