package com.talnoro.ghviewer.dictionary;

import com.talnoro.config.Config;

import javax.swing.JPanel;

/**
 *
 * IDictionaryPluginConfig is an object that maintains the configuration 
 * of the panels and the plugin configuration defined by those panels. The save
 * state holds the state of the current panel.
 */
public interface IDictionaryPluginConfig {

	/**
	 * Saves the state of the panels.
	 * @return The configuration holding the state of the panels. 
	 */
	public Config saveState();
	

	/**
	 * Obtains a panel containing the default UI seen on this page
	 */
	public JPanel getPanel();

	/**
	 * Obtains a panel containing the default UI seen on this page
	 */
	public JPanel getPanel(String friendlyName);
	
}
