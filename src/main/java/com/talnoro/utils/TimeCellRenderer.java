/*
 * Table cell renderer that formats Date values and epoch millisecond numbers with a single
 * DateFormat that can be replaced.
 */
package com.talnoro.utils;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer for times: a Date, or a number of milliseconds since the epoch, is shown
 * with the date format set on it.
 */
public class TimeCellRenderer extends DefaultTableCellRenderer
{
    /**
     * Defaults to the locale's date and time style; setDateFormat replaces it for cells painted
     * afterwards.
     */
    private DateFormat m_dateFormat = DateFormat.getDateTimeInstance();

    public void setDateFormat(DateFormat format)
    {
        m_dateFormat = format;
    }

    @Override
    protected void setValue(Object value)
    {
        if (value instanceof Date)
        {
            setText(m_dateFormat.format((Date)value));
        }
        else if (value instanceof Number)
        {
            setText(m_dateFormat.format(new Date(((Number)value).longValue())));
        }
        else
        {
            // Any other value, including null, falls back to the base renderer's plain text.
            super.setValue(value);
        }
    }
}
