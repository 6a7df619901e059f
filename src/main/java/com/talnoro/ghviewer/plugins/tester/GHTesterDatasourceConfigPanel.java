/*
 * Holds one free-text setting for the tester datasource in a SimpleConfigPanel and stores it under
 * the key textArea. buildPanel must be called first, because restoreState, saveToConfig and
 * getPanel all rely on the panel it creates.
 */
package com.talnoro.ghviewer.plugins.tester;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.SimpleConfigPanel;
import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Simple class that allows a Universal test panel to be added.
 * 
 */
public class GHTesterDatasourceConfigPanel implements IDatasourceConfigPanel {

    /**
     * Both restoreState and saveToConfig read and write this key, so renaming it leaves text saved
     * under the old key unread.
     */
    public static final String CONFIG_TEXT_AREA = "textArea";

    private SimpleConfigPanel m_configPanel;

    @Override
    public void buildPanel(Component p_ownerFrame, IComponentFactory p_componentFactory) {
        m_configPanel = new SimpleConfigPanel();
    }

    @Override
    public void restoreState(Config p_config) throws ConfigException {
        // An absent key gives an empty panel rather than an error.
        String text = p_config.getString(CONFIG_TEXT_AREA, "");
        m_configPanel.setText(text);
    }

    @Override
    public void saveToConfig(Config p_config) {
        p_config.set(CONFIG_TEXT_AREA, m_configPanel.getText());
    }

    @Override
    public JPanel getPanel() {
        return m_configPanel;
    }

    @Override
    public JPanel getPanel(String changeProperty) {
        // The change property is ignored, so every caller gets the same panel.
        return getPanel();
    }

    @Override
    public String getConfigSummary(Config p_config) throws ConfigException {
        // The summary is a fixed message, and p_config is not read.
        return GHMessages.GHTesterDatasourceConfigPanel_aSummary;
    }
}
