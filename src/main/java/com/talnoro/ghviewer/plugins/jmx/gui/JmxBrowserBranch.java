package com.talnoro.ghviewer.plugins.jmx.gui;

import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceBrowserNode;
import com.talnoro.ghviewer.api.IDateFormatFactory;
import com.talnoro.jdbc.DbConnectionPool;

/**
 * The JMX specific implementation of the IDatasourceBrowserBranch interface for
 * JMX datasources.
 *
 */
public class JmxBrowserBranch implements IDatasourceBrowserBranch {

  /**
   * Deliberately empty, so a JMX datasource adds nothing to the browser.
   */
  @Override
  public void defineBrowserBranch(IDatasourceBrowserNode branchNode,
                                  DbConnectionPool connectionPool,
                                  IDateFormatFactory dateFormatFactory) {
    //no browser branch is defined for JMX datasources
  }

  @Override
  public String[] getCounterGroupings(String ssid) {
    // Returns null, not an empty array, so callers must handle null.
    return null;
  }
}
