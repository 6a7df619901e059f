/*
 * Formats a number of seconds as days plus a clock time for table cells; setValue sends every cell
 * through the static render, which other code can also call.
 */
package com.talnoro.utils;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer for elapsed times given as a number of seconds, shown as "[Nd ]HH:MM:SS".
 */
public class ElapsedTimeCellRenderer extends DefaultTableCellRenderer
{
    /**
     * Renders a number of seconds; for example 93784 gives "1d 02:03:04". Null gives "", any
     * other value its text.
     */
    public static String render(Object value)
    {
        if (!(value instanceof Number))
        {
            return value == null ? "" : value.toString();
        }
        long secs = ((Number)value).longValue();
        // Hours wrap at 24 because whole days go into the prefix; a value under a day, e.g. 3661,
        // gives 01:01:01 with no prefix.
        long days = secs / 86400;
        String time = String.format("%02d:%02d:%02d", (secs / 3600) % 24, (secs / 60) % 60, secs % 60);
        return days > 0 ? days + "d " + time : time;
    }

    @Override
    protected void setValue(Object value)
    {
        setText(render(value));
    }
}
