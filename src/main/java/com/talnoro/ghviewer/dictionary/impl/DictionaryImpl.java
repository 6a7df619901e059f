package com.talnoro.ghviewer.dictionary.impl;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.Plugin;
import com.talnoro.ghviewer.api.IDatasourceFactory;
import com.talnoro.ghviewer.dictionary.AbstractDictionary;
import com.talnoro.ghviewer.dictionary.DictionaryException;
import com.talnoro.ghviewer.dictionary.IDictionaryDatasource;
import com.talnoro.ghviewer.dictionary.IDictionaryPlugin;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.ISQLHandler;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.SQLHandlerFactoryException;
import com.talnoro.jdbc.DbConnectionPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the dictionary from a map of plug-ins. Every plug-in becomes available, but only those
 * that initialise successfully add datasources and subsources. Construction throws
 * DictionaryException when the SQL handler cannot be created or the configured mode cannot be
 * used.
 */
public class DictionaryImpl extends AbstractDictionary {

	/** Config elements */
	public static final String CONFIG_MODE = "configMode";
	/* Config mode values */
	public static final String VALUE_MODE_DATABASE	 		= "DATABASE";
	public static final String VALUE_MODE_CONFIG			= "CONFIG";
	public static final String VALUE_MODE_FILE				= "FILE";
	public static final String VALUE_MODE_ALL_PROBES		= "ALL_PROBES";

	public static final String CONFIG_DATABASE_URL 			= "dbURL";
	public static final String CONFIG_DATABASE_DRIVER 		= "dbDriver";
	public static final String CONFIG_DATABASE_USER 		= "dbUser";
	public static final String CONFIG_DATABASE_PASSWORD		= "dbPassword";
	public static final String CONFIG_DATABASE_MAX_CONNECTIONS	= "maxConnections";
	public static final String CONFIG_FILE_NAME				= "fileName";
	public static final String CONFIG_CONFIG_OBJECT			= "configObj";

	private final Config m_config;

	/** Map of the available plug-ins */
	private final Map<String, DictionaryPluginImpl> m_availablePlugins = new HashMap<String, DictionaryPluginImpl>();
	/** Map of the initialised plug-ins */
	private final Map<String, DictionaryPluginImpl> m_initialisedPlugins = new HashMap<String, DictionaryPluginImpl>();
	/** Map of the initialised datasources */
	private final Map<String, DictionaryDatasourceImpl> m_datasources = new HashMap<String, DictionaryDatasourceImpl>();
	/** Map of the subsources */
	private final Map<String, DictionarySubsourceImpl> m_subsources = new HashMap<String, DictionarySubsourceImpl>();
	/** Reference to the SQLHandler */
	private SQLHandlerImpl m_sqlHandler;

	public DictionaryImpl(Map<String, Plugin> p_clonedPlugins, Config p_config)
	throws DictionaryException {
		m_config = p_config;

		// The SQL handler is created before plug-ins are initialised, because the default DATABASE
		// mode reads plug-in ids and configs through it.
		X_createSQLHandler();

		// Plug-ins must be wrapped and registered as available before initialisation, since every
		// mode looks them up in m_availablePlugins.
		X_createDictionaryPlugins(p_clonedPlugins);
		X_initialisePlugins();
	}

	/**
	 * Same as the config-driven constructor, except that the SQL handler wraps the given
	 * connection pool instead of reading database settings from the config.
	 */
	public DictionaryImpl(Map<String, Plugin> p_clonedPlugins, Config p_config, DbConnectionPool p_dbConnectionPool)
	throws DictionaryException {
		m_config = p_config;

		X_createSQLHandler(p_dbConnectionPool);

		X_createDictionaryPlugins(p_clonedPlugins);
		X_initialisePlugins();
	}

	/**
	 * Get the underlying datasource factory of the named plug-in.
	 */
	@Override
	public IDatasourceFactory getDatasourceFactory(String datasourceName)
	throws DictionaryPluginException {
		// Looks in the available plug-ins, not only the initialised ones, so the factory of a
		// plug-in that failed to initialise can still be reached.
		DictionaryPluginImpl plugin = m_availablePlugins.get(datasourceName);
		return plugin.getDatasourceFactory().getUnderlyingFactory();
	}

