/*
 * First wizard step for creating a GUI component: the user picks a kind from a combo box, and
 * next() stores that kind and a unique numbered name in the shared wizard context before returning
 * the step that configures it. validateNext blocks a raw data table until some registered
 * component source is a TimeBasedDataset. Both checks read the ObjectFactoryMgr held under
 * OBJ_FACTORY_MGR in the context, so it must be set before next is pressed. This step never
 * finishes the wizard itself.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.client.plotting.TimeBasedDataset;
import com.talnoro.ghviewer.wizard.PictureWizardPanel;
import com.talnoro.ghviewer.wizard.WizardPanel;
import com.talnoro.multiwaysplitpane.ComponentSource;
import com.talnoro.multiwaysplitpane.ObjectFactoryMgr;

import info.clearthought.layout.TableLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class ChooserWizardPanel extends PictureWizardPanel {
	private HashMap m_compNames = new HashMap();

	private JComboBox m_components;

	public ChooserWizardPanel() {
		super();
	}

	public JPanel getContentPanel() {
		// Fresh ComponentItem objects are made here, so every counter starts at 0 whenever this
		// content panel is built.
		m_components = new JComboBox();
		m_components.addItem(new ComponentItem("Chart"));
		m_components.addItem(new ComponentItem("Raw Data Table"));
		m_components.addItem(new ComponentItem("MRV Table"));
		m_components.addItem(new ComponentItem("Alerts Table"));
		m_components.addItem(new ComponentItem("Rules Editor"));
		m_components.addItem(new ComponentItem("RV Summary Table"));
		m_components.addItem(new ComponentItem("EMS Server Summary"));
		m_components.addItem(new ComponentItem("Top-N Bar Chart"));
		m_components.addItem(new ComponentItem("Browser"));

		JLabel lbl = new JLabel("Choose the component to create");
		// Columns are 8-pixel margins around a label column at preferred width and a combo column
		// that fills the rest; rows are one preferred-height row between 5-pixel gaps, so "1, 1"
		// and "3, 1" address the label and combo cells.
		double[][] cells = {{8, TableLayout.PREFERRED, 8, TableLayout.FILL, 8}, {5, TableLayout.PREFERRED, 5}};
		JPanel panel = new JPanel(new TableLayout(cells));

		panel.add(lbl, "1, 1");
		panel.add(m_components, "3, 1");

		panel.setBorder(new TitledBorder("Choose GUI Component"));

		return panel;
	}

	public void display() {
	}

	public boolean hasNext() {
		return true;
	}

	public boolean validateNext(List list) {
		ComponentItem choice = (ComponentItem)m_components.getSelectedItem();

		// Only the raw data table has a precondition here; any messages the caller already put in
		// the list also make this return false.
		if (choice.name.equals("Raw Data Table") && !chartDatasetExists()) {
			list.add("There are no datasets - create a chart component first");
		}

		return list.isEmpty();
	}

	public WizardPanel next() {
		ComponentItem choice = (ComponentItem)m_components.getSelectedItem();

		wizardContext.setAttribute("CHOSEN_COMPONENT", choice.name);

		// bump the counter until the name is not used by an existing component source
		while (datasetExists(choice.name + (++choice.count))) {
		}

		// count is pre-incremented before each check, so it is at least 1: with sources named
		// Chart1 and Chart2 present the loop stops at 3 and the name is Chart3; calling next()
		// again on the same item continues from the current count.
		wizardContext.setAttribute("COMPONENT_NAME", choice.getUniqueName());

		// Kinds not matched below, such as RV Summary Table and EMS Server Summary, go to
		// NameWizardPanel.
		if (choice.name.equals("MRV Table"))
			return new MRVWizardPanel();
		else if (choice.name.equals("Rules Editor"))
			return new NewRulesEditorPanel();
		else if (choice.name.equals("Alerts Table"))
			return new NewAlertTableEditorPanel();
		else if (choice.name.equals("Chart"))
			return new FilterWizardPanel();
		else if (choice.name.equals("Raw Data Table"))
			return new RawDataTablePanel();
		else if (choice.name.equals("Top-N Bar Chart"))
			return new NewBarChartPanel();
		else if (choice.name.equals("Browser"))
			return new NewBrowserPanel();
		else if (choice.name.equals("EMS System View"))
			return new NewBrowserPanel();
		else if (choice.name.equals("RVHI System View"))
			return new NewBrowserPanel();
		else
			return new NameWizardPanel();
	}

	/**
	 * Returns true when any registered component source, whatever its type, has exactly this name.
	 */
	private boolean datasetExists(String name) {
		ObjectFactoryMgr objMgr = (ObjectFactoryMgr)wizardContext.getAttribute("OBJ_FACTORY_MGR");
		Map map = objMgr.getComponentSources();
		Iterator it = map.values().iterator();

		while (it.hasNext()) {
			ComponentSource cs = (ComponentSource)it.next();

			if (cs.getName().equals(name)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Detects a TimeBasedDataset by casting each source and swallowing the ClassCastException for
	 * the others; the first successful cast returns true, and an empty map gives false.
	 */
	private boolean chartDatasetExists() {
		ObjectFactoryMgr objMgr = (ObjectFactoryMgr)wizardContext.getAttribute("OBJ_FACTORY_MGR");
		Map map = objMgr.getComponentSources();
		Iterator it = map.values().iterator();

		while (it.hasNext()) {
			try {
				TimeBasedDataset dataset = (TimeBasedDataset)it.next();

				return true;
			}
			catch (ClassCastException e) {
			}
		}

		return false;
	}

	public boolean canFinish() {
		return false;
	}

	public boolean validateFinish(List list) {
		return false;
	}

	public void finish() {
	}

	/**
	 * Combo entry pairing a display name with a counter used to number new components; equality
	 * and hash use the name only, so the counter never affects them, and toString gives the text
	 * the combo shows.
	 */
	private static class ComponentItem {
		public int count = 0;
		public String name;

		public ComponentItem(String name) {
			this.name = name;
		}

		public boolean equals(Object obj) {
			ComponentItem ci = (ComponentItem)obj;

			if (name.equals(ci.name)) {
				return true;
			}
			else {
				return false;
			}
		}

		public int hashCode() {
			return name.hashCode();
		}

		public String getUniqueName() {
			return name + count;
		}

		public String toString() {
			return name;
		}
	}
}
