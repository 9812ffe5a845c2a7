/*
 * Holds one calendar event instance found by the calendar query: its ID, start and end times,
 * length and title. describe() joins start, title and end into one text key.
 */
package com.lorvirio.asm.calendar;

public class CalendarEvent {
    private long eventId;
    private long begin;
    private long end;
    private long duration;
    private String title;

    public CalendarEvent(long eventId, long begin, long end, long duration, String title) {
        this.eventId = eventId;
        this.begin = begin;
        this.end = end;
        this.duration = duration;
        this.title = title;
    }

    public long getBegin() {
        return begin;
    }

    public long getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }

    public String describe() {
        return (begin + title + end);
    }
}
