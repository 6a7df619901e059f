/*
 * Builds and owns the set of probe datasources described by configuration. The constructor first
 * gathers datasource factories from plugins in the PluginRegistry, keyed by plugin unique
 * identifier. It then creates one datasource per probeConfig element from the factory whose key
 * matches that element's id. Each datasource gets the shared event listener, and its SQL
 * statements are registered when its schema is managed. Callers then use startAllDatasources and
 * shutdownAllDatasources, which walk the datasources in configuration order.
 */
package com.talnoro.ghviewer.server;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.DBSchemaMgr;
import com.talnoro.ghviewer.Datasource;
import com.talnoro.ghviewer.DatasourceEventListener;
import com.talnoro.ghviewer.DatasourceFactory;
import com.talnoro.ghviewer.FatalDatasourceException;
import com.talnoro.ghviewer.Plugin;
import com.talnoro.ghviewer.PluginRegistry;
import com.talnoro.ghviewer.api.IPluginExtension;
import com.talnoro.ghviewer.api.InvalidExtensionException;
import com.talnoro.ghviewer.api.impl.DefaultExtensionRegistry;
import com.talnoro.ghviewer.exception.GeneralApplicationError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigProbeInstancesDetails 
{
	private static final Logger LOG;
	
	static {
		LOG = Logger.getLogger("GHProbeContainer");
	}

	/**
	 * Keyed by plugin unique identifier; a probeConfig id must equal one of these keys, and a
	 * later plugin with the same identifier replaces the earlier entry.
	 */
	private final HashMap<String, DatasourceFactory> m_datasourceFactories = new HashMap<String, DatasourceFactory>();
	/**
	 * Kept in the order the probeConfig elements appear; getDatasources hands out this same list,
	 * not a copy.
	 */
	private final List<Datasource> m_datasources = new ArrayList<Datasource>();

	private final DBSchemaMgr m_dbMgr;
	private final DatasourceEventListener m_listener;

	public ConfigProbeInstancesDetails(DBSchemaMgr p_dbMgr, Config p_config, DatasourceEventListener p_listener) throws GeneralApplicationError, FatalDatasourceException
	{
		m_dbMgr = p_dbMgr;
		m_listener = p_listener;
		
		// Factories must be enumerated first, because X_createDatasource looks each probe id up in
		// m_datasourceFactories.
		X_enumerateDatasourceFactories();
		X_initialiseProbes(p_config);
	}
	
	private void X_enumerateDatasourceFactories()
	{
		LOG.log(Level.INFO, "Enumerating probes with datasource factory extension points...");
		
		Iterable<Plugin> probes = PluginRegistry.getInstance().getExtensions(DefaultExtensionRegistry.EP_DATASOURCE_FACTORY);
		for (Plugin plugin : probes)
		{
			try
			{
				IPluginExtension ep = plugin.getExtension(DefaultExtensionRegistry.EP_DATASOURCE_FACTORY);
				// A plugin without a usable extension or instance is skipped with a log entry
				// rather than failing startup; it only becomes an error later if configuration
				// names its id.
				if (ep == null)
				{
					LOG.log(Level.SEVERE, new StringBuilder().
										append("Failed to get factory extension for probe: ").
										append(plugin.getUniqueIdentifier()).toString());
					continue;
				}
				
				DatasourceFactory factory = (DatasourceFactory) plugin.getInstance(ep.getExtensionId());
				if (factory == null)
				{
					LOG.log(Level.SEVERE, new StringBuilder().
										append("Failed to get factory object for probe: ").
										append(plugin.getUniqueIdentifier()).
										toString());
					continue;
				}
				
				LOG.log(Level.FINE, new StringBuilder().
										append("Found datasource extension for probe: ").
										append(plugin.getUniqueIdentifier()).toString());
				
				m_datasourceFactories.put(plugin.getUniqueIdentifier(), factory);
			}
			catch (InvalidExtensionException e)
			{
				LOG.log(Level.SEVERE, new StringBuilder().
									append("Failed to create datasource factory for probe: ").
									append(plugin.getUniqueIdentifier()).
									append(", due to InvalidExtensionException - ").
									append(e.getMessage()).toString(),
									e);
			}
		}
		
		LOG.log(Level.INFO, "Completed - Enumerating probes");
	}
	
	private void X_initialiseProbes(Config p_config) throws GeneralApplicationError, FatalDatasourceException
	{
		List probeCfgs = p_config.getChildrenCalled(GHProbeServerConfigConstants.CONFIG_CONTAINER_PROBE);
		Iterator cfgItr = probeCfgs.iterator();
		// One-based count used only in the error text, e.g. a second probeConfig lacking an id
		// reports item count 2.
		int position = 1;
		while (cfgItr.hasNext())
		{
			Config probeCfg = (Config) cfgItr.next();
			
			String probeId = probeCfg.getString(GHProbeServerConfigConstants.CONFIG_CONTAINER_PROBE_ID, null);
			
			if (probeId == null)
				throw new GeneralApplicationError(new StringBuilder().
												append("Probe configuration element: ").
												append(GHProbeServerConfigConstants.CONFIG_CONTAINER_PROBE).
												append(", does not contain attribute: ").
												append(GHProbeServerConfigConstants.CONFIG_CONTAINER_PROBE_ID).
												append(" occurred at item count: ").
												append(position).
												toString());
			
			m_datasources.add(X_createDatasource(probeId, probeCfg));
			position++;
		}
		
		// A configuration with no probeConfig children is treated as an error rather than an empty
		// server.
		if (m_datasources.size() == 0)
		{
			throw new GeneralApplicationError("Configuration does not contain probe configuration definitions");
		}
	}
	
	private Datasource X_createDatasource(String p_probeId, Config p_probeCfg) throws GeneralApplicationError, FatalDatasourceException
	{
		DatasourceFactory dsFactory = m_datasourceFactories.get(p_probeId);
		if (dsFactory == null)
		{
			throw new GeneralApplicationError(new StringBuilder().
											append("Failed to retrieve datasource factory for probe id: ").
											append(p_probeId).
											toString());
		}
		
		String datasourceName = dsFactory.getUnderlyingFactory().getDatasourceName();
		// The datasource's own settings live in a child element named after the factory's
		// datasource name.
		Config dsConfig = p_probeCfg.getChild(datasourceName);
		if (dsConfig == null)
		{
			throw new GeneralApplicationError(new StringBuilder().
											append("Probe configuration: ").
											append(p_probeId).
											append(", does not contain child datasource configuration: ").
											append(datasourceName).
											toString());
		}
		
		Datasource ds = null;
		// Only failures from here on are wrapped as FatalDatasourceException; the missing-factory
		// and missing-child checks above throw GeneralApplicationError directly.
		try
		{
			ds = dsFactory.createTempDatasource(dsConfig); 
			
			ds.registerEventListener(m_listener);
			
			// If the schema was managed, then register each SQL statement with the DB.
			if (ds.isSchemaManaged())
			{
				m_dbMgr.updateSQLStmts(ds, true);
			}
			
			return ds;
		}
		catch (Throwable e)
		{
			// Any Throwable, including one from listener registration or SQL registration, is
			// reported under the plugin's friendly name with the original as cause.
			throw new FatalDatasourceException(new StringBuilder().append("Failed to create probe: ").append(dsFactory.getPlugin().getFriendlyName()).toString(), e);
		}
	}
	
	public Collection<Datasource> getDatasources()
	{
		return m_datasources;
	}
	
	/**
	 * Failures are logged and the loop carries on, so every datasource gets a shutdown attempt.
	 */
	public void shutdownAllDatasources()
	{
		Iterator<Datasource> iter = m_datasources.iterator();
		while (iter.hasNext())
		{
			Datasource ds = iter.next();
			try
			{
				ds.shutdown();
				LOG.log(Level.INFO, new StringBuilder().
									append("Stopped datasource: ").
									append(ds.getName()).
									toString());
			}
			catch (Throwable e)
			{
				LOG.log(Level.SEVERE, 
						new StringBuilder().
							append("Error while stopping datasource: ").
							append(ds.getName()).
							toString(),
							e);
			}
		}
	}
	
	/**
	 * Stops at the first datasource that fails and throws; those started before it are left
	 * running.
	 */
	public void startAllDatasources() throws FatalDatasourceException
	{
		Iterator<Datasource> iter = m_datasources.iterator();
		while (iter.hasNext())
		{
			Datasource ds = iter.next();
			try
			{
				ds.startup();
				LOG.log(Level.INFO, new StringBuilder().
							append("Datasource started: ").
							append(ds.getName()).
							toString());
			}
			catch (Throwable e)
			{
				String msg = new StringBuilder().
								append("Failed to start probe: ").
								append(ds.getPlugin().getFriendlyName()).
								append(" - ").
								append((e.getCause() == null ? e : e.getCause())).
								toString();
				
				LOG.log(Level.SEVERE, msg, e);
				
				throw new FatalDatasourceException(msg, e);
			}
		}
	}
	
}
