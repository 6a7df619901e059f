/*
 * Lets the user pick an instant with two date spinners side by side, one patterned to show the day
 * and one the time of day, both rendered in the zone of the calendar given to the constructor.
 * Each spinner holds a full Date, and setDateTime gives both the same instant. getCalendar later
 * combines the day fields read from the first spinner with the clock fields read from the second.
 */
package com.talnoro.utils.genericGUI.DateTimeChooser;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.text.DefaultFormatter;

/**
 * Chooses a point in time with a date field and a time field, both shown in the time zone of the
 * calendar it was given. getCalendar joins the date of the one with the time of the other.
 */
public class DateTimeChooser extends JPanel
{
    private final TimeZone m_timeZone;
    private final Field m_date;
    private final Field m_time;

    public DateTimeChooser(Calendar calendar)
    {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        // Captured once, so a calendar passed to setCalendar later supplies only its instant, not
        // its zone.
        m_timeZone = calendar.getTimeZone();
        m_date = new Field("yyyy-MM-dd", m_timeZone);
        m_time = new Field("HH:mm:ss", m_timeZone);
        add(m_date);
        add(m_time);
        // Runs after both fields exist, so the initial value replaces the spinner model's starting
        // value of the current time.
        setCalendar(calendar);
    }

    public Field getDateChooser()
    {
        return m_date;
    }

    public Field getTimeChooser()
    {
        return m_time;
    }

    /**
     * Shows the calendar's time. The chooser keeps its own time zone.
     */
    public void setCalendar(Calendar calendar)
    {
        setDateTime(calendar.getTime());
    }

    public void setDateTime(Date date)
    {
        m_date.setValue(date);
        m_time.setValue(date);
    }

    /**
     * A new calendar in the chooser's time zone, with the day of the date field and the time of
     * day (down to the millisecond) of the time field.
     */
    public Calendar getCalendar()
    {
        Calendar date = Calendar.getInstance(m_timeZone);
        date.setTime((Date)m_date.getValue());
        Calendar time = Calendar.getInstance(m_timeZone);
        time.setTime((Date)m_time.getValue());

        Calendar result = Calendar.getInstance(m_timeZone);
        // clear drops the current time that getInstance filled in, so nothing from the moment of
        // the call leaks into fields that are not set below.
        result.clear();
        // Example: a date field on day D at any clock time and a time field at 14:30:15.250 on any
        // day give day D at 14:30:15; the next line adds the 250 milliseconds.
        result.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
                   time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
        result.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));
        return result;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // JPanel does not pass its enabled state on to its children, so each spinner is switched
        // explicitly.
        super.setEnabled(enabled);
        m_date.setEnabled(enabled);
        m_time.setEnabled(enabled);
    }

    /**
     * One spinner of the chooser, showing a Date with a pattern.
     */
    public static class Field extends JSpinner
    {
        Field(String pattern, TimeZone timeZone)
        {
            super(new SpinnerDateModel());
            DateEditor editor = new DateEditor(this, pattern);
            // Without this the formatter would use the default zone, and a field could show a
            // different day or hour from the one getCalendar reads back.
            editor.getFormat().setTimeZone(timeZone);
            setEditor(editor);
            // Typed text counts as soon as it parses, and the first text is redone in the zone.
            ((DefaultFormatter)editor.getTextField().getFormatter()).setCommitsOnValidEdit(true);
            editor.getTextField().setValue(getValue());
        }

        /**
         * Sets the preferred width, keeping the preferred height.
         */
        public void setWidth(int width)
        {
            // Example: a field whose preferred size is 90 by 24 becomes 120 by 24 after
            // setWidth(120). The height is read only once, when the call is made.
            setPreferredSize(new Dimension(width, getPreferredSize().height));
        }

        /**
         * Tells the listener about every change of the value.
         */
        public void addListener(final ActionListener listener)
        {
            // Every model change reaches the listener, including changes made by setDateTime, as
            // an ACTION_PERFORMED event with this Field as source and a null command.
            addChangeListener(e -> listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null)));
        }
    }
}
