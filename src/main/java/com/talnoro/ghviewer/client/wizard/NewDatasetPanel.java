/*
 * Builds the form for a new dataset: a generated unique name, Realtime, Delta and Sliding Window
 * options whose enabled states depend on each other, a start and end time in the client time zone,
 * and a chart title. display uses the DATABASE_ID stored earlier to ping the data collection
 * server, enabling Realtime only when it answers, and restores any values saved by a previous
 * pass. validateNext checks the interval and the name, and next writes everything back to the
 * wizard context and moves on to counter selection. getContentPanel must run before display, since
 * it creates the widgets.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.client.ServerInstance;
import com.talnoro.ghviewer.client.applicationconfig.ApplicationConfig;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
import com.talnoro.ghviewer.wizard.PictureWizardPanel;
import com.talnoro.ghviewer.wizard.WizardPanel;
import com.talnoro.multiwaysplitpane.ObjectFactoryMgr;
import com.talnoro.utils.genericGUI.DateTimeChooser.DateTimeChooser;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Gathers the configuration details of the new dataset
 *
 */
public class NewDatasetPanel extends PictureWizardPanel implements ItemListener
{
	private JTextField m_datasetName;
	private JTextArea m_chartTitle;
	
	private JCheckBox m_realtime;
	private JCheckBox m_slidingWindow;
	private JCheckBox m_delta;
	/**
	 * Delta window in milliseconds; 0 means not yet computed, and next fills it from the start
	 * time when Delta is in effect.
	 */
	private long m_deltaInterval = 0;
	
	private DateTimeChooser	m_start;
	private DateTimeChooser	m_end;
	
	private JLabel m_startLbl;
	private JLabel m_endLbl;
	
	/**
	 * Set by display; itemStateChanged consults it to warn when Realtime is chosen with no server.
	 */
	private boolean m_isServerRunning = false;
	
