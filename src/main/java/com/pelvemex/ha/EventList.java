/*
 * Carries a list of alert-management events plus the database generation number they were read
 * under, converted to and from JSON by Gson with the same date style both ways.
 */
package com.pelvemex.ha;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.alertmgmt.event.Event;

import java.text.DateFormat;
import java.util.List;

public class EventList {
    List<Event> list;
    long databaseGenerationNumber = 0;

    /**
     * No-argument constructor leaves list null and the generation number 0.
     */
    public EventList() {
    }

    public EventList(List<Event> list, long databaseGenerationNumber) {
        this.list = list;
        this.databaseGenerationNumber = databaseGenerationNumber;
    }

    public String toJson() {
        Gson gson = new GsonBuilder().setDateFormat(DateFormat.LONG).create();
        return gson.toJson(this);
    }

    public static EventList fromJson(String json) {
        Gson gson = new GsonBuilder().setDateFormat(DateFormat.LONG).create();
        EventList eventList = gson.fromJson(json, EventList.class);

        // restore the nanosecond part of each timestamp
        for (Event event : eventList.list) {
            // After parsing, each timestamp gets its nanoseconds set from the event's separate
            // nanosecond value.
            event.getTimestamp().setNanos(event.getTimestampNano());
        }
        return eventList;
    }

    public long getDatabaseGenerationNumber() {
        return databaseGenerationNumber;
    }

}
