package com.quatator.utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * A point in time, held as a calendar that callers may move (get().add(...)).
 */
public final class APDate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The calendar uses the default time zone and locale.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * The current time.
     */
    public APDate() {
    }

    /**
     * @param date the time to hold, a java.sql.Date or Timestamp as well
     */
    public APDate(final Date date) {
        // Only the millisecond instant of the date is taken.
        calendar.setTimeInMillis(date.getTime());
    }

    /**
     * @return the calendar behind this date; changing it changes this date
     */
    public Calendar get() {
        return calendar;
    }

    public Timestamp getTimestamp() {
        // A new Timestamp is made on each call, so changing it does not move this date.
        return new Timestamp(calendar.getTimeInMillis());
    }

    /**
     * @return a positive number when first is later than second, 0 when equal, negative when earlier (milliseconds)
     */
    public static long compare(final APDate first, final APDate second) {
        // For example, if first is one second after second, this gives 1000.
        return first.calendar.getTimeInMillis() - second.calendar.getTimeInMillis();
    }

    @Override
    public String toString() {
        return getTimestamp().toString();
    }
}
