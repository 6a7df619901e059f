package com.talnoro.ghviewer.dictionary.impl;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.DatasourceConfigPanel;
import com.talnoro.ghviewer.dictionary.IDictionaryPluginConfig;

import javax.swing.JPanel;

/**
 * Adapts a DatasourceConfigPanel to IDictionaryPluginConfig. Every call is forwarded to the
 * wrapped panel, which must not be null.
 */
public class DictionaryPluginConfigImpl implements IDictionaryPluginConfig {

	/** The config panel of the dictionary plug-in */
	private final DatasourceConfigPanel m_panelConfig;

	/**
	 * Constructor.
	 *
	 * @param p_configPanel the config panel to be wrapped
	 */
	public DictionaryPluginConfigImpl( DatasourceConfigPanel p_configPanel ) {
		m_panelConfig = p_configPanel;
	}

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.dictionary.IDictionaryPluginConfig#saveState()
	 */
	@Override
	public Config saveState() {
		return m_panelConfig.saveState();
	}

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.dictionary.IDictionaryPluginConfig#getPanel()
	 */
	@Override
	public JPanel getPanel() {
		return m_panelConfig.getPanel();
	}

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.dictionary.IDictionaryPluginConfig#getPanel(java.lang.String)
	 */
	@Override
	public JPanel getPanel( String changeProperty ) {
		// changeProperty is passed unchanged to the panel's own overload.
		return m_panelConfig.getPanel(changeProperty);
	}
}
