/*
 * Builds a Swing settings panel with one formatted field for the update period in milliseconds,
 * and moves that value between the field and a Config under the key "updatePeriod". buildPanel
 * must run before restoreState or saveToConfig, since it creates the field both of them use. The
 * field starts at 3000 and restoreState falls back to 3000 when the key is absent.
 * TestDatasource.prepareDatasource reads the same key.
 */
package com.talnoro.ghviewer.plugins.test;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TestConfigPanel extends JPanel implements IDatasourceConfigPanel
{
    private JFormattedTextField m_updatePeriod;

    public TestConfigPanel()
    {
    }

    public void buildPanel(final Component p_ownerFrame, final IComponentFactory p_componentFactory)
    {
        m_updatePeriod = new JFormattedTextField(Integer.valueOf(3000));
        // The verifier keeps focus in the field while its text cannot be parsed, so the user
        // cannot leave it holding an invalid edit.
        m_updatePeriod.setInputVerifier(new InputVerifier() {
            public boolean verify(JComponent input)
            {
                if (input instanceof JFormattedTextField)
                {
                    JFormattedTextField ftf = (JFormattedTextField)input;
                    return ftf.isEditValid();
                }
                return true;
            }

            public boolean shouldYieldFocus(JComponent input)
            {
                return verify(input);
            }
        });

        // Columns are 8-pixel gaps around a preferred-width label and a filling field, and rows
        // are 5-pixel margins around one row, so "1, 1" and "3, 1" place the label and the field
        // in the middle cells.
        double[][] cells = {{8, TableLayout.PREFERRED, 8, TableLayout.FILL, 8}, {5, TableLayout.PREFERRED, 5}};
        JPanel panel = new JPanel(new TableLayout(cells));
        panel.add(new JLabel(GHMessages.TestConfigPanel_updatePeriodMS), "1, 1");
        panel.add(m_updatePeriod, "3, 1");
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        // A 1x1 grid makes the bordered inner panel fill this panel.
        setLayout(new GridLayout(1, 1));
        add(panel);
    }

    public JPanel getPanel()
    {
        return this;
    }

    public JPanel getPanel(String changeProperty)
    {
        return getPanel();
    }

    public void saveToConfig(final Config p_config)
    {
        // Reads the committed value rather than any pending text and stores it as an int.
        p_config.set("updatePeriod", ((Number)m_updatePeriod.getValue()).intValue());
    }

    public void restoreState(final Config p_config) throws ConfigException
    {
        m_updatePeriod.setValue(Integer.valueOf(p_config.getInt("updatePeriod", 3000)));
    }

    public String getConfigSummary(Config p_config) throws ConfigException
    {
        return GHMessages.TestConfigPanel_configSummaryForTestDataSource;
    }
}
