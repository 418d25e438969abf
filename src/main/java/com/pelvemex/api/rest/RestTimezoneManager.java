/*
 * Loads the zone.tab classpath resource once per instance and keeps a sorted list of time zone
 * names for the REST API. The first getInstance call parses each tab-separated line into a record
 * and drops comment lines, short lines and names that repeat case-insensitively. getAllTimezones
 * returns the names in sorted order, and onShutdown drops the cache and the instance so the next
 * getInstance reloads the file.
 */
package com.pelvemex.api.rest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * Manages information about all time zones.
 * <P>
 * Any invalid record will be ignored.
 * 
 * Time zone info. is read from the classpath resource zone.tab
 *
 */
public class RestTimezoneManager {

    private static final String TZ_FILE_NAME = "zone.tab";

    protected static Logger logger = Logger.getLogger("restapi");

    /**
     * Volatile so the double-checked lock in getInstance never hands out a reference before its
     * construction is visible.
     */
    private static volatile RestTimezoneManager instance;

    private static byte[] lockObject = new byte[0];

    private List<TimezoneRecord> timezoneCache;

    private RestTimezoneManager() {
        timezoneCache = new ArrayList<TimezoneRecord>();
        init();
    }

    public static RestTimezoneManager getInstance() {
        if (instance == null) {
            synchronized (lockObject) {
                if (instance == null) {
                    instance = new RestTimezoneManager();
                }
            }
        }

        return instance;
    }

    private void init() {
        InputStream iStream = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(TZ_FILE_NAME);

        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(iStream));

        String line = null;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                TimezoneRecord rec = getTimezoneInfo(line);
                // contains uses equals, which compares names ignoring case, so the first record of
                // a repeated name wins; each check scans the whole list.
                if (rec != null && !timezoneCache.contains(rec)) {
                    timezoneCache.add(rec);
                }
            }
        } catch (IOException e) {
            logger.debug("Failed to load Timezone info. from: "
                    + TZ_FILE_NAME, e);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                logger.debug("Failed to close handle of " + TZ_FILE_NAME, e);
            }

            // Sorting in finally means records read before an IOException are still kept in sorted
            // order.
            Collections.sort(timezoneCache);
        }
    }

    private TimezoneRecord getTimezoneInfo(String rawString) {
        TimezoneRecord rec = null;
        if (rawString != null) {
            rawString = rawString.trim();
            // Example: "XX\tCOORDS\tZone/Name\textra" splits into four tokens; the first three
            // become code, coordinates and timezone, and the rest is ignored. Trimming first
            // strips leading or trailing tabs.
            if (!rawString.startsWith("#") && rawString.contains("\t")) {
                String[] tokens = rawString.split("\t");
                if (tokens != null && tokens.length >= 3) {
                    rec = new TimezoneRecord(tokens[0], tokens[1], tokens[2]);
                }
            }
        }
        return rec;
    }

    public List<String> getAllTimezones() {
        List<String> allTimezones = new ArrayList<String>();
        for (TimezoneRecord rec : timezoneCache) {
            if (rec.getTimezone() != null) {
                allTimezones.add(rec.getTimezone());
            }
        }

        return allTimezones;
    }

    public void onShutdown() {
        if (timezoneCache != null) {
            timezoneCache.clear();
        }

        timezoneCache = null;
        instance = null;
    }

    private class TimezoneRecord implements Comparable<TimezoneRecord> {
        private String code;

        private String coordinates;

        private String timezone;

        public TimezoneRecord(String code, String coordinates, String timezone) {
            super();
            this.code = code;
            this.coordinates = coordinates;
            this.timezone = timezone;
        }

        public String getTimezone() {
            return timezone;
        }

        @Override
        public int hashCode() {
            // Names that are equal ignoring case have the same length, so equal records get equal
            // hashes; for example "Zone/Name" has length 9 and hashes to 9.
            if (timezone != null) {
                return timezone.length() % 10;
            }

            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || (!(obj instanceof TimezoneRecord))) {
                return false;
            }

            TimezoneRecord tzRec = (TimezoneRecord)obj;
            if (this.timezone != null) {
                return this.timezone.equalsIgnoreCase(tzRec.timezone);
            }

            // Reached only when this name is null, so two records with null names count as equal.
            return this.timezone == tzRec.timezone;
        }

        @Override
        public String toString() {
            return "TimezoneRecord [code=" + code + ", coordinates="
                    + coordinates + ", timezone=" + timezone + "]";
        }

        @Override
        public int compareTo(TimezoneRecord tzRecord) {
            // A null name sorts before any named record, and a null argument ranks this record
            // after it.
            if (tzRecord != null) {
                if (this.timezone == null) {
                    return -1;
                } 

                if (tzRecord.timezone == null) {
                    return 1;
                } 

                return this.timezone.compareToIgnoreCase(tzRecord.timezone);
            }

            return 1;
        }

    }
}
