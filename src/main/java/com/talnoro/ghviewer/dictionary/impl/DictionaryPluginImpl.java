package com.talnoro.ghviewer.dictionary.impl;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.DatasourceConfigPanel;
import com.talnoro.ghviewer.DatasourceFactory;
import com.talnoro.ghviewer.FatalDatasourceException;
import com.talnoro.ghviewer.Plugin;
import com.talnoro.ghviewer.api.IDatasourceCounterDetail;
import com.talnoro.ghviewer.api.IDatasourceFactory;
import com.talnoro.ghviewer.api.IPluginExtension;
import com.talnoro.ghviewer.api.InvalidExtensionException;
import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.api.impl.DefaultExtensionRegistry;
import com.talnoro.ghviewer.dictionary.IDictionary;
import com.talnoro.ghviewer.dictionary.IDictionaryPlugin;
import com.talnoro.ghviewer.dictionary.IDictionaryPluginConfig;
import com.talnoro.ghviewer.dictionary.IDictionaryPluginCounter;
import com.talnoro.ghviewer.nls.GHMessages;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps one Plugin for the dictionary. Counters are read once, at construction. getDatasource
 * returns null until initialiseFromConfig succeeds.
 */
public class DictionaryPluginImpl implements IDictionaryPlugin {

	/** The plug-in encapsulated by this class */
	private final Plugin m_plugin;
	/** The datasource associated with this plug-in */
	private DictionaryDatasourceImpl m_datasource = null;
	/** The datasource factory associated with this plug-in */
	private DatasourceFactory	m_datasourceFactory;
	/** The counters of the plug-in */
	private final List<DictionaryPluginCounterImpl> m_pluginCounters = new ArrayList<DictionaryPluginCounterImpl>();
	/** The dictionary in which the plug-in resides */
	private final IDictionary m_dictionary;

	/**
	 * Constructor for DictionaryPluginImpl.
	 *
	 * @param p_dictionary the Dictionary to which this plug-in belongs
	 * @param p_plugin the plug-in which this class encapsulates
	 */
	public DictionaryPluginImpl(DictionaryImpl p_dictionary, Plugin p_plugin) {
		m_dictionary = p_dictionary;
		m_plugin = p_plugin;

		// Enumerating counters creates and caches the datasource factory as a side effect. Factory
		// failures therefore show up first here, as log entries rather than exceptions.
		X_enumeratePluginCounters();
	}

	/**
	 * Create the Configuration panel for the plug-in.
	 * 
	 * @param p_frame the parent frame
	 * @param p_config the config used to initialise the panel
	 * @param componentFactory 
	 * @return the created DictionaryPluginConfig
	 * @throws DictionaryPluginException
	 */
	@Override
	public IDictionaryPluginConfig getConfigurationPanel(Component p_frame, Config p_config, IComponentFactory componentFactory)
	throws DictionaryPluginException {

		try { // Errors may be thrown and are caught here too
			return X_createPluginConfig( p_frame, p_config, componentFactory );
		} catch (Throwable e ) {
			// Every Throwable, including Errors, is wrapped, so callers only have to handle
			// DictionaryPluginException.
			throw new DictionaryPluginException(
					GHMessages.DictionaryPluginImpl_probeConfiguration + e.getMessage(),
					e);
		}
	}

	/**
	 * Return a summary of the current config for this plug-in.
	 *
	 * @param p_config the config to get the summary from
	 * @return the summary
	 * @throws DictionaryPluginException
	 */
	@Override
	public String getConfigurationSummary( Config p_config )
	throws DictionaryPluginException {

		try {
			// Errors may be thrown and are caught here too
			
			IDatasourceFactory dsFactory = this.getDatasourceFactory().getUnderlyingFactory();
			
			// Get a config panel to build a summary of the given config
			return dsFactory.createConfigPanel().getConfigSummary(p_config);
		} catch (Throwable e ) {
			// As in getConfigurationPanel, any Throwable from the factory or the panel ends up
			// wrapped.
			throw new DictionaryPluginException(
					"Failed to retrieve probe configuration summary - " + e.getMessage(),
					e);
		}
	}

	/**
	 * Get an unmodifiable collection of the counters of this plug-in.
	 *
	 * @return the counters
	 */
	@Override
	public Collection<IDictionaryPluginCounter> getCounters() {
		// Live, read-only view of the list filled at construction. After a successful enumeration
		// it holds at least the "N/A" placeholder.
		return Collections.unmodifiableCollection(m_pluginCounters);
	}

