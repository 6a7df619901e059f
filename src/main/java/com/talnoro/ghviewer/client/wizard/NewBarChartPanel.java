/*
 * Builds the Swing form for a Top-N bar chart and moves its settings through the shared wizard
 * context. Choosing a database profile refills the subsource combo, choosing a subsource refills
 * the counter combo, and choosing a counter fills the read-only Id, Name and Description fields,
 * all routed through itemStateChanged. getContentPanel must run first, since it creates every
 * widget and reads the profile registry from the context. display then restores earlier choices,
 * and next stores them back under the same keys. The showNext flag decides whether the wizard
 * moves on to a naming panel or finishes here.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
import com.talnoro.ghviewer.wizard.PictureWizardPanel;
import com.talnoro.ghviewer.wizard.WizardPanel;
import com.talnoro.wizard.WizardContext;

import info.clearthought.layout.TableLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Gathers the configuration details of the Top-N Bar Chart
 *
 */
public class NewBarChartPanel extends PictureWizardPanel implements ItemListener
{
	/**
	 * Lists the profile names of the registry; its selection drives the subsource and counter
	 * combos below.
	 */
	private JComboBox	m_dbIds;
	
	private JComboBox 				m_subsources;
	private JComboBox 				m_counters;
	
	private JFormattedTextField	m_period;
	private JFormattedTextField	m_calcPeriod;
	private JFormattedTextField	m_maxRows;
	private JTextField			m_id;
	private JTextField			m_name;
	private JTextArea			m_description;
	/**
	 * When true the panel hands on to NameWizardPanel and cannot finish; when false next returns
	 * null and canFinish and validateFinish return true.
	 */
	private boolean				m_showNext = true;
	
	private DBProfileRegistry	m_dbProfileRegistry;
	/**
	 * Profile for the current m_dbIds selection, replaced each time the subsource combo is
	 * rebuilt.
	 */
	private DBProfile			m_dbProfile;
	
	/**
	 * Keeps focus in a formatted field while its text does not parse to a value, so an unparseable
	 * number cannot be left behind; other components always pass.
	 */
	private class ValueVerifier extends InputVerifier
	{
		@Override
		public boolean verify(JComponent input)
		{
			if (input instanceof JFormattedTextField) {
				JFormattedTextField ftf = (JFormattedTextField)input;
				return ftf.isEditValid();
			}
			return true;
		}
		
		@Override
		public boolean shouldYieldFocus(JComponent input)
		{
            return verify(input);
        }
    }	
	
	public NewBarChartPanel()
	{
		this(true);
	}
	
	public NewBarChartPanel(boolean showNext)
	{
		 m_showNext = showNext;
	}
	