	/**
	 * Get an un-modifiable collection of the initialised datasources associated with the Dictionary.
	 *
	 * @return an unmodifiable collection of the datasources
	 */
	@Override
	public Collection<IDictionaryDatasource> getDatasources() {
		// The view is live: datasources added to the map later show through it, but callers cannot
		// modify it.
		return Collections.unmodifiableCollection(m_datasources.values());
	}

	/**
	 * Get the SQLHandler of the Dictionary.
	 *
	 * @return the SQLHandler
	 */
	@Override
	public ISQLHandler getSQLHandler() {
		return m_sqlHandler;
	}

	/**
	 * Get an un-modifiable collection of the subsources associated with the Dictionary.
	 *
	 * @return an unmodifiable collection of the subsources
	 */
	@Override
	public Collection<IDictionarySubsource> getSubsources() {
		// Live, read-only view, as with getDatasources.
		return Collections.unmodifiableCollection(m_subsources.values());
	}

	/**
	 * Get the subsources associated with a collection of plug-in id's.
	 *
	 * @param p_pluginIds the plug-in id's
	 * @return the subsources associated with the id's
	 */
	@Override
	public List<IDictionarySubsource> getSubsources( Collection<String> p_pluginIds ) {
		List<IDictionarySubsource> subsources = new ArrayList<IDictionarySubsource>();

		// Unknown or uninitialised ids are logged and skipped rather than failing the whole call.
		// An empty id collection yields an empty list.
		for ( String pluginId : p_pluginIds ) {
			IDictionaryPlugin plugin = m_initialisedPlugins.get(pluginId);
			if (plugin != null) {
				subsources.addAll(plugin.getDatasource().getSubsources());
			} else {
				Logger.getLogger( DictionaryImpl.class.getName() )
				.log(Level.SEVERE, "Failed to retrieve probe for plug-in ID: "+pluginId);
			}
		}

		return subsources;
	}

	/**
	 * Create the DictionaryPlugins from the plugins.
	 *
	 * @param p_plugins the plugins keyed by id
	 */
	private void X_createDictionaryPlugins( Map<String, Plugin> p_plugins ) {
		for( Iterator<Map.Entry<String, Plugin>> it = p_plugins.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Plugin> plugin = it.next();

			DictionaryPluginImpl dictionaryPlugin = new DictionaryPluginImpl( this, plugin.getValue() );
			// The key of the input map, not the plug-in's unique identifier, becomes the lookup
			// key used by the initialisation modes.
			m_availablePlugins.put( plugin.getKey(), dictionaryPlugin );
		}
	}

	/**
	 * Create the SQLHandler from the database settings in the config of the dictionary.
	 */
	private void X_createSQLHandler()
	throws DictionaryException {
		String dbUrl = m_config.getString(CONFIG_DATABASE_URL, null);
		String dbDriver = m_config.getString(CONFIG_DATABASE_DRIVER, null);
		String dbUser = m_config.getString(CONFIG_DATABASE_USER, null);
		String dbPassword = m_config.getString(CONFIG_DATABASE_PASSWORD, null);
		String dbMaxConnections = m_config.getString(CONFIG_DATABASE_MAX_CONNECTIONS, null);

		// All five settings are required. The exception names each one that is missing.
		if ( (dbDriver == null) || (dbUrl == null) || (dbUser == null) || (dbPassword == null) || (dbMaxConnections == null) ) {
			throw new DictionaryException( "Unable to create database pool as the following database settings are undefined: " +
						 ((dbUrl == null)?CONFIG_DATABASE_URL:"") +
						 ((dbDriver == null)?CONFIG_DATABASE_DRIVER:"") +
						 ((dbUser == null)?CONFIG_DATABASE_USER:"") +
						 ((dbPassword == null)?CONFIG_DATABASE_PASSWORD:"") +
						 ((dbMaxConnections == null)?CONFIG_DATABASE_MAX_CONNECTIONS:"") );
		}

		try {
			// maxConnections is passed on as the raw string read from the config.
			m_sqlHandler = SQLHandlerFactoryImpl.createInstance(dbDriver, dbUrl, dbUser, dbPassword, dbMaxConnections);
		} catch ( SQLHandlerFactoryException e ) {
			throw new DictionaryException(
					"failed to create SQLHandler: " +
					"Database settings - Driver: " + dbDriver +
					"URL: " + dbUrl +
					"User: " + dbUser +
					" (Password not shown)",
					e);
		}
	}

