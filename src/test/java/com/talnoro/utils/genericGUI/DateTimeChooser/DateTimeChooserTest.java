/*
 * Checks that DateTimeChooser keeps a calendar's exact instant, to the millisecond, and keeps its
 * own time zone, both when built and when setCalendar is given a calendar in another zone.
 */
package com.talnoro.utils.genericGUI.DateTimeChooser;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * A calendar set on the chooser comes back as the same instant in the chooser's time zone.
 */
public class DateTimeChooserTest
{
    @Test
    public void calendarRoundTripsInItsOwnTimeZone()
    {
        // 23:30 in Auckland is another day in most other zones, so the date and time fields must
        // both be read in the chooser's zone.
        TimeZone tz = TimeZone.getTimeZone("Pacific/Auckland");
        Calendar cal = Calendar.getInstance(tz);
        cal.set(2021, Calendar.MARCH, 14, 23, 30, 15);
        cal.set(Calendar.MILLISECOND, 250);

        DateTimeChooser chooser = new DateTimeChooser(cal);
        assertEquals(cal.getTimeInMillis(), chooser.getCalendar().getTimeInMillis());
        assertEquals(tz, chooser.getCalendar().getTimeZone());

        Calendar other = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        other.set(2020, Calendar.JANUARY, 1, 0, 5, 0);
        other.set(Calendar.MILLISECOND, 0);
        // The New York instant is taken over, but the chooser stays in the Auckland zone it was
        // built with, as the last assertion checks.
        chooser.setCalendar(other);
        assertEquals(other.getTimeInMillis(), chooser.getCalendar().getTimeInMillis());
        assertEquals(tz, chooser.getCalendar().getTimeZone());
    }
}
