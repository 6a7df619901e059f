package com.talnoro.ghviewer.api;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.gui.IComponentFactory;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * buildPanel must come first, before getPanel and restoreState. restoreState fills the panel from
 * a Config and saveToConfig writes it back. getConfigSummary works from the Config passed, not
 * from the panel.
 */
public interface IDatasourceConfigPanel {

	/**
	 * Called before getPanel and restoreState and is used to pass in the target component and a factory
	 * that is capable of creating the correct component type.
	 * @param dlg The dialog that this panel should be parented under.
	 * @param factory used to create components that vary with the environment and/or look and feel.
	 */
    public abstract void buildPanel(Component dlg, IComponentFactory factory);

    /**
     * Returns the configuration panel
     * @return a swing component to be drawn on the configuration dialog
     */
        public abstract JPanel getPanel();

    /**
     * Returns a named panel, for use when the original returns a tabbed pane panel
     * @param name the name of the panel which is sought.
     * @return a swing component to be drawn on the configuration dialog.
     */
    public JPanel getPanel(String name);

    /**
     * Saves the details of the panel to Config
     * @param config the config to which the panels content should be saved.
     */
    public void saveToConfig(Config config);

    /**
     * Restores values to panel from Config
     * @param p_config the config from which contents should be restored.
     */
    public abstract void restoreState(Config p_config) throws ConfigException;

    /**
     * Returns a user friendly summary of the config for this panel
     * @return a user friendly summary of the panel
     */
    public abstract String getConfigSummary(Config config) throws ConfigException;
}
