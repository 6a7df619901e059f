/*
 * Lets the user pick a database profile for a new rules editor from the registry in the wizard
 * context, then stores it as DATABASE_ID and hands over to the naming panel. Finishing is never
 * offered here.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
import com.talnoro.ghviewer.wizard.PictureWizardPanel;
import com.talnoro.ghviewer.wizard.WizardPanel;

import info.clearthought.layout.TableLayout;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Gathers the configuration details of the new rules editor
 *
 */
public class NewRulesEditorPanel extends PictureWizardPanel
{
	private JComboBox	m_dbIds;
	
	@Override
	public JPanel getContentPanel()
	{
		m_dbIds = new JComboBox();
		// Profile names appear in the registry set's iteration order; an empty registry leaves the
		// combo empty and next stores null.
		DBProfileRegistry registry = (DBProfileRegistry)wizardContext.getAttribute("DB_PROFILE_REGISTRY");
		Set profileNames = registry.getProfileNames();
		for (Iterator it = profileNames.iterator(); it.hasNext(); ) {
			String name = (String)it.next();
			m_dbIds.addItem(name);
		}
		// Margins of 8 and 5 pixels surround a preferred-width label column (-2) and a combo
		// column that fills the remaining width (-1).
		double[][] cells = {
			// cols
			{8, -2, 8, -1, 8},
			// rows
			{5, -2, 5}
		};
		JPanel panel = new JPanel(new TableLayout(cells));
		panel.add(new JLabel("Select Database/Server"), "1, 1");
		panel.add(m_dbIds, "3, 1");
		panel.setBorder(new TitledBorder("Configure new rules editor details"));
		return panel;
	}

	public void display()
	{
	}

	public boolean hasNext()
	{
		return true;
	}

	/**
	 * No checks are made, so next runs even with nothing selected.
	 */
	public boolean validateNext(List list)
	{
		return true;
	}

	/**
	 * Always returns a new NameWizardPanel, so this panel never ends the wizard.
	 */
	public WizardPanel next()
	{
		wizardContext.setAttribute("DATABASE_ID", m_dbIds.getSelectedItem());
		return new NameWizardPanel();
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
}
