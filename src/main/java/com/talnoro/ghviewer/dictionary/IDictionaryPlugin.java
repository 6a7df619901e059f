package com.talnoro.ghviewer.dictionary;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.DatasourceFactory;
import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.dictionary.impl.DictionaryPluginException;

import java.awt.Component;
import java.util.Collection;

/**
 * 
 * IDictionaryPlugin is a wrapper around each unique datasource type 
 * that allows a registry of counters to be managed. This includes:
 * <ul>
 * <li>unique naming</li>
 * <li>configuration panel retrieval</li>
 * <li>counter retrieval</li>
 * </ul>
 */
public interface IDictionaryPlugin {

	/**
	 * Obtains the unique name of this plugin
	 * @return The unique name
	 */
	String getUniqueName();
	
	/**
	 * Obtains the friendly name for this plugin
	 * @return	The user-defined name associated with this plugin
	 */
	String getFriendlyName();
	
	/**
	 * Obtains the counters associated with this plugin.
	 * @return	A collection of {@link IDictionaryPluginCounter}s associated with this plugin.
	 */
    Collection<IDictionaryPluginCounter> getCounters();

    /**
	 * Generates a summary of the plugin configuration
	 * @param config		The configuration holding the plugin definition
	 * @return				A string summary containing all pertinent information about the plugin
	 * @throws DictionaryPluginException If the summary could not be generated
	 */
	String getConfigurationSummary(Config config) throws DictionaryPluginException;
	
	/**
	 * Obtains a panel that allows the user to edit the configuration of the given plugin. 
	 * @param parent		The parent component within which the configuration panel is contained
	 * @param config		The plugin configuration 
	 * @param componentFactory The ComponentFactory used to create the custom components
	 * @return 				The plugin configuration holding the panel and its state
	 * @throws DictionaryPluginException If the configuration does not allow panel creation
	 */
	IDictionaryPluginConfig getConfigurationPanel(final Component parent, Config config, IComponentFactory componentFactory) throws DictionaryPluginException;
	
	/**
	 * Gets the datasource factory underlying this plugin.
	 * @return				The DatasourceFactory underlying the plugin
	 * @throws DictionaryPluginException If the original plugin could not be resolved
	 */
	DatasourceFactory getDatasourceFactory() throws DictionaryPluginException;

	/**
	 * Gets the dictionary-level datasource for this plugin. This differs from getDatasourceFactory
	 * above, which returns the low-level factory.
	 */
	IDictionaryDatasource getDatasource();
	
}
