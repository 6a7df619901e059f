/*
 * Serves as the closing wizard step: it shows a completion message and, on finish, stores the name
 * field's text under COMPONENT_NAME. It has no next step and can always finish, as validateFinish
 * defers to validateNext, which accepts any input. X_datasetExists checks a name against every
 * component source held by the OBJ_FACTORY_MGR attribute.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.wizard.PictureWizardPanel;
import com.talnoro.ghviewer.wizard.WizardPanel;
import com.talnoro.multiwaysplitpane.ComponentSource;
import com.talnoro.multiwaysplitpane.ObjectFactoryMgr;

import info.clearthought.layout.TableLayout;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * <H1>Synopsis</H1> This is the final step of the wizard. It shows a completion
 * message and stores the component name on finish.
 */

public class NameWizardPanel extends PictureWizardPanel {

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.wizard.WizardPanel#getContentPanel()
     */
    public JPanel getContentPanel() {

        // The field starts from the current COMPONENT_NAME attribute; a missing attribute gives an
        // empty field, since JTextField treats null text as empty.
        m_name = new JTextField((String) wizardContext.getAttribute("COMPONENT_NAME"));
        m_name.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
            }
        });

        // One PREFERRED row framed by 5-pixel gaps holds the message label.
        double[][] cells = {
                { 8, TableLayout.PREFERRED, 8, TableLayout.FILL, 8 },
                { 5, TableLayout.PREFERRED, 5 }
        };

        JPanel panel = new JPanel(new TableLayout(cells));
        panel.add(new JLabel("Wizard completed! Click Finish to return to workspace."), "1, 1");
        panel.setBorder(new EtchedBorder());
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
        return false;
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
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.wizard.WizardPanel#canFinish()
     */
    public boolean canFinish() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.wizard.WizardPanel#validateFinish(java.util.List)
     */
    public boolean validateFinish(java.util.List list) {
        return validateNext(list);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.wizard.WizardPanel#finish()
     */
    public void finish() {
        // Writes the field's text as it stands, which is the seeded name unless the field was
        // changed.
        wizardContext.setAttribute("COMPONENT_NAME", m_name.getText());
    }

    /**
     * Walks the component sources of the OBJ_FACTORY_MGR attribute and returns true on the first
     * whose name equals the given one, by exact and case-sensitive comparison.
     */
    private boolean X_datasetExists(String name) {

        ObjectFactoryMgr objMgr = (ObjectFactoryMgr) wizardContext.getAttribute("OBJ_FACTORY_MGR");

        Map mp = objMgr.getComponentSources();
        Iterator it = mp.values().iterator();
        ComponentSource cs;
        while (it.hasNext()) {
            cs = (ComponentSource) it.next();
            if (cs.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    private JTextField m_name;
}
