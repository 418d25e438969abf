/*
 * Inserts an old and then a new sample of the same key into a timed map and checks that the new
 * value is the one still found after the old sample's expiry.
 */
package com.pelvemex.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class TimedMapTest {

    /** An entry is its key and the time of its sample in milliseconds. */
    private static final TimedMap.Convert<String[]> KEY_AND_TIME = new TimedMap.Convert<String[]>() {
        @Override
        public String key(String[] entry) {
            return entry[0];
        }

        @Override
        public Date time(String[] entry) {
            return new Date(Long.parseLong(entry[1]));
        }
    };

    @Test
    public void theExpiryOfAnOlderValueKeepsTheNewerOneOfItsKey() {
        long now = System.currentTimeMillis();
        TimedMap<String[]> map = new TimedMap<String[]>(KEY_AND_TIME, 9);
        // This sample is 20000 ms old, so it is the one due to expire.
        map.insert(new String[] { "vm1", String.valueOf(now - 20000) });
        String[] newer = new String[] { "vm1", String.valueOf(now) };
        map.insert(newer);
        // For arrays assertEquals falls back to identity, so lookup must return the very array
        // inserted.
        assertEquals(newer, map.lookup("vm1"));
    }
}
