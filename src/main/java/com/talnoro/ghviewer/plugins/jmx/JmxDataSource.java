/*
 * Polls a JMX server on a fixed schedule and feeds each MBean's attribute values into flex storage
 * under type JMX. prepareDatasource must run first to read the URL, polling interval and counter
 * configuration. startupDatasource then connects, parses the configuration into queriers and
 * schedules a single-threaded task that turns each query result into a JmxEvent passed to onData,
 * and only JmxEvent is routed to JmxFlexOnDataWriter. shutdownDatasource closes the connector and
 * stops the task; startup and shutdown are synchronized on the instance.
 */
package com.talnoro.ghviewer.plugins.jmx;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.DatasourceException;
import com.talnoro.ghviewer.api.IDatasourceRaw;
import com.talnoro.ghviewer.plugins.flex.datasource.FlexDataSource;
import com.talnoro.ghviewer.plugins.flex.datasource.FlexOnDataWriter;
import com.talnoro.ghviewer.plugins.jmx.model.JMXCounterParser;
import com.talnoro.ghviewer.plugins.jmx.model.MBeanQuerier;
import com.talnoro.utils.JMXServiceURLFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JmxDataSource extends FlexDataSource
{
	/**
	 * Package-visible so JmxFlexOnDataWriter writes under the same flex type the counters are read
	 * from.
	 */
	static final String FLEX_TYPE = "JMX";

	private static final String PARENT_SCHEMA_ID = "jmx_schema_id";
	private static final String FRIENDLY_NAME = "JMX";

	private final FlexOnDataWriter m_flexOnDataWriter = new JmxFlexOnDataWriter();
	
	
	/**
	 * Non-null exactly while started; startup and shutdown use it as the started flag.
	 */
	private ScheduledExecutorService m_executor;
	private JMXConnector m_jmxConnector;
	/**
	 * Polling period in seconds, defaulting to 5; it must be positive, since scheduleAtFixedRate
	 * rejects a period of zero or less.
	 */
	private long m_interval;
	private JMXServiceURL m_jmxServiceURL;
	/**
	 * Kept as typed by the user and put into every JmxEvent, where the writer uses it as the key
	 * of the Row each value is stored under.
	 */
	private String m_userSpecifiedURL;
	private String m_counterConfiguration;

	public JmxDataSource()
	{
		super(FLEX_TYPE, PARENT_SCHEMA_ID, FRIENDLY_NAME);
	}
	
	@Override
	public void prepareDatasource(Config datasourceConfig) throws ConfigException {
		
		try {
			// The URL key is read twice: with an empty default to build the service URL, and
			// without a default as the text stored in events.
			m_jmxServiceURL = X_getJmxServiceURL(datasourceConfig);
			m_userSpecifiedURL = datasourceConfig.getString(JmxConfigConstants.URL);
		} catch (final MalformedURLException mue) {
			throw new ConfigException("The config did not contain a valid URL for connection to a JMX server", mue);
		}
		m_interval = X_getInterval(datasourceConfig);
		m_counterConfiguration = X_getCounterConfiguration(datasourceConfig);
	}
	
	@Override
	public synchronized void startupDatasource() throws DatasourceException
	{
		// A second startup without shutdown is rejected instead of opening another connection and
		// scheduler.
		if (m_executor != null)
		{
			throw new DatasourceException("startup: JMX Datasource has already been started");
		}

		MBeanQuerier[] queriers;
		MBeanServerConnection mbeanServerConnection = null;
		try
		{
			// Obtain the connection.
			m_jmxConnector = JMXConnectorFactory.connect(m_jmxServiceURL);
			mbeanServerConnection = m_jmxConnector.getMBeanServerConnection();
			// Queriers are parsed against the live connection; a configuration that yields none
			// makes X_createQueriers throw.
			queriers = X_createQueriers(mbeanServerConnection);
		}
		catch (IOException exception)
		{
			throw new DatasourceException("startup: JMX Datasource could not connect to: " + m_jmxServiceURL);
		}

		// One thread with initial delay 0: the first poll runs at once, then every m_interval
		// seconds, e.g. interval 5 polls at 0s, 5s, 10s; fixed-rate runs never overlap, so a slow
		// poll delays the next.
		m_executor = Executors.newScheduledThreadPool(1);
		m_executor.scheduleAtFixedRate(new JmxServerQueryRunner(queriers, mbeanServerConnection), 0, m_interval, TimeUnit.SECONDS);
	}

	@Override
	public synchronized void shutdownDatasource() throws DatasourceException
	{
		// The connector is closed first and close failures are only logged, so shutdown still
		// reaches the executor check.
		if (m_jmxConnector != null) {
			
			try {
				m_jmxConnector.close();
			} catch (IOException e) {

				Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Failed to close connection to JMX Server", e);
			}
		}
		
		if (m_executor == null)
		{
			throw new DatasourceException("shutdown: JMX Datasource has not been started");
		}

		// shutdownNow interrupts a running poll, which the runner checks between MBeans; clearing
		// the field lets a later startup proceed.
		m_executor.shutdownNow();
		m_executor = null;
	}

	private MBeanQuerier[] X_createQueriers(MBeanServerConnection mbeanServerConnection) throws  DatasourceException {
		final JMXCounterParser parser = new JMXCounterParser(m_counterConfiguration, mbeanServerConnection);
		parser.parse();
		
		final MBeanQuerier[] queriers = parser.getQueriers();
		
		// do a quick check to make sure that we have some valid counters to poll for...
		if (queriers.length == 0) {
			throw new DatasourceException("No valid counters were defined");
		}
		
		return queriers;
	}

	@Override
	protected final boolean relevantData(IDatasourceRaw o)
	{
		// Only JmxEvent goes to the JMX writer; any other raw data follows the superclass path.
		return o instanceof JmxEvent;
	}

	@Override
	protected final FlexOnDataWriter getFlexOnDataWriter() {
		return m_flexOnDataWriter;
	}

	private long X_getInterval(Config datasourceConfig) {
		return datasourceConfig.getLong(JmxConfigConstants.INTERVAL,5);
	}
	
	private JMXServiceURL X_getJmxServiceURL(final Config datasourceConfig) throws MalformedURLException {
		
		final String url = datasourceConfig.getString(JmxConfigConstants.URL, "");
		return JMXServiceURLFactory.create(url);
	}
	
	private String X_getCounterConfiguration(final Config datasourceConfig) {
		
		return datasourceConfig.getString(JmxConfigConstants.COUNTERS, "");
	}
	
	/**
	 * One poll round: queries every MBean in order and emits one JmxEvent per MBean; a failing
	 * querier is logged and the rest still run, and an interrupt stops the round before the next
	 * MBean.
	 */
	private class JmxServerQueryRunner implements Runnable
	{
		private final MBeanQuerier[] m_queriers;
		private final MBeanServerConnection m_connection;

		public JmxServerQueryRunner(MBeanQuerier[] queriers, MBeanServerConnection connection)
		{
			m_queriers = queriers;
			m_connection = connection;
		}

		@Override
		public void run()
		{
			for(MBeanQuerier querier : m_queriers)
			{
				if(Thread.currentThread().isInterrupted())
				{
					break;
				}

				try
				{
					// performQuery runs before the event is built, so the event timestamp is taken
					// after that MBean's query returns.
					onData(new JmxEvent(m_userSpecifiedURL, querier.getMBeanName(), querier.performQuery(m_connection)));
				}
				catch(Exception e)
				{
					Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Failed to read attributes for: " + querier.getMBeanName(), e);
				}
			}
		}
	}
}
