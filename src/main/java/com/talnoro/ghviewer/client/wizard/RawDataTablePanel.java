/*
 * A wizard step that picks a database profile and one of its datasources for a raw data table. The
 * database combo is filled from the profile names in the DB_PROFILE_REGISTRY context attribute.
 * Choosing a database rebuilds the datasource combo through X_subSourceList. next() writes
 * DATABASE_ID and SUBSOURCE_ID into the wizard context and moves on to NameWizardPanel. The panel
 * never offers Finish.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.client.DataStore;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
import com.talnoro.ghviewer.wizard.PictureWizardPanel;
import com.talnoro.ghviewer.wizard.WizardPanel;

import info.clearthought.layout.TableLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A wizard panel for the selection of raw data table
 */
public class RawDataTablePanel extends PictureWizardPanel implements ItemListener {

	// the user interface fields
	private JComboBox m_dbIds;
	private JComboBox m_rawDataTables;

	public JPanel getContentPanel() {
		
		// TableLayout spec where -2 is preferred size and -1 fills the remaining space; the 8- and
		// 5-pixel gap tracks put components at the odd indexes 1 and 3.
		double[][] cells = {
				{8, -2, 8, -1, 8},
				{5, -2, 5, -2, 5}
			};
		
		m_dbIds = new JComboBox();
		// The listener is attached before the combo is filled, so adding the first profile name
		// can fire a SELECTED event while m_rawDataTables is still null, which is why
		// itemStateChanged checks it.
		m_dbIds.addItemListener(this);
		DBProfileRegistry registry = (DBProfileRegistry) wizardContext.getAttribute("DB_PROFILE_REGISTRY");

		Set<String> profileNames = registry.getProfileNames();
		for (String name : profileNames)
		{
			m_dbIds.addItem(name);
		}
		
		// The datasource list is first built from whichever profile name the registry's set yields
		// first, and rebuilt when another database is selected.
		m_rawDataTables = new JComboBox (X_subSourceList ((String)m_dbIds.getItemAt(0)));
		
		JPanel panel = new JPanel (new TableLayout (cells));
		
		panel.add(new JLabel ("Select database"), "1, 1");
		panel.add(m_dbIds, "3, 1");
		
		panel.add(new JLabel ("Select datasource"), "1, 3");
		panel.add(m_rawDataTables, "3, 3");
		
		panel.setBorder(new TitledBorder("Select the datasource for the Raw Data table"));
		
		return panel;
	}

	public void display() {
		
		
	}

	public boolean hasNext() {
		return true;
	}

	public boolean validateNext(List list) {
		// Next is allowed only when a datasource is selected, so a database with no stored
		// datasources keeps the wizard on this step.
		return m_rawDataTables.getSelectedItem() != null;
	}

	public WizardPanel next() {
		// DATABASE_ID receives the profile name string, while SUBSOURCE_ID receives the
		// SubSourceId unwrapped from the item rather than the item itself.
		wizardContext.setAttribute("DATABASE_ID", m_dbIds.getSelectedItem());
		
		SubSourceItem ssItem = (SubSourceItem) m_rawDataTables.getSelectedItem();
		wizardContext.setAttribute("SUBSOURCE_ID", ssItem.ss);
		
		return new NameWizardPanel();
	}

	public boolean canFinish() {
		return false;
	}

	public boolean validateFinish(List list) {
		return false;
	}

	public void finish() {
		
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED && m_rawDataTables != null) {
			// Only the SELECTED half of a selection change is handled, so each switch of database
			// rebuilds the list once; swapping in a new model drops the previous datasource
			// choice.
			m_rawDataTables.setModel(new DefaultComboBoxModel(X_subSourceList((String) e.getItem())));
		}
	}

    /**
     * Builds one SubSourceItem per datasource name held in the profile's DataStore, in the
     * DataStore's order, resolving each name to its sub source id through the profile's plugin
     * instances.
     */
    private Object[] X_subSourceList (String dbId) 
	{
		DBProfile profile = ((DBProfileRegistry) wizardContext.getAttribute("DB_PROFILE_REGISTRY")).getProfile(dbId);

		DataStore dStore = profile.getDataStore();
		
	    String[] datasources = dStore.getStoredDatasources();
	
	    DBPluginInstancesDetails dbPlugins = profile.getPluginInstances();
	    
	    Object[] arr = new Object[datasources.length];
	
	    for (int i=0 ;i < arr.length ; i++) 
		{
			arr[i] = new SubSourceItem(dbPlugins.getSubSourceId(datasources[i]));                
	    }
		
		return arr;
    }

	
}