	@Override
	public JPanel getContentPanel()
	{
		m_id = new JTextField();
		m_name = new JTextField();
		m_description = new JTextArea();
		m_id.setEditable(false);
		m_name.setEditable(false);
		m_description.setBorder(m_name.getBorder());
		m_description.setEditable(false);
		m_description.setLineWrap(true);
		m_description.setWrapStyleWord(true);
		
		// Each numeric field starts with a default (60 seconds for both periods, 10 bars), and its
		// value type follows from that initial Long or Integer.
		m_calcPeriod = new JFormattedTextField(new Long(60));
		m_calcPeriod.setInputVerifier(new ValueVerifier());
		m_period = new JFormattedTextField(new Long(60));
		m_period.setInputVerifier(new ValueVerifier());
		m_maxRows = new JFormattedTextField(new Integer(10));
		m_maxRows.setInputVerifier(new ValueVerifier());
		m_dbIds = new JComboBox();
		m_dbIds.addItemListener(this);
		m_subsources = new JComboBox();
		m_subsources.addItemListener(this);
		m_counters = new JComboBox();
		m_counters.addItemListener(this);
		
		// The registry is read from the wizard context under this key; addItem on the empty combo
		// selects the first profile added, which X_updateSubSourceCombo then reads.
		m_dbProfileRegistry = (DBProfileRegistry)wizardContext.getAttribute("DB_PROFILE_REGISTRY");
		Set profileNames = m_dbProfileRegistry.getProfileNames();
		for (Iterator it = profileNames.iterator(); it.hasNext(); ) {
			String name = (String)it.next();
			m_dbIds.addItem(name);
		}		
		
		X_updateSubSourceCombo();
		
		// In TableLayout, -2 is preferred size and -1 fills the remaining space; the 8-pixel
		// columns and 5-pixel rows are gaps, so components sit at odd indices.
		double[][] cells = {
			// cols
			{8, -2, 8, -1, 8, -2, 8, -1, 8},
			// rows
			{5, -2, 5, -1, 5}
		};
		
		JPanel details = new JPanel(new TableLayout(cells));
		details.add(new JLabel("Id"), "1, 1");
		details.add(m_id, "3, 1");
		details.add(new JLabel("Name"), "5, 1");
		details.add(m_name, "7, 1");
		// "l, t" pins the label to the top left so it stays beside the first line of a tall
		// description; the text area spans columns 3 through 7.
		details.add(new JLabel("Description"), "1, 3, l, t");
		details.add(m_description, "3, 3, 7, 3");
		details.setBorder(new TitledBorder("Counter Details"));
		
		// The 0.2 row takes a fifth of the leftover height as a spacer before the details box,
		// which fills the rest across columns 1 to 3.
		cells = new double[][] {
			// cols
			{8, -2, 8, -1, 8},
			// rows
			{5, -2, 5, -2, 5, -2, 5, -2, 5, -2, 5, -2, 0.2, -1, 5}
		};
		JPanel panel = new JPanel(new TableLayout(cells));
		panel.add(new JLabel("Database/Server Id"), "1, 1");
		panel.add(m_dbIds, "3, 1");
		panel.add(new JLabel("MRV"), "1, 3");
		panel.add(m_subsources, "3, 3");
		panel.add(new JLabel("Bar Value Counter"), "1, 5");
		panel.add(m_counters, "3, 5");
		panel.add(new JLabel("Chart Refresh Period (in secs)"), "1, 7");
		panel.add(m_period, "3, 7");
		panel.add(new JLabel("Calculation Period (in secs)"), "1, 9");
		panel.add(m_calcPeriod, "3, 9");
		panel.add(new JLabel("Max Top-N bars"), "1, 11");
		panel.add(m_maxRows, "3, 11");
		panel.add(details, "1, 13, 3, 13");
		panel.setBorder(new TitledBorder("Configure Top-N Bar Chart"));
		return panel;
	}

	/**
	 * Each of the three combos reports here; a profile change rebuilds subsources, which in turn
	 * rebuilds counters, so one selection cascades down to the detail fields.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		if (e.getSource() != m_dbIds) {
			if (e.getSource() == m_subsources) {
				SubSourceItem ss = (SubSourceItem)m_subsources.getSelectedItem();
				X_updateCountersList(ss);
			}
			else if (e.getSource() == m_counters) {
				X_updateFields((CounterItem)m_counters.getSelectedItem());
			}
		}
		else {
			X_updateSubSourceCombo();
		}
	}

	private void X_updateFields(final CounterItem ci)
	{
		// Null when the counter combo is empty, in which case the detail fields keep their
		// previous text.
		if (ci == null) {
			return;
		}
		m_id.setText(ci.ctr.getId());
		m_name.setText(ci.ctr.getName());
		m_description.setText(ci.ctr.getDescription());
	}

	/**
	 * Only subsources with at least one counter passing the same getMatchingCounters filter used
	 * in X_updateCountersList are listed, so any listed subsource yields a non-empty counter
	 * combo.
	 */
	private void X_updateSubSourceCombo()
	{
		String selectedProfileName = (String)m_dbIds.getSelectedItem();
		
		m_dbProfile = m_dbProfileRegistry.getProfile(selectedProfileName);
		
		m_subsources.removeAllItems();
		DBPluginInstancesDetails details = m_dbProfile.getPluginInstances();
		Collection subSources = details.getAllSubSources();
		for (Iterator i = subSources.iterator(); i.hasNext(); ) {
			SubSourceId ss = (SubSourceId)i.next();
			List ctrs = ss.getSubCoreDetail().getTimeSeries();
			if (!Counter.getMatchingCounters(256, ctrs).isEmpty()) {
				m_subsources.addItem(new SubSourceItem(ss));
			}
		}
		// getItemAt returns null when no subsource qualified, and X_updateCountersList then leaves
		// the counter combo untouched.
		SubSourceItem ss = (SubSourceItem)m_subsources.getItemAt(0);
		X_updateCountersList(ss);
	}

