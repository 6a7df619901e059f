/*
 * Lets the user pick a database profile and then one of its sub sources, filling read-only fields
 * with that entry's most recent value description and its plugin's id, version, provider and
 * description. Choosing a profile in m_dbIds rebuilds the m_mrvs combo through X_updateMRVCombo,
 * and choosing an entry there refreshes the fields through X_updateFields. m_profile holds the
 * current profile and is shared by both methods, since the plugin details are looked up in it.
 * next() stores the chosen MRVItem and profile name in the wizard context.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.MostRecentValue;
import com.talnoro.ghviewer.Plugin;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
import com.talnoro.ghviewer.wizard.PictureWizardPanel;
import com.talnoro.ghviewer.wizard.WizardPanel;

import info.clearthought.layout.TableLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * <H1>Synopsis</H1> This class represents the panel in the wizard that shows
 * the mrv details and allows the user to select one.
 */

public class MRVWizardPanel extends PictureWizardPanel implements ItemListener {

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.wizard.WizardPanel#getContentPanel()
     */
    public JPanel getContentPanel() {

        // The listener is added before the names are, so the first addItem selects that name and
        // fires an item event; the m_mrvs null check in itemStateChanged is what lets that pass.
        m_dbIds = new JComboBox();
        m_dbIds.addItemListener(this);

        m_profileRegistry = (DBProfileRegistry) wizardContext.getAttribute("DB_PROFILE_REGISTRY");
        Set<String> profileNames = m_profileRegistry.getProfileNames();
        for (String name : profileNames) {
            m_dbIds.addItem(name);
        }

        // All detail fields must exist before X_updateMRVCombo runs, because filling the combo
        // calls X_updateFields.
        m_mrvDesc = new JTextArea();
        m_mrvDesc.setWrapStyleWord(true);
        m_mrvDesc.setLineWrap(true);

        m_pluginId = new JTextField();

        m_version = new JTextField();

        m_provider = new JTextField();

        m_pluginDesc = new JTextArea();
        m_pluginDesc.setWrapStyleWord(true);
        m_pluginDesc.setLineWrap(true);

        m_mrvs = new JComboBox();
        m_mrvs.addItemListener(this);
        X_updateMRVCombo();

        // Rows 5 and 13 use FILL so the two description areas take the leftover height; the "l, t"
        // constraints pin their labels to the top left of those rows.
        double[][] cells = { { 8, TableLayout.PREFERRED, 8, TableLayout.FILL, 8 },
                { 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5,
                        TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                        TableLayout.FILL, 5 } };

        JPanel panel = new JPanel(new TableLayout(cells));

        JLabel lbl = new JLabel("Description");
        lbl.setVerticalTextPosition(JLabel.TOP);

        panel.add(new JLabel("Database/Server Id"), "1, 1");
        panel.add(m_dbIds, "3, 1");
        panel.add(new JLabel("MRV"), "1, 3");
        panel.add(m_mrvs, "3, 3");
        panel.add(lbl, "1, 5, l, t");
        panel.add(m_mrvDesc, "3, 5");

        panel.add(new JLabel("Plugin Id"), "1, 7");
        panel.add(m_pluginId, "3, 7");

        panel.add(new JLabel("Version"), "1, 9");
        panel.add(m_version, "3, 9");

        panel.add(new JLabel("Provider"), "1, 11");
        panel.add(m_provider, "3, 11");

        lbl = new JLabel("Description");
        lbl.setVerticalTextPosition(JLabel.TOP);

        panel.add(lbl, "1, 13, l, t");
        panel.add(m_pluginDesc, "3, 13");

        panel.setBorder(new TitledBorder("Choose MRV Component"));

        return panel;
    }

    /**
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent e) {

        // Events from m_dbIds rebuild the entry combo; every other event comes from m_mrvs and
        // shows the newly selected entry.
        if (e.getSource() == m_dbIds) {

            // the MRV combo does not exist yet while the database ids are filled in
            if (m_mrvs != null) {
                X_updateMRVCombo();
            }

        } else {
            // Removing all items fires events while the combo is empty, so the selection can be
            // null here.
            MRVItem m = (MRVItem) m_mrvs.getSelectedItem();
            if (m != null) {
                X_updateFields(m.mrv);
            }
        }
    }

    /**
     * m_profile is set before the combo is cleared and refilled because those changes fire item
     * events that call X_updateFields, which reads the plugin details from m_profile.
     */
    private void X_updateMRVCombo() {

        String selectedProfileName = (String) m_dbIds.getSelectedItem();

        m_profile = m_profileRegistry.getProfile(selectedProfileName);

        m_mrvs.removeAllItems();

        DBPluginInstancesDetails details = m_profile.getPluginInstances();
        Collection subSources = details.getAllSubSources();
        Iterator it = subSources.iterator();
        while (it.hasNext()) {
            SubSourceId ss = (SubSourceId) it.next();
            // The first item added to the emptied combo becomes its selection and fires an event,
            // so the fields are filled once by that event and once more by the call below.
            m_mrvs.addItem(new MRVItem(ss));
        }

        MRVItem m = (MRVItem) m_mrvs.getItemAt(0);
        if (m != null) {
            X_updateFields(m.mrv);
        }
    }

    /**
     * The plugin is found by the entry's plugin id in the current profile's plugin map.
     */
    private void X_updateFields(MostRecentValue mrv) {

        m_mrvDesc.setText(mrv.getDescription());
        m_mrvDesc.setEditable(false);

        DBPluginInstancesDetails details = m_profile.getPluginInstances();
        Plugin plugin = details.getDbPlugins().get(mrv.getPluginId());

        m_pluginId.setText(mrv.getPluginId());
        m_pluginId.setEditable(false);

        m_version.setText(plugin.getVersion());
        m_version.setEditable(false);

        m_provider.setText(plugin.getProvider());
        m_provider.setEditable(false);

        m_pluginDesc.setText(plugin.getDescription());
        m_pluginDesc.setEditable(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.wizard.WizardPanel#display()
     */
    public void display() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.wizard.WizardPanel#hasNext()
     */
    public boolean hasNext() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.wizard.WizardPanel#validateNext(java.util.List)
     */
    public boolean validateNext(java.util.List list) {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.wizard.WizardPanel#next()
     */
    public WizardPanel next() {
        // Both values are read at the moment of leaving the step, so later changes to the combos
        // on this panel are not stored.
        MRVItem mrv = (MRVItem) m_mrvs.getSelectedItem();

        wizardContext.setAttribute("MRV_ITEM", mrv);
        wizardContext.setAttribute("DATABASE_ID", m_dbIds.getSelectedItem());

        return new NameWizardPanel();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.wizard.WizardPanel#canFinish()
     */
    public boolean canFinish() {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.wizard.WizardPanel#validateFinish(java.util.List)
     */
    public boolean validateFinish(java.util.List list) {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.wizard.WizardPanel#finish()
     */
    public void finish() {
    }

    /**
     * Profile names, in the iteration order of the registry's set.
     */
    private JComboBox m_dbIds;
    /**
     * One MRVItem for each sub source of the current profile.
     */
    private JComboBox m_mrvs;
    private JTextArea m_mrvDesc;
    private JTextArea m_pluginDesc;
    private JTextField m_pluginId;
    private JTextField m_provider;
    private JTextField m_version;

    /**
     * Read from the DB_PROFILE_REGISTRY attribute when the content panel is built.
     */
    private DBProfileRegistry m_profileRegistry;
    /**
     * The profile chosen in m_dbIds, replaced on each rebuild of the entry combo.
     */
    private DBProfile m_profile;
}
