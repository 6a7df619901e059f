package com.talnoro.ghviewer.plugins.jmx;

/**
 * Keys read from the datasource Config by JmxDataSource.prepareDatasource.
 */
public class JmxConfigConstants {

	/**
	 * The constant used to store out the type of configuration we are parsing (see {@link JmxConfigType}).
	 */
	public static final String TYPE = "type";
	public static final String URL = "url";
	public static final String INTERVAL = "interval";
	public static final String COUNTERS = "counters";
}
