/*
 * Offers a single choice of database profile name, read from the DB_PROFILE_REGISTRY attribute,
 * for a new rules editor. next() stores the chosen name under DATABASE_ID and moves on to
 * NameWizardPanel; this step never finishes on its own.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
import com.talnoro.ghviewer.wizard.PictureWizardPanel;
import com.talnoro.ghviewer.wizard.WizardPanel;

import info.clearthought.layout.TableLayout;

import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class NewAlertTableEditorPanel extends PictureWizardPanel {

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.wizard.WizardPanel#getContentPanel()
     */
    public JPanel getContentPanel() {
        // The first name added becomes the selection; with no profiles the combo stays empty and
        // next() stores null.
        m_dbIds = new JComboBox();

        DBProfileRegistry registry = (DBProfileRegistry) wizardContext.getAttribute("DB_PROFILE_REGISTRY");
        Set<String> profileNames = registry.getProfileNames();
        for (String name : profileNames) {
            m_dbIds.addItem(name);
        }

        double[][] cells = { { 8, TableLayout.PREFERRED, 8, TableLayout.FILL, 8 },
                { 5, TableLayout.PREFERRED, 5 } };

        JPanel panel = new JPanel(new TableLayout(cells));
        panel.add(new JLabel("Select Database/Server"), "1, 1");
        panel.add(m_dbIds, "3, 1");
        panel.setBorder(new TitledBorder("Configure new rules editor details"));

        return panel;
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
        // Reads the selection only when leaving the step, so the stored value is whatever the
        // combo shows at that moment.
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
     * Filled in the registry set's iteration order each time the content panel is built.
     */
    private JComboBox m_dbIds;

}
