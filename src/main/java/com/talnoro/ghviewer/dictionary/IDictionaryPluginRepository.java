package com.talnoro.ghviewer.dictionary;

import java.util.Collection;

/**
 * Registry of dictionary plugins. getPlugin returns null for an unknown id instead of throwing.
 */
public interface IDictionaryPluginRepository {

	/**
	 * Gets all the plugins for this repository.
	 * @return	The collection of plugins
	 */
	public Collection<IDictionaryPlugin> getAvailablePlugins();

	/**
	 * Gets all the plugin counter from all the plugins.
	 * @return	A collection of plugin counters
	 */
	public Collection<IDictionaryPluginCounter> getAllCounters();
	
	/**
	 * Retrieves the plugin with the given unique id. The plugin will be null if it cannot be found
	 * @param id The unique id of the plugin to retrieve
	 * @return The plugin with the given id
	 */
	public IDictionaryPlugin getPlugin(String id);

}
