/*
 * Builds Datasource wrappers from a plugin's IDatasourceFactory, together with their config
 * panels, browser info, counter lists and SQL scripts. Each create call asks the underlying
 * factory for a fresh IDatasource, wraps it and initialises it, and turns any failure into
 * FatalDatasourceException. createDatasource also remembers its result for
 * createDatasourceBrowserInfo. The counter list and SQL script are built from a throwaway
 * datasource initialised from a minimal config, which is never started.
 */
package com.talnoro.ghviewer;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.api.DatasourceException;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.api.IDatasource;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.IDatasourceCounterList;
import com.talnoro.ghviewer.api.IDatasourceFactory;
import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.api.impl.DefaultDatasourceCounterList;
import com.talnoro.ghviewer.nls.GHMessages;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

/**
 * Creates datasources and associated configuration objects
 */
public class DatasourceFactory {
	/**
	 * Set only by createDatasource; while it is null, browser info is built from a throwaway
	 * datasource instead.
	 */
	private Datasource m_created = null;
	private Plugin m_plugin = null;

	private final IDatasourceFactory m_factory;

  public DatasourceFactory(Plugin plugin, IDatasourceFactory p_factory) {
  	m_plugin = plugin;
  	m_factory = p_factory;
  }

  public Datasource createDatasource(Config config) throws FatalDatasourceException {
  	m_created = createTempDatasource(config);
    return m_created;
  }

  public Datasource createTempDatasource(Config config) throws FatalDatasourceException {
    Datasource wrapper = null;
    try {
    	IDatasource ds = m_factory.createDatasource();
    	// The factory's datasource name doubles as the root element name that initialise expects.
    	wrapper = new Datasource(m_plugin, m_factory.getDatasourceName(), m_factory.getTablePrefix(), ds);
	  	wrapper.initialise(config);
    }catch( Throwable t ) {
      throw new FatalDatasourceException(MessageFormat.format(GHMessages.DatasourceFactory_failedToCreateDatasource,m_factory.getDatasourceName(),t.toString()), t);
    }
    return wrapper;
  }

  /**
   * Browser info over the datasource made by createDatasource, or over a throwaway one when none
   * was made yet.
   */
  public DatasourceBrowserInfo createDatasourceBrowserInfo() throws DatasourceException {
    try {
      Datasource ds = (m_created != null) ? m_created : createTempDatasource(X_createDummyConfig(m_factory.getDatasourceName()));
      return new DatasourceBrowserInfo(ds, m_factory.createBrowserBranch());
    } catch (FatalDatasourceException e) {
      throw new DatasourceException(MessageFormat.format(GHMessages.DatasourceFactory_unableToCreateDataSourceBrowserInfo, m_factory.getDatasourceName()), e);
    }
  }

  public DatasourceConfigPanel createConfigPanel(Component ownerFrame, Config config, IComponentFactory componentFactory) throws ConfigException{
  	IDatasourceConfigPanel wrappedPanel = m_factory.createConfigPanel();
  	DatasourceConfigPanel wrapperPanel = new DatasourceConfigPanel(ownerFrame, wrappedPanel, m_factory.getDatasourceName(), config, componentFactory);
  	return wrapperPanel;
  }

  public IDatasourceCounterList getCounterList() throws FatalDatasourceException {
  	IDatasourceCounterList list = new DefaultDatasourceCounterList();
    Datasource ds = createTempDatasource(X_createDummyConfig(m_factory.getDatasourceName()));
    Collection<SubCoreDetail> subcoreDetails = ds.getAllSubCoreDetails();
    Iterator<SubCoreDetail> iter = subcoreDetails.iterator();
    SubCoreDetail detail;
    ICounter counter;
    String subcoreName;

    while (iter.hasNext()) {
      detail = iter.next();
      subcoreName = detail.uniqueId;
    	// Built from a throwaway datasource with the minimal config, so only schema and virtual
    	// counters defined without user config appear.
    	for (Iterator it = detail.getTimeSeries().iterator(); it.hasNext();) {
    	  counter = (ICounter) it.next();

    	  // attribute 32: charted counter
    	  if (counter.getId().equalsIgnoreCase("time") || !counter.testAttribute(32))
    	    continue;

      	list.addCounterDetails(counter.getId(), counter.getName(), counter.getDescription(), subcoreName);
    	}
    }

    return list;
  }

  private Config X_createDummyConfig(String datasourceName) {
  	// The root is named after the datasource and carries "name", matching the root name the
  	// Datasource wrapper was built with.
  	Config config = new SimpleXMLConfig(datasourceName);
  	config.set("name", datasourceName);
  	return config;
  }

  public IDatasourceFactory getUnderlyingFactory() {
  	return m_factory;
  }

  public Plugin getPlugin() {
  	return m_plugin;
  }

  /**
   * Enumerates through the datasource counters and creates SQL table creation scripts in order
   * to allow this datasource to be used
   * @return String The SQL Script to create SQL tables for this datasource
   */
  public String getSQLScript() throws FatalDatasourceException {
    Datasource ds = createTempDatasource(X_createDummyConfig(m_factory.getDatasourceName()));
    Collection<SubCoreDetail> details = ds.getAllSubCoreDetails();
    StringBuffer buffer = new StringBuffer();

    for (Iterator<SubCoreDetail> it = details.iterator(); it.hasNext();) {
      SubCoreDetail detail = it.next();
  	  // Each sub-core's block starts with a header line in which the datasource name and friendly
  	  // name are joined directly: "Ds" and "Cpu" give "-- DsCpu".
  	  buffer.append("-- ").append(detail.datasource.getName()).append(detail.friendlyName).append("\n\n");
  	  for (int i=0; i < detail.sqlTableStmt.length; i++) {
  	  	// Each statement is ended with ";" and a blank line.
  	  	buffer.append(detail.sqlTableStmt[i]).append(";\n\n");
  	  }
    }
    return buffer.toString();
  }

}