	/**
	 * Create the SQLHandler.
	 *
	 * @param p_dbConnectionPool the database connection pool to use
	 */
	private void X_createSQLHandler( DbConnectionPool p_dbConnectionPool )
	throws DictionaryException {
		try {
			m_sqlHandler = SQLHandlerFactoryImpl.createInstance(p_dbConnectionPool);
		} catch ( SQLHandlerFactoryException e ) {
			throw new DictionaryException(
					"failed to create SQLHandler",
					e);
		}
	}

	/**
	 * Registers the plug-in's datasource and subsources by unique name. A later entry with the
	 * same unique name replaces an earlier one.
	 */
	private void X_extractPluginSources( DictionaryPluginImpl p_dictionaryPlugin ) {
		// Add datasource
		DictionaryDatasourceImpl datasource = p_dictionaryPlugin.getDatasource();
		m_datasources.put(datasource.getUniqueName(), datasource);

		// Add subsources
		Collection<IDictionarySubsource> subsources = datasource.getSubsources();
		for (Iterator<IDictionarySubsource> it = subsources.iterator(); it.hasNext();) {
			IDictionarySubsource subsource = it.next();
			// The cast requires every subsource of a DictionaryDatasourceImpl to be a
			// DictionarySubsourceImpl, otherwise a ClassCastException is thrown.
			m_subsources.put( subsource.getUniqueName(), (DictionarySubsourceImpl)subsource );
		}
	}

