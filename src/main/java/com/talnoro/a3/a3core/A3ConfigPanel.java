package com.talnoro.a3.a3core;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;

import javax.swing.JPanel;

/**
 * A panel that edits a piece of configuration: it fills itself from a Config and writes its
 * state back to one.
 */
public abstract class A3ConfigPanel extends JPanel
{
    /**
     * Writes the panel's state.
     *
     * @param config the config to write into, or null to have the panel create one
     * @return the config written
     */
    public abstract Config saveState(Config config);

    /**
     * Fills the panel from the config.
     */
    public abstract void restoreState(Config config) throws ConfigException;

    /**
     * Enables or disables the panel's input components.
     */
    public abstract void enableComponent(boolean enabled);
}
