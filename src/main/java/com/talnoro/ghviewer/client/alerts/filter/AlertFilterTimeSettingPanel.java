/*
 * Edits the time part of a filter: either a fixed interval with optional start and end bounds,
 * picked with date/time choosers in the client time zone, or a rolling interval typed as duration
 * text. The constructor builds the choosers from the filter's stored times, then setFrom sets the
 * mode, the bound checkboxes and the rolling text. saveTo checks the bounds, converts the rolling
 * text back to milliseconds, and reports bad input as AlertFilterSettingsPanelException.
 */
package com.talnoro.ghviewer.client.alerts.filter;

import com.talnoro.ghviewer.client.applicationconfig.ApplicationConfig;
import com.talnoro.utils.genericGUI.DateTimeChooser.DateTimeChooser;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class AlertFilterTimeSettingPanel extends AlertFilterSettingsPanel
{
	// time panel
	private JRadioButton m_radUseInterval = new JRadioButton("Use fixed interval");
	private JRadioButton m_radUseRolling = new JRadioButton("Use rolling interval");
	private JCheckBox 	m_chkUseStartInterval = new JCheckBox("Use start interval");
	private JCheckBox 	m_chkUseEndInterval = new JCheckBox("Use end interval");
	private JTextField	m_txtRollingInterval = new JTextField();
	private DateTimeChooser m_startInterval;
	private DateTimeChooser m_endInterval;
	
	
	public AlertFilterTimeSettingPanel(AlertFilter p_filter)
	{
		X_buildGUI("Date/Time Filter", p_filter);
		setFrom(p_filter);
	}
	
	
	/**
	 * A rolling filter selects the rolling radio and any other filter selects the fixed one. The
	 * stored rolling duration is shown as text even in fixed mode, so switching modes keeps it.
	 */
	public void setFrom(AlertFilter p_filter)
	{
		if (p_filter.isUseRollingInterval())
		{
			m_radUseRolling.setSelected(true);
		} else
		{
			m_radUseInterval.setSelected(true);
		}
		
		m_chkUseStartInterval.setSelected(p_filter.isUseIntervalStart());
		m_chkUseEndInterval.setSelected(p_filter.isUseIntervalEnd());
		
		String rollingText = DurationConverter.convertToText(p_filter.getRollingInterval());
		m_txtRollingInterval.setText(rollingText);
	}
	
	private void X_setIntervals(AlertFilter p_filter)
	{
		long startTime = p_filter.getStartInterval();
		long endTime = p_filter.getEndInterval();
		if (startTime == 0) startTime = System.currentTimeMillis();
		if (endTime == 0) endTime = System.currentTimeMillis();
		TimeZone tz = ApplicationConfig.CFG.getClientTimeZone();
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(startTime);
		m_startInterval.setCalendar(cal);
	}
	
	public void saveTo(AlertFilter p_filter) throws AlertFilterSettingsPanelException
	{
		p_filter.setUseRollingInterval(m_radUseRolling.isSelected());
		p_filter.setUseIntervalStart(m_chkUseStartInterval.isSelected());
		p_filter.setUseIntervalEnd(m_chkUseEndInterval.isSelected());
		// Both chooser times are stored even when their boxes are cleared. The order check applies
		// only to a fixed interval with both bounds enabled: start 10:00 with end 09:00 throws,
		// but with the end box cleared it is accepted. The mode flags above are already written
		// when it throws.
		long startTime = m_startInterval.getCalendar().getTimeInMillis();
		long endTime = m_endInterval.getCalendar().getTimeInMillis();
		System.out.println("Start time from SaveTo: " + startTime);
		
		// we can't allow the starttime to be after the end time (except if rolling)
		if ((startTime > endTime) && (!m_radUseRolling.isSelected()) &&
					(m_chkUseStartInterval.isSelected() && m_chkUseEndInterval.isSelected()))
			throw new AlertFilterSettingsPanelException("Interval start time must be before end time");
		
		p_filter.setStartInterval(startTime);
		p_filter.setEndInterval(endTime);
		
		try
		{
			// On an InvalidCharacterException the character error is rethrown as the settings
			// exception with its message, so callers handle one exception type. The start and end
			// times are already written by then.
			p_filter.setRollingInterval(DurationConverter.convertToMilliseconds(m_txtRollingInterval.getText()));
		} catch (InvalidCharacterException invCharEx)
		{
			throw new AlertFilterSettingsPanelException("Invalid character in rolling interval - " + invCharEx.getMessage());
		}
	}
	
	
	
	private void X_buildGUI(String p_title, AlertFilter p_filter)
	{       
        X_createDateTimeChoosers(p_filter);

        // Grouping the radio buttons makes the fixed and rolling modes mutually exclusive.
        ButtonGroup group = new ButtonGroup();
		group.add(m_radUseInterval);
		group.add(m_radUseRolling);

		
		// layout the gui components
		double[][] size = { 	{15, TableLayout.PREFERRED, 5, TableLayout.PREFERRED}, 
                                {TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 2, 
                                TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 
                                2, TableLayout.PREFERRED}  };
		
		// Column 0 is a 15-pixel indent, so the bound checkboxes and the rolling text sit under
		// their radio buttons, which span all four columns.
		JPanel panel = new JPanel( new TableLayout(size));

		panel.add(m_radUseInterval, "0,0,3,0");
        panel.add(m_chkUseStartInterval, "1,2");
		panel.add(m_startInterval, "3,2");
        panel.add(m_chkUseEndInterval, "1,4");
		panel.add(m_endInterval, "3,4");
        panel.add(m_radUseRolling, "0,6,3,6");
        panel.add(m_txtRollingInterval, "1,8,3,8");

		super.packagePanel(p_title, panel);
	}
    
    
    /**
     * A stored time of zero is replaced by the current time, so a filter without bounds opens both
     * choosers at now.
     */
    private void X_createDateTimeChoosers(AlertFilter p_filter)
    {
		long startTime = p_filter.getStartInterval();
		long endTime = p_filter.getEndInterval();
		System.out.println("Start time from X_createDateTimeChoosers: " + startTime);
        if (startTime == 0) startTime = System.currentTimeMillis();
		if (endTime == 0) endTime = System.currentTimeMillis();
        TimeZone tz = ApplicationConfig.CFG.getClientTimeZone();
        Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(startTime);
        System.out.println("calendar before DateTimeChooser constructor - cal: " + cal.getTimeInMillis() + ", TZ: " + cal.getTimeZone());
		m_startInterval = new DateTimeChooser(cal);
        cal=m_startInterval.getCalendar();
        System.out.println("calendar after DateTimeChooser constructor - cal: " + cal.getTimeInMillis() + ", TZ: " + cal.getTimeZone());
        
		Dimension dim = new Dimension(120, 30);
		m_startInterval.getDateChooser().setPreferredSize(dim);
		m_startInterval.getTimeChooser().setPreferredSize(dim);
    
		// A fresh Calendar is built for the end time, so the one handed to the start chooser is
		// not changed by setTimeInMillis.
		cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(endTime);
		m_endInterval = new DateTimeChooser(cal);
        m_endInterval.setCalendar(cal);
		m_endInterval.getDateChooser().setPreferredSize(dim);
		m_endInterval.getTimeChooser().setPreferredSize(dim);
    }
}