	@Override
	public JPanel getContentPanel()
	{
		m_datasetName = new JTextField(X_getUniqueDatasetName());
		m_chartTitle = new JTextArea();
		m_chartTitle.setWrapStyleWord(true);
		m_chartTitle.setLineWrap(true);
		m_chartTitle.setBorder(m_datasetName.getBorder());
		
		m_realtime = new JCheckBox("Realtime");
		m_delta = new JCheckBox("Delta based", true);
		m_slidingWindow = new JCheckBox("Sliding Window", false);
		
		// Clicks fire action events, which re-run X_buildState so enabled states track the boxes;
		// programmatic setSelected fires none, hence the explicit calls at the end of
		// getContentPanel and display.
		ActionListener select = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				X_buildState();
			}
		};
		
		m_realtime.addActionListener(select);
		
		m_delta.addActionListener(select);
		m_slidingWindow.addActionListener(select);
		m_delta.addItemListener(this);
		m_realtime.addItemListener(this);
		X_setupDateChoosers();

		double[][] cells = {
			// cols
			{8, -2, 8, -2, 8, -1, 8},
			// rows
			{5, -2, 5, -2, 5, -2, 5, -2, 5, -1, -1}
		};

		JPanel panel = new JPanel(new TableLayout(cells));
		panel.add(m_realtime, "1, 3");
		panel.add(m_delta, "3, 3");
		panel.add(m_slidingWindow, "5, 3");
		panel.add(m_startLbl, "1, 5");
		panel.add(m_start, "3, 5, 5, 5");
		panel.add(m_endLbl, "1, 7");
		panel.add(m_end, "3, 7, 5, 7");
		panel.add(new JLabel("Chart Title"), "1, 9, l, t");
		panel.add(m_chartTitle, "3, 9, 5, 9");
		panel.setBorder(new TitledBorder("Configure new dataset details"));
		
		X_buildState();
		
		return panel;
	}

	/**
	 * Sliding Window is usable only in realtime, and a selected sliding window disables Delta. For
	 * example Realtime on with Sliding Window on leaves Delta disabled, while Realtime off
	 * disables Sliding Window and re-enables Delta.
	 */
	private void X_buildState()
	{
		m_slidingWindow.setEnabled(m_realtime.isSelected());
		if (m_slidingWindow.isEnabled()) {
			m_delta.setEnabled(!m_slidingWindow.isSelected());
		}
		else {
			m_delta.setEnabled(true);
		}
	}
	
	private void X_setupDateChoosers()
	{
		TimeZone tz = ApplicationConfig.CFG.getClientTimeZone();
		
		// The default interval is the last hour: start is now minus one hour and end is now, both
		// in the configured client time zone.
		Calendar cal = Calendar.getInstance(tz);
		cal.add(Calendar.HOUR, -1);
		m_start = new DateTimeChooser(cal);
		m_start.getDateChooser().setWidth(100);
		m_start.getTimeChooser().setWidth(100);
		
		cal = Calendar.getInstance(tz);
		m_end = new DateTimeChooser(cal);
		m_end.getDateChooser().setWidth(100);
		m_end.getTimeChooser().setWidth(100);
		
		m_startLbl = new JLabel("Interval Start");
		m_endLbl = new JLabel("Interval End");
	}

	/**
	 * Picks the lowest free "DatasetN" among existing component source names; with Dataset1 and
	 * Dataset2 taken it returns Dataset3, and with only Dataset2 taken it returns Dataset1.
	 */
	private String X_getUniqueDatasetName()
	{
		ObjectFactoryMgr f  = (ObjectFactoryMgr)wizardContext.getAttribute("OBJ_FACTORY_MGR");
		Set names = f.getComponentSources().keySet();
		int i = 1;
		while (names.contains("Dataset" + i)){
			i++;
		}
		return "Dataset" + i;
	}

	public void display()
	{
		String dbId = (String)wizardContext.getAttribute("DATABASE_ID");
		m_isServerRunning = isServerRunning(dbId);
		m_realtime.setEnabled(m_isServerRunning);
		// A stored Realtime choice is applied only when the checkbox is enabled, that is, when the
		// server answered the ping.
		Boolean realTime = (Boolean)getWizardContext().getAttribute("REALTIME");
		if (realTime != null) {
			if (m_realtime.isEnabled()) {
				m_realtime.setSelected(realTime.booleanValue());
			}
		}
		Long deltaInterval = (Long)getWizardContext().getAttribute("DELTA");
		if (deltaInterval != null) {
			m_deltaInterval = deltaInterval.longValue();
			// Delta is shown checked exactly when a positive interval was stored.
			m_delta.setSelected(m_deltaInterval > 0);
		}
		Boolean slidingWindow = (Boolean)getWizardContext().getAttribute("SLIDINGWINDOW");
		if (slidingWindow != null) {
			m_slidingWindow.setSelected(slidingWindow.booleanValue());
		}
		
		TimeZone tz = ApplicationConfig.CFG.getClientTimeZone();
		Date start = (Date)getWizardContext().getAttribute("START_INTERVAL");
		if (start != null) {
			Calendar cal = Calendar.getInstance(tz);
			cal.setTime(start);
			m_start.setCalendar(cal);
		}
		Date end = (Date)getWizardContext().getAttribute("END_INTERVAL");
		if (end != null) {
			Calendar cal = Calendar.getInstance(tz);
			cal.setTime(end);
			m_end.setCalendar(cal);
		}
		
		String chartTitle = (String)getWizardContext().getAttribute("CHART_TITLE");
		if (chartTitle != null) {
			m_chartTitle.setText(chartTitle);
		}
		
		X_buildState();
	}

	public boolean hasNext()
	{
		return true;
	}

	public boolean validateNext(List list)
	{
		// Errors are added to the caller's list, and the step passes only if the list ends up
		// empty; equal start and end count as invalid.
		if (m_end.getCalendar().getTimeInMillis() <= m_start.getCalendar().getTimeInMillis()) {
			list.add("Start Interval date must be less than the End Interval date.");
		}
		ObjectFactoryMgr f  = (ObjectFactoryMgr)wizardContext.getAttribute("OBJ_FACTORY_MGR");
		if (f.componentSourceExists(m_datasetName.getText())) {
			list.add("The dataset name should be unique.");
		}
		return list.isEmpty();
	}

	public WizardPanel next()
	{
		wizardContext.setAttribute("START_INTERVAL", m_start.getCalendar().getTime());
		wizardContext.setAttribute("END_INTERVAL", m_end.getCalendar().getTime());
		wizardContext.setAttribute("REALTIME", new Boolean(m_realtime.isSelected()));
		// Sliding window is stored as true only when its box is enabled, which requires Realtime,
		// so a leftover tick without Realtime is dropped.
		wizardContext.setAttribute("SLIDINGWINDOW", new Boolean(m_slidingWindow.isEnabled() && m_slidingWindow.isSelected()));
		// Computed once, from now back to the chosen start; with the default start an hour ago it
		// comes to about 3,600,000 ms. Toggling Delta resets it to 0 in itemStateChanged, so it is
		// recomputed from the current start the next time Delta is on.
		if (m_delta.isEnabled() && m_delta.isSelected() && m_deltaInterval == 0) {
			m_deltaInterval = System.currentTimeMillis() - m_start.getCalendar().getTimeInMillis();
		}
		wizardContext.setAttribute("DELTA", new Long(m_deltaInterval));
		wizardContext.setAttribute("DATASET_ID", m_datasetName.getText());
		wizardContext.setAttribute("CHART_TITLE", m_chartTitle.getText());
		
		return new SelectCountersPanel();
	}

	public boolean canFinish()
	{
		return false;
	}

	public boolean validateFinish(List list)
	{
		return false;
	}

	public void finish()
	{
	}

	/**
	 * Selecting Realtime locks the end time to now, and clearing it unlocks the end field;
	 * selecting Realtime without a running server only shows a warning and leaves the end field
	 * editable.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		if (e.getSource() == m_realtime) {
			String dbId = (String)wizardContext.getAttribute("DATABASE_ID");
			if (m_realtime.isSelected()) {
				if (!m_isServerRunning) {
					JOptionPane.showMessageDialog(this, "There is no data collection server running for database '" + dbId + "'", "No data collection server found", JOptionPane.WARNING_MESSAGE);
					return;
				}
				m_endLbl.setEnabled(false);
				m_end.setEnabled(false);
				m_end.setDateTime(new Date());
			}
			else {
				m_endLbl.setEnabled(true);
				m_end.setEnabled(true);
			}
		}
		else if (e.getSource() == m_delta) {
			m_deltaInterval = 0;
		}
	}
	
	/**
	 * Returns false when the registry has no server instance for the id, otherwise the result of
	 * pinging it.
	 */
	protected boolean isServerRunning(String dbId)
	{
		DBProfileRegistry	registry = (DBProfileRegistry)wizardContext.getAttribute("DB_PROFILE_REGISTRY");
		ServerInstance si = registry.getServerInstance(dbId);
		if (si == null) {
			return false;
		}
		return si.pingServerInstance();
	}
}
