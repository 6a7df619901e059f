package com.talnoro.ghviewer;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.gui.IComponentFactory;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Wraps an IDatasourceConfigPanel. Every config passed in must be named after the datasource.
 */
public class DatasourceConfigPanel {

  private String m_dsName = "";   // default blank name, set in c'tor
  private final IDatasourceConfigPanel m_wrappedPanel;

  /**
   * The panel is built before state is restored into it. A null config restores from an empty
   * config with the datasource name.
   */
  public DatasourceConfigPanel(Component ownerFrame, IDatasourceConfigPanel wrappedPanel, String dsName, Config config, IComponentFactory componentFactory) throws ConfigException {
  	m_dsName = dsName;
  	m_wrappedPanel = wrappedPanel;
  	m_wrappedPanel.buildPanel(ownerFrame, componentFactory);
    restoreState(config);
  }

  /**
   * Restore the state of this panel from the given config.
   *
   * @param cfg The config to load
   */
  public final void restoreState(Config cfg) throws ConfigException {
  	m_wrappedPanel.restoreState(X_checkConfigValid(cfg));
  }

  /**
   * Get the given config back from this panel.
   *
   * @return Config The panels saved config
   */
  public final Config saveState(){
    // The name is set after saveToConfig, so the wrapped panel cannot change the root name or the
    // "name" entry.
    Config config = new SimpleXMLConfig(m_dsName);
    m_wrappedPanel.saveToConfig(config);

    config.setName(m_dsName);
    config.set("name", m_dsName);

    return config;
  }

  public final JPanel getPanel() {
    return m_wrappedPanel.getPanel();
  }

  public JPanel getPanel(String changeProperty) {
    return m_wrappedPanel.getPanel(changeProperty);
  }

  /**
   * Returns a config summary of the given config
   *
   * @param config The config to summarise
   * @return String A descriptive summary of the config
   */
  public String getConfigSummary(Config config) throws ConfigException {
    return m_wrappedPanel.getConfigSummary(X_checkConfigValid(config));
  }

  /**
   * Null gives a fresh empty config with the datasource name. The name comparison ignores case,
   * and a mismatch throws.
   */
  private Config X_checkConfigValid(Config cfg) throws ConfigException {
  	if (cfg==null) {
      return new SimpleXMLConfig(m_dsName);
    }else{
      String cfgName = cfg.getName();
      if( !cfg.getName().equalsIgnoreCase(m_dsName) )
        throw new ConfigException(new StringBuilder().append("Invalid config parameter, expecting name: ").append(m_dsName).append(", received name: ").append(cfgName).toString());
    	return cfg;
    }
  }

}
