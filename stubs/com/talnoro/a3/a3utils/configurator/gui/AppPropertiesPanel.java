// Stand-in for the a3 configurator's AppPropertiesPanel (com.talnoro.a3 a3utils), which is not
// served here. It shows an application's settings, plus the tester settings unless a subclass
// hides them.
package com.talnoro.a3.a3utils.configurator.gui;

import java.awt.BorderLayout;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A table of the application's properties (name, value); below it the tester components, left
 * out when {@link #hideTesterComponents()} returns true.
 */
public class AppPropertiesPanel extends JPanel
{
    public AppPropertiesPanel(Properties appConfig)
    {
        super(new BorderLayout());
        DefaultTableModel model = new DefaultTableModel(new Object[] {"Property", "Value"}, 0);
        for (String name : new TreeSet<String>(appConfig.stringPropertyNames()))
        {
            model.addRow(new Object[] {name, appConfig.getProperty(name)});
        }
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        if (!hideTesterComponents())
        {
            add(new JCheckBox("Enable the tester components"), BorderLayout.SOUTH);
        }
    }

    /**
     * @return true to leave the tester components out; false here.
     */
    public boolean hideTesterComponents()
    {
        return false;
    }
}