	/**
	 * Rebuilds the counter combo from the subsource's time series and shows the first counter's
	 * details; a null subsource leaves everything as it was.
	 */
	private void X_updateCountersList(SubSourceItem ss)
	{
		if (ss == null) {
			return;
		}
		m_counters.removeAllItems();
		List ctrs = Counter.getMatchingCounters(256, ss.ss.getSubCoreDetail().getTimeSeries());
		for (Iterator i = ctrs.iterator(); i.hasNext(); ) {
			Counter c = (Counter)i.next();
			m_counters.addItem(new CounterItem(c, ss.ss));
		}
		X_updateFields((CounterItem)m_counters.getItemAt(0));
	}

	public void display()
	{
		WizardContext wc = getWizardContext();
		String dbId = (String)wc.getAttribute("DATABASE_ID");
		SubSourceId ssId = (SubSourceId)wc.getAttribute("SUBSOURCE_ID");
		ICounter ctr = (ICounter)wc.getAttribute("BAR_COUNTER");
		Number period = (Number)wc.getAttribute("BAR_PERIOD");
		Number calcPeriod = (Number)wc.getAttribute("BAR_CALC_PERIOD");
		Number maxRows = (Number)wc.getAttribute("BAR_MAX_ROWS");
		// Nothing is restored unless all six values were stored, which next does together.
		if (dbId == null || ssId == null || ctr == null || period == null || calcPeriod == null || maxRows == null) {
			return;
		}
		
		// Selection order matters: setting the profile rebuilds the subsource combo, and choosing
		// a subsource rebuilds the counter combo, so each search runs over items that belong to
		// the previous choice.
		m_dbIds.setSelectedItem(dbId);
		for (int i=0; i<m_subsources.getItemCount(); i++) {
			SubSourceItem ssi = (SubSourceItem)m_subsources.getItemAt(i);
			// Items are fresh wrappers after each rebuild, so matching is by unique id rather than
			// by object.
			if (ssi.ss.getUniqueId().equals(ssId.getUniqueId())) {
				m_subsources.setSelectedItem(ssi);
			}
		}
		for (int i=0; i<m_counters.getItemCount(); i++) {
			CounterItem ci = (CounterItem)m_counters.getItemAt(i);
			if (ci.ctr.getId().equals(ctr.getId())) {
				m_counters.setSelectedItem(ci);
			}
		}
		m_period.setValue(period);
		m_calcPeriod.setValue(calcPeriod);
		m_maxRows.setValue(maxRows);
	}

	public boolean hasNext()
	{
		return m_showNext;
	}

	/**
	 * The message list is not filled; the step is allowed once both a subsource and a counter are
	 * selected.
	 */
	public boolean validateNext(List list)
	{
		return m_subsources.getSelectedItem() != null && m_counters.getSelectedItem() != null;
	}

	/**
	 * Stores the choices under the keys display reads, so returning to this panel restores them;
	 * the casts below rely on the non-null selections that validateNext checks.
	 */
	public WizardPanel next()
	{
		SubSourceItem ss = (SubSourceItem)m_subsources.getSelectedItem();
		CounterItem ci = (CounterItem)m_counters.getSelectedItem();
		wizardContext.setAttribute("SUBSOURCE_ID", ss.ss);
		wizardContext.setAttribute("DATABASE_ID", m_dbIds.getSelectedItem());
		wizardContext.setAttribute("BAR_COUNTER", ci.ctr);
		wizardContext.setAttribute("BAR_PERIOD", m_period.getValue());
		wizardContext.setAttribute("BAR_CALC_PERIOD", m_calcPeriod.getValue());
		wizardContext.setAttribute("BAR_MAX_ROWS", m_maxRows.getValue());
		
		if (m_showNext) {
			return new NameWizardPanel();
		}
		else {
			return null;
		}
	}

	/**
	 * Finishing is offered only when this is the last panel.
	 */
	public boolean canFinish()
	{
		return !m_showNext;
	}

	public boolean validateFinish(List list)
	{
		return !m_showNext;
	}

	public void finish()
	{
	}
}
