package com.talnoro.ghviewer.dictionary.impl;

import com.talnoro.ghviewer.api.IDatasourceCounterDetail;
import com.talnoro.ghviewer.dictionary.IDictionaryPlugin;
import com.talnoro.ghviewer.dictionary.IDictionaryPluginCounter;

/**
 * Holds the name and description of one plug-in counter, fixed at construction. Instances come
 * either from the factory's counter details or from an "N/A" placeholder when none are available.
 */
public class DictionaryPluginCounterImpl implements IDictionaryPluginCounter {

	/** The plug-in with which this plug-in counter is associated */
	private final DictionaryPluginImpl m_plugin;
	/** The name of the plug-in counter */
	private final String m_ctrName;
	/** The description of the plug-in counter */
	private final String m_ctrDesc;

	/**
	 * Constructor of a IDictionaryPluginCounter.
	 *
	 * @param p_plugin the plug-in
	 * @param p_detail the plug-in counter detail data
	 */
	public DictionaryPluginCounterImpl(DictionaryPluginImpl p_plugin, IDatasourceCounterDetail p_detail) {
		// The counter name from the detail becomes the friendly name. The detail must not be null.
		this(p_plugin, p_detail.getCounterName(), p_detail.getCounterDescription() );
	}

	/**
	 * Constructor of a IDictionaryPluginCounter.
	 *
	 * @param p_plugin the plug-in
	 * @param p_counterName the name of the plug-in counter
	 * @param p_counterDescription the description of the plug-in counter
	 */
	public DictionaryPluginCounterImpl(DictionaryPluginImpl p_plugin, String p_counterName, String p_counterDescription) {
		m_plugin = p_plugin;
		m_ctrName = p_counterName;
		m_ctrDesc = p_counterDescription;
	}

	/**
	 * Get the description of the plug-in counter.
	 *
	 * @return the description
	 */
	@Override
	public String getDescription() {
		return m_ctrDesc;
	}

	/**
	 * Get the friendly name of the plug-in counter.
	 *
	 * @return the friendly name
	 */
	@Override
	public String getFriendlyName() {
		return m_ctrName;
	}

	/**
	 * Get the plug-in to which this counter belongs.
	 *
	 * @return the plug-in
	 */
	@Override
	public IDictionaryPlugin getPlugin() {
		return m_plugin;
	}
}
