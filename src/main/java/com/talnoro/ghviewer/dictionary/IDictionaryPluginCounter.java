package com.talnoro.ghviewer.dictionary;

/**
 * <code>IDictionaryPluginCounter</code> represents a counter provided by a datasource plugin.
 */
public interface IDictionaryPluginCounter {
	
	/**
	 * Obtains the plugin associated with this counter
	 * @return The associated plugin associated
	 */
	public IDictionaryPlugin getPlugin();
	
    /**
     * Obtains the counter description
     * @return The counter description
     */
    public String getDescription();

    /**
     * Obtains the friendly name of the counter to be displayed.
     * @return The friendly counter name
     */
    public String getFriendlyName();
}