	/**
	 * Get the datasource of this plug-in.
	 *
	 * @return the datasource
	 */
	@Override
	public DictionaryDatasourceImpl getDatasource() {
		return m_datasource;
	}

	/**
	 * Get the factory which can provide an instance of the datasource needed.<br><br>
	 *
	 * This datasource factory is created if it does not exist.
	 *
	 * @return the datasource factory
	 * @throws DictionaryPluginException
	 */
	@Override
	public DatasourceFactory getDatasourceFactory()
	throws DictionaryPluginException {
		// The factory is created lazily and cached. A failed attempt leaves the field null, so the
		// next call tries again.
		if ( m_datasourceFactory == null ) {
			// The datasource factory has not yet been created, so get the extension whose job it is to create the factory
			try {
				IPluginExtension ep = m_plugin.getExtension( DefaultExtensionRegistry.EP_DATASOURCE_FACTORY );

				if ( ep == null ) {
					throw new DictionaryPluginException( "Failed to obtain datasource extension point for plug-in - " + m_plugin.getUniqueIdentifier() );
				}

				// Create the datasource factory
				m_datasourceFactory = (DatasourceFactory) m_plugin.getInstance( ep.getExtensionId() );
			} catch (InvalidExtensionException e ) {
				throw new DictionaryPluginException(
						"Failed to get factory object for plug-in: "+
						m_plugin.getUniqueIdentifier() +
						" - " + e.getMessage(),
						e);
			}

			// The factory could not be created for some reason
			if (m_datasourceFactory == null) {
				throw new DictionaryPluginException(
						"Failed to create DatasourceFactory instance for plug-in: "+m_plugin.getUniqueIdentifier());
			}
		}

		return m_datasourceFactory;
	}

	/**
	 * Get the friendly name of the plug-in datasource.
	 *
	 * @return the friendly name
	 */
	@Override
	public String getFriendlyName() {
		return m_plugin.getFriendlyName();
	}

	/**
	 * Get the unique name of the plug-in datasource.
	 *
	 * @return the unique name
	 */
	@Override
	public String getUniqueName() {
		return  m_plugin.getUniqueIdentifier();
	}

	/**
	 * Initialise the plug-in from a given config.
	 *
	 * @param p_config the config used to initialise from
	 * @param p_pluginId the id of the plug-in in the database
	 * @throws DictionaryPluginException
	 */
	public void initialiseFromConfig ( Config p_config, Integer p_pluginId )
	throws DictionaryPluginException {

		try {
			
			// A null database id is stored as -1, as happens in ALL_PROBES mode.
			m_plugin.setNumericId( p_pluginId != null ? p_pluginId.intValue() : -1 );
			
			// Get the plug-in extension
			IPluginExtension ep = m_plugin.getExtension( DefaultExtensionRegistry.EP_DATASOURCE_FACTORY );

			// The plug-in is disabled before the throw. The outer catch then logs the failure and
			// disables it again.
			if ( ep == null ) {
				m_plugin.setEnabled(false);
				throw new DictionaryPluginException( "Failed to get factory object for plug-in - " + m_plugin.getUniqueIdentifier() );
			}

			// Get the datasource factory
			DatasourceFactory	factory = (DatasourceFactory) m_plugin.getInstance( ep.getExtensionId() );

			// The factory could not be created for some reason
			if (factory == null) {
				m_plugin.setEnabled(false);
				throw new DictionaryPluginException( "Failed to get factory object for plug-in - " + m_plugin.getUniqueIdentifier() );
			}

			try {
				// Initialise the datasource with the supplied config, for the datasource
				if ( p_config == null ) {
					// Without a supplied config, a default is built whose root and "name" entry
					// are both the datasource name.
					String dsName = factory.getUnderlyingFactory().getDatasourceName();
					p_config = new SimpleXMLConfig(dsName);
					p_config.set("name", dsName);
				}
				
				m_datasource = new DictionaryDatasourceImpl( m_dictionary, this, factory, p_config );
				// Ensure the plug-in is enabled, as a datasource has been created now
				m_plugin.setEnabled( true );
				
				Logger.getLogger( DictionaryPluginImpl.class.getName() )
				.log(Level.INFO, "Created datasource: "+m_datasource.getUniqueName());
			} catch ( DictionaryDatasourceException e ) {
				
				// Passes on the missing-class flag from the datasource exception so callers can
				// log at a lower level.
				throw new DictionaryPluginException(
						"Failed to create instance of Viewer4DictionaryDatasource, for plug-in: "+
						m_plugin.getUniqueIdentifier() +
						", " + e.getMessage(),
						e,e.isCauseNoClassDefFound());
			}
		} catch ( Throwable e ) {
			// Any failure leaves the plug-in disabled. m_datasource keeps whatever value it had
			// before.
			m_plugin.setEnabled(false);
			
			String msg = "Failed to create the datasource in plug-in: "
				+ m_plugin.getUniqueIdentifier() + " - " +
				e.getMessage();
			Logger logger = Logger.getLogger(DictionaryPluginImpl.class.getName());
			// Missing-class failures are logged at FINE with the stack trace when that level is
			// enabled, otherwise as a short INFO message. All other failures are logged at SEVERE.
			if(e instanceof DictionaryPluginException && ((DictionaryPluginException)e).isCauseNoClassDefFound()){
				if(logger.isLoggable(Level.FINE)){
					logger.log( Level.FINE,msg,e);
				}else{
					logger.info(msg);	
				}
			} else {
				Logger.getLogger( DictionaryPluginImpl.class.getName() ).log(
					Level.SEVERE,
					msg,
					e);
			}
			
			// A DictionaryPluginException is rethrown as is to keep its flag. Anything else is
			// wrapped, and the flag is then false.
			if (e instanceof DictionaryPluginException)
				throw (DictionaryPluginException) e;
			else
				throw new DictionaryPluginException(msg, e);
		}
	}