	/**
	 * Initialise all the possible probes in the Dictionary.
	 *
	 * @throws DictionaryException
	 */
	private void X_initialiseAllProbes()
	throws DictionaryException {
		Collection<DictionaryPluginImpl> plugins = m_availablePlugins.values();
		Iterator<DictionaryPluginImpl> it = plugins.iterator();

		while (it.hasNext()) {
			DictionaryPluginImpl plugin = it.next();

			try {
				// A null config makes the plug-in build a default config named after its
				// datasource. A null numeric id is stored as -1.
				X_initialisePlugin( plugin, null, null );
			} catch (DictionaryException e) {
				Logger.getLogger( DictionaryImpl.class.getName() )
				.log(Level.SEVERE, "Failed to initialise plug-in with empty config - " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Initialise the dictionary from a Database.
	 *
	 * @throws DictionaryException
	 */
	private void X_initialiseFromDatabase()
	throws DictionaryException {
		if ( m_sqlHandler == null ) {
			throw new DictionaryException( "Failed to initialise from database as SQLHandler is not initialised" );
		}

		try {
			// Initialise the plug-in config
			Map<String, Integer> pluginIds = m_sqlHandler.initialisePlugins();

			// Load the probe configs from the database
			Map<String, Config> pluginConfigs = m_sqlHandler.getDatasourceConfigs( pluginIds );

			// Only a null result aborts construction. An empty map is accepted and simply
			// initialises no plug-ins.
			if ( pluginConfigs == null ) {
				throw new DictionaryException( "There are no active plug-ins" );
			}

			Iterator<Map.Entry<String, Config>> it = pluginConfigs.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, Config> item = it.next();

				// Get the numeric id of the plug-in
				Integer numericId = pluginIds.get(item.getKey());

				//  get the String id of the plug-in
				String pluginId = item.getKey();

				// Get the plug-in
				DictionaryPluginImpl dictionaryPlugin = m_availablePlugins.get(item.getKey());
				if ( dictionaryPlugin == null ) {
					Logger.getLogger( DictionaryImpl.class.getName() )
					.log(Level.SEVERE, "Failed to initialise plug-in as id: " + pluginId + ", does not exist in the map of available plug-ins");
					continue;
				}

				// Initialise the plug-in
				X_initialisePlugin( dictionaryPlugin, item.getValue(), numericId );
			}
		} catch (SQLHandlerException e) {
			String msg = "Failed to initialise from database due to SQLHandlerException - " + e.getMessage();
			Logger.getLogger( DictionaryImpl.class.getName() )
			.log(Level.SEVERE, msg, e);

			// SQL failures are logged here and also rethrown, so the constructor fails.
			throw new DictionaryException(msg, e);
		}
	}

	/**
	 * Initialise a plugin.
	 *
	 * @param p_plugin the plugin to initialise
	 * @param p_config the config to initialise from
	 * @param p_numericId the numeric id of the plug-in
	 * @throws DictionaryException
	 */
	private void X_initialisePlugin( DictionaryPluginImpl p_plugin, Config p_config, Integer p_numericId )
	throws DictionaryException {
		// The plug-in is added to the initialised map and its sources are registered only if
		// initialiseFromConfig succeeds. Every failure, including Errors, is logged and swallowed
		// here.
		try {
			// Create the datasource and subsources
			p_plugin.initialiseFromConfig( p_config, p_numericId );

			// Add the plugin to the map of initialised plugins
			m_initialisedPlugins.put( p_plugin.getUniqueName(), p_plugin );

			// Extract the datasources and subsources
			X_extractPluginSources( p_plugin );
		} catch ( DictionaryPluginException e ) {
			// Missing-class failures are not logged again here, because the plug-in has already
			// logged them at INFO or FINE.
			if(!e.isCauseNoClassDefFound()){
				Logger.getLogger( DictionaryImpl.class.getName() ).log(
						Level.SEVERE,
						"Failed to initialise plug-in: " + p_plugin + " - " + e.getMessage(),
						e);
			}
		} catch (Throwable e ) {
			Logger.getLogger( DictionaryImpl.class.getName() ).log(
					Level.SEVERE,
					"Failed to initialise plug-in: " + p_plugin + " - " + e.getMessage(),
					e);
		}
	}

	/**
	 * Determine the mode of the configuration, and initialise from the config items.
	 *
	 * @throws DictionaryException
	 */
	private void X_initialisePlugins()
	throws DictionaryException {
		// The mode defaults to DATABASE when unset and is matched case-insensitively.
		String configMode = m_config.getString(CONFIG_MODE, VALUE_MODE_DATABASE);

		if ( configMode.equalsIgnoreCase(VALUE_MODE_FILE) ) {
			String filename = m_config.getString( CONFIG_FILE_NAME, null );

			if ( filename == null ) {
				throw new DictionaryException( "Dictionary config mode set to: " + configMode + ", failed to retrieve the config item: " + CONFIG_FILE_NAME );
			}

			// TODO: Implement FILE mode
			throw new DictionaryException( "Failed to initialise from FILE configuration mode is not yet possible. " );
		} else if ( configMode.equalsIgnoreCase(VALUE_MODE_CONFIG) ) {
			Config configObj = m_config.getChild( CONFIG_CONFIG_OBJECT );

			if ( configObj == null ) {
				throw new DictionaryException( "Dictionary config mode set to: " + configMode + ", failed to retrieve the config element: " + CONFIG_CONFIG_OBJECT );
			}

			// TODO: Implement CONFIG mode
			throw new DictionaryException( "Failed to initialise from CONFIG configuration mode is not yet possible. " );
		} else if ( configMode.equalsIgnoreCase(VALUE_MODE_ALL_PROBES) ) {
			// ALL_PROBES initialises every available plug-in with a default config and never uses
			// the SQL handler.
			X_initialiseAllProbes();
		} else if ( configMode.equalsIgnoreCase(VALUE_MODE_DATABASE) ) {
			X_initialiseFromDatabase();
		} else {
			throw new DictionaryException( "Failed to initialise as configuration mode is not specified. " +
					"Possible modes are: " + VALUE_MODE_DATABASE + ", " +
											 VALUE_MODE_CONFIG + " or " +
											 VALUE_MODE_FILE );
		}
	}
}