	/**
	 * Create the panel of configuration data for the datasource of the plug-in.
	 *
	 * @param owner the parent component
	 * @param p_config the config of the plug-in
	 * @param componentFactory
	 * @return the config panel
	 * @throws DictionaryPluginException
	 */
	private DictionaryPluginConfigImpl X_createPluginConfig( Component owner, Config p_config, IComponentFactory componentFactory )
	throws DictionaryPluginException, ConfigException {
		DatasourceFactory factory = getDatasourceFactory();
		DatasourceConfigPanel configPanel = factory.createConfigPanel(owner, p_config, componentFactory);

		return new DictionaryPluginConfigImpl(configPanel);
	}

	/**
	 * Enumerate all the counters of the plug-in.
	 */
	private void X_enumeratePluginCounters() {
		try {
			DatasourceFactory factory = getDatasourceFactory();
			List<IDatasourceCounterDetail> list = factory.getCounterList().getCounterDetails();

			for ( Iterator<IDatasourceCounterDetail> it = list.iterator(); it.hasNext(); ) {
				IDatasourceCounterDetail detail = it.next();
				m_pluginCounters.add(new DictionaryPluginCounterImpl(this, detail));
			}

			// A factory that reports no counters still yields one "N/A" placeholder, so the
			// counter collection is not empty.
			if ( m_pluginCounters.size() == 0 ) {
				m_pluginCounters.add(
						new DictionaryPluginCounterImpl(this, "N/A", "There are no static counters defined for this plug-in") );
			}
		} catch ( DictionaryPluginException e ) {
			Logger.getLogger( DictionaryPluginImpl.class.getName() )
			.log(Level.SEVERE, "Failed to retrieve the counter list from the datasource factory due to DictionaryPluginException - " + e.getMessage(), e);
		} catch ( FatalDatasourceException e ) {
			Throwable cause=e.getCause();
			// A missing class adds a placeholder that names the missing library instead of
			// logging. Other fatal errors only produce a warning.
			if(cause instanceof NoClassDefFoundError){
				if ( m_pluginCounters.size() == 0 ) {
					m_pluginCounters.add(
							new DictionaryPluginCounterImpl(this, "N/A", "There are no static counters available due to missing libraries. See Library Manager resolving: "+cause.getMessage()) );
				}	
			}else{
				Logger.getLogger( DictionaryPluginImpl.class.getName() )
				.log(Level.WARNING, "Failed to retrieve the counter list from the datasource factory due to FatalDatasourceException - " + e.getMessage(), e);	
			}
		} catch (Throwable e) {
			// Any other Throwable is logged without its stack trace, and the counter list may stay
			// empty.
			Logger.getLogger( DictionaryPluginImpl.class.getName() )
			.log(Level.SEVERE, "Failed to retrieve the counter list from the datasource factory due to Error: " + e.getMessage());
		}
	}
}
