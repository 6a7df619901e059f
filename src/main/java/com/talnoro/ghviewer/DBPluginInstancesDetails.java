package com.talnoro.ghviewer;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.api.IPluginExtension;
import com.talnoro.ghviewer.api.impl.DefaultExtensionRegistry;
import com.talnoro.ghviewer.exception.GeneralApplicationError;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.jdbc.IDbConnectionPool;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class encapsulating meta information about plugins and datasources from the DB.
 * 
 */
public class DBPluginInstancesDetails 
{
    private static final Logger LOG = Logger.getLogger("ghviewer.dbplugins");

	private final HashMap<String, Datasource> m_datasourceInstances = new HashMap<String, Datasource>();
    
    private Map<String, Plugin> m_dbPlugins;
    
	// Map to store unique Ids to allow fast lookup of sub sources
	private final Map<String, SubSourceId> m_uniqueIdToSubSource = new HashMap<String, SubSourceId>();
    
	// Map of numeric Ids to sub sources
	private final Map<Integer, SubSourceId> m_numericToSubSource = new HashMap<Integer, SubSourceId>();
	
	/**
	 * Loads immediately, with a null event listener.
	 */
	public DBPluginInstancesDetails(IViewerDbConnectionPool runtimeCP) throws SQLError, GeneralApplicationError 
	{
		initialiseFromDB(runtimeCP, null);
	}
	
	/**
	 * Nothing is loaded until initialiseFromDB is called.
	 */
	public DBPluginInstancesDetails()
	{
		
	}
	
	/**
	 * Return whether we have interrogated the DB and populated the DB plugin info.
	 */
	public boolean dbPluginsLoaded()
	{
		// True even when loading later failed, because m_dbPlugins is set before the DB is read.
		if(m_dbPlugins != null)
		{
			return true;
		}
		return false;
	}
	
	public Collection<Datasource> getDatasources()
	{
		// Read-only view that reflects later changes to the map.
		return Collections.unmodifiableCollection(m_datasourceInstances.values());
	}
	
	public Map<String, Plugin> getDbPlugins()
	{
		// Throws NullPointerException until plugins are loaded, because m_dbPlugins is still null.
		return Collections.unmodifiableMap(m_dbPlugins);
	}
	
	public void reinitialiseFromDB(IViewerDbConnectionPool gfDB, DatasourceEventListener updListener) throws SQLError, GeneralApplicationError
	{
		LOG.log(Level.FINE, "Re-initialising from DB for " + gfDB.getDatabaseId());
		
		// Remove the DB from the list of schemas so that we re-interrogate
		// its strings
		DBSchemaMgr.removeInstance(gfDB.getDatabaseId());
		
		// Setting m_dbPlugins to null is what lets initialiseFromDB run again. The datasource and
		// sub-source maps are emptied too, so a plug-in disabled since is not started again.
		if(m_dbPlugins != null)
		{
			// Clear for re-reading
			m_dbPlugins.clear();
			// Mark as not loaded so that initialiseFromDB reads them again
			m_dbPlugins = null;
		}
		m_datasourceInstances.clear();
		m_uniqueIdToSubSource.clear();
		m_numericToSubSource.clear();
		
		initialiseFromDB(gfDB, updListener);
	}
	
	/**
     * Initialises the list of datasource details for the specified
     * GH Database connection pool, that is, For each cloned configuration of the Datasource,
     * regardless of whether it exists in the DB, fill in details of the datasource
     * instances as in the DB.
     *
	 */
	public void initialiseFromDB(
			IViewerDbConnectionPool gfDB, 
			DatasourceEventListener updListener) 
		throws SQLError, GeneralApplicationError
	{
		String dbId = gfDB.getDatabaseId();
		
		LOG.log(Level.INFO, "Initialising plug-in information from DB: " + dbId);
		
		// Loaded means m_dbPlugins is non-null. reinitialiseFromDB nulls it so that this call
		// reads the DB again.
		if(dbPluginsLoaded())
		{
			// This method should not be called more than once
			return;
		}		

		// First get a copy of the all the active plugins - so that 
        // we can modify this copy 
		m_dbPlugins = X_getClonedPlugins();
		
		try
		{
			DBSchemaMgr schemaMgr = DBSchemaMgr.createInstance(gfDB);
			
			// Initialise the plugins and datasources for this Database
			List<String> loadedPlugins = initialisePlugins(gfDB, m_dbPlugins);
			initialiseDatasources(gfDB, m_dbPlugins, updListener, schemaMgr, loadedPlugins);
		}
		catch(Exception ex)
		{
			System.err.println(ex);
			// Any failure, including an SQLError from inside, is rethrown as SQLError. m_dbPlugins
			// is already set by then, so a later initialiseFromDB call returns early without
			// retrying; reinitialiseFromDB is the way to read again.
			throw new SQLError(GHMessages.DBPluginInstancesDetails_failedToIntialiseDB, ex);
		}
		
	}
	
	public boolean anyActivePlugins()
	{
		// False until the plugins have been loaded.
		if(m_dbPlugins == null)
			return false;
		
		for(Plugin plugin : m_dbPlugins.values())
		{
			if(plugin.getEnabled())
				return true;
		}
		
		return false;
	}
	
	/**
	 * Gets a connection from the pool, and handles Exceptions.
	 */
	private Connection X_getConnection(IDbConnectionPool repositoryCP) throws SQLError
	{		
		Connection cn = null;
		
		try 
		{
			cn = repositoryCP.getConnection();
			// This method never returns null; a null from the pool is reported as all connections
			// being busy.
			if (cn == null)
			{
				// Couldn't get a connection
				throw new SQLError(MessageFormat.format(
						GHMessages.DBPluginInstancesDetails_allDBConnectBusy, 
						repositoryCP.getDatabaseId()));
			}
		}
		catch (SQLException ex)
		{
			// Couldn't connect to DS
			throw new SQLError(MessageFormat.format(
					GHMessages.DBPluginInstancesDetails_failedToGetConnectionFrom, 
					repositoryCP.getDatabaseId()), ex);
		}
		catch (ClassNotFoundException e) {
			throw new SQLError(MessageFormat.format(
					GHMessages.DBPluginInstancesDetails_failedToLoadJDBC, 
					repositoryCP.getDatabaseId()), e);
		}
		
		return cn;
	}
	
    /**
     * Returns clones of the datasource factory plugins in the plugin registry,
     * keyed by their unique identifier.
     */
    private Map<String, Plugin> X_getClonedPlugins()
    {
    	// The plugins are in the static plugin registry ( loaded statically or potentially dynamically )

        HashMap<String, Plugin> map = new HashMap<String, Plugin>();
        for (Plugin p : PluginRegistry.getInstance().getExtensions(DefaultExtensionRegistry.EP_DATASOURCE_FACTORY)) {
			map.put(p.getUniqueIdentifier(), (Plugin) p.clone());
		}
        return map;
    }
    
    /**
     * Initialises the available plugins from the DB so that
     * we can decide which of the plugins we have here, in the filesystem, are
     * to be used. Any plugin in the DB that does not match one we have on the
     * file system is skipped.
     */
    protected List<String> initialisePlugins(IDbConnectionPool gfDB, Map<String, Plugin> ndplugins) throws SQLError, SQLException
    {
    	LOG.log(Level.FINE, "Initialising the plug-ins...");
    	List<String> loadedPlugins = new ArrayList<String>();
    	
    	// The join drops plugins with no datasources row. Those keep the enabled flag of their
    	// clone and never reach initialiseDatasources.
    	String qry = "select A.*, B.active from plugins A, datasources B where A.id = B.pluginid";
        ResultSet rs = null;
        Statement stmt = null;
        Connection cn = null;
        try
        {
        	cn = X_getConnection(gfDB);
        	stmt = cn.createStatement();
        	rs = stmt.executeQuery(qry);
        	
        	while(rs.next())
        	{
        		// These positions follow the column order of the plugins table: numeric id, id,
        		// version, description, provider.
        		int numericId = rs.getInt(1);
        		String id = rs.getString(2);
        		String ver = rs.getString(3);
        		String desc = rs.getString(4);
        		String provider = rs.getString(5);
        		// Column 6 is B.active only while the plugins table has exactly five columns ahead
        		// of it in A.*. Only "T", in any case, enables; a null value throws
        		// NullPointerException.
        		boolean active = rs.getString(6).equalsIgnoreCase("T");
        		
        		// See if we have this plugin - if not, this is an error
        		Plugin plugin = ndplugins.get(id);
        		// A skipped plugin is left out of loadedPlugins, so no datasource is built for it.
        		if(plugin == null)
        		{
        			// Exists in DB but not on the file system
        			// We will keep its config but it's disabled as the 
        			// jar doesn't exist
        			LOG.log(Level.SEVERE, "Plug-in not found on file system - historical data is available: " + 
        					"[Id=" + id +
        					", Ver=" + ver +
        					", Desc=" + desc +
        					", Provider=" + provider +
        					"]");
        			
        			// We have not got a reference to the factory for this plug-in,
        			// so it is unlikely 
        			// that we will be able to create this datasource. 
        			// Therefore skip the next bit
        			continue;
        		}
        		
    			// Duplicate rows for one plugin: the last row's numeric id and active flag win,
    			// and the id is added to the list again, so its datasource is built again.
    			plugin.setNumericId(numericId);
    			plugin.setEnabled(active);
    			loadedPlugins.add(plugin.getUniqueIdentifier());		
        	}
        }
        finally
        {
            if(stmt != null)
                stmt.close();
            if(cn != null)
            	gfDB.releaseConnection(cn);
        }
        
        return loadedPlugins;
    }
	
    protected void initialiseDatasources(IDbConnectionPool gfDB, Map<String, Plugin> ndplugins, DatasourceEventListener updListener, DBSchemaMgr schemaMgr, List<String> loadedPlugins) 
    			throws SQLError, GeneralApplicationError
    {
    	LOG.log(Level.FINE, "Initialising datasources...");
    	// Now initialise the datasources
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection cn = null;
        String qry;
        // With nothing loaded, return before taking a connection.
        if(loadedPlugins == null || loadedPlugins.size() == 0)
        	return;
        
        try
        {
        	cn = X_getConnection(gfDB);
        	
            // Takes the config row with the latest update_date for each plugin numeric id. If rows
            // tie on that date, several may match, but only the first is read below.
            qry = 
            	"select A.name, B.config, B.update_date, B.username from datasources A, datasource_configs B, plugins C " +
            		"where A.pluginid=C.id and B.plugin_numeric_id=C.numeric_id and " +
            		"B.update_date = (select max(D.update_date) from datasource_configs D " +
            		" where D.plugin_numeric_id=B.plugin_numeric_id) and " +
            		"A.pluginid = ?";
            // One prepared statement is reused; its parameter is rebound for each plugin.
            stmt = cn.prepareStatement(qry);

            Iterator<String> it = loadedPlugins.iterator();
            while(it.hasNext())
            {
            	String id = it.next();
	    		Plugin plugin = ndplugins.get(id);
	    		// Never null here, because loadedPlugins holds only keys found in ndplugins.
	    		if(!plugin.getEnabled())
	    			continue;
	    		
	    		// TODO For a _given_ XML Datasource with the same name, we could ask 
	    		// each plugin to attempt to create the datasource 
	    		// until all plugins are exhausted...or one of the plugins returned by 
	    		// the appropriate factory is able to create it?
	    		
	            stmt.setString(1, id);
	    		rs = stmt.executeQuery();
	    		// Should only return a single One since the SQL joins to get the latest date
	    		if(rs.next())
	    		{
			    	// Retrieve the configuration information from the DB
			        Config cfg = getConfigFromClobColumn(2, rs);

			        // The date and the user who last updated the config
			        long dt = rs.getLong(3);
			        String user = rs.getString(4);
			        // update_date is read as a long and treated as epoch milliseconds.
			        LOG.log(Level.INFO, id + " - Using config date: " + new Date(dt) + ", user: " + user);
			        
			        try
			        {
				        IPluginExtension ep = plugin.getExtension(DefaultExtensionRegistry.EP_DATASOURCE_FACTORY);
	    				if(ep == null)
	    				{
	    					LOG.log(Level.SEVERE, "Failed to get factory object for plug-in - " + plugin.getUniqueIdentifier());
	
	    					// Since we have failed to get the factory, we have to disable 
	    					// the plugin (so we don't allow more Groups to be created with this datasource)
	    					// as it is essentially disabled
	    					plugin.setEnabled(false);
	    					// Disabling the plugin also makes startPlugins skip it.
	    					continue;
	    				}
	    				// Ok - now create the plugin
						DatasourceFactory factory = (DatasourceFactory) plugin.getInstance(ep.getExtensionId());
					    if(factory == null)
					    {
					    	LOG.log(Level.SEVERE, "Failed to get factory object for plug-in - " + plugin.getUniqueIdentifier());
			
					    	// Since we have failed to get the factory, we have to disable 
	    					// the plugin (so we don't allow more Groups to be created with this datasource)
					    	// as it is essentially disabled
					    	plugin.setEnabled(false);
					    	continue;
					    }
	
	    				// Ok - now create the plugin
	    				Datasource ds = factory.createDatasource(cfg);
	    				
	    				// The plugin will need to monitor events that happen to the datasource
	    				ds.registerEventListener(updListener);
	    				
	    				// This registers the datasource and also initialises data for it
	    				schemaMgr.updateSQLStmts(ds, false);
	    				
	    				// Add to the map of datasources to their names
	    				m_datasourceInstances.put(ds.getName(), ds);
	    				
	    				// Add an entry to quickly retrieve the Sub sources in the datasource
	    				registerSubSources(ds);
				    	
	                    LOG.log(Level.INFO, "Created datasource: " + ds.getName());			        	
	    			}
	    			catch(Throwable ex)
	    			{
	    				// Throwable is caught so one bad plugin does not stop the others. If the
	    				// failure comes after the put below, the datasource stays in
	    				// m_datasourceInstances.
	    				plugin.setEnabled(false);
	    				LOG.log(Level.SEVERE, "Failed to create the datasource: " + plugin.getUniqueIdentifier(), ex);
	    			}
		    	}
	    		else
	    		{
	    			plugin.setEnabled(false);
	    			// No config stored in the DB for this plug-in
	    			LOG.log(Level.SEVERE, "Plug-in has been disabled, no config found - " + plugin.getUniqueIdentifier());
	    		}
            }
        } 
        catch (SQLException e)
        {
        	// This aborts the remaining plugins. Datasources already created stay registered.
        	throw new SQLError(GHMessages.DBPluginInstancesDetails_failedToInitialiseDataSource, e);
        }
        finally
        {
            if(stmt != null)
                try { stmt.close(); } catch (SQLException ex) { ex.printStackTrace(); }
            
        	if (cn != null)
        		gfDB.releaseConnection(cn);
        }        
    }
    
    protected void registerSubSources(Datasource ds)
    {
    	// Raw iterator: every element is cast to SubCoreDetail.
    	Iterator it = ds.getAllSubCoreDetails().iterator();
    	while(it.hasNext())
    	{
    		SubSourceId id = new SubSourceId((SubCoreDetail) it.next());
    		// A repeated unique id or numeric id replaces the earlier entry in that map.
    		m_uniqueIdToSubSource.put(id.getUniqueId(), id);
    		m_numericToSubSource.put(id.getSubCoreDetail().numericId, id);  		
    		LOG.log(Level.FINE, "Registered subSource with Id: " + id.getUniqueId() + " NumericId: " + id.getSubCoreDetail().numericId);
    	}
    }
    
    public Collection<SubSourceId> getAllSubSources()
    {
    	return Collections.unmodifiableCollection(m_uniqueIdToSubSource.values());
    }
    
    /**
     * Returns null for an unknown id.
     */
    public SubSourceId getSubSourceId(Integer numericId)
    {
    	return m_numericToSubSource.get(numericId);
    }
    
    public SubSourceId getSubSourceId(String uniqueId)
    {
    	return m_uniqueIdToSubSource.get(uniqueId);
    }

    public static Config getConfigFromClobColumn(int column, ResultSet rs) throws SQLException
    {
    	// Retrieve the configuration information from the DB
        Clob clob = rs.getClob(column);
        Reader rdr = clob.getCharacterStream();
        // The CLOB length is cast to int, so the buffer holds the whole config only while it fits
        // in an int.
        char[] cfg = new char[(int) clob.length()];
        try {
			int off = 0, n;
			while (off < cfg.length && (n = rdr.read(cfg, off, cfg.length - off)) > 0)
				off += n;
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        SimpleXMLConfig config = new SimpleXMLConfig();
        config.setFromXMLString(new String(cfg));
        return config;
    }

    public void startAllDatasources() throws Exception
    {
    	Iterator<Datasource> it = m_datasourceInstances.values().iterator();
    	while(it.hasNext())
    	{
    		// next() is inside the try, so a failure in one datasource is logged and the loop
    		// moves on.
    		try
    		{
	    		Datasource ds = it.next();
	    		LOG.log(Level.FINE, "Starting datasource " + ds.getName());
	    		ds.startup();
	    		LOG.log(Level.FINE, "Started datasource successfully");
    		}
    		catch(Exception ex)
    		{
    			LOG.log(Level.SEVERE, "Failed to start datasource", ex);
    		}
    	}    	
    }
    
    public void shutdownAllDatasources()
    {
    	Iterator<Datasource> it = m_datasourceInstances.values().iterator();
    	while(it.hasNext())
    	{
    		try
    		{
	    		Datasource ds = it.next();
	    		LOG.log(Level.FINE, "Stopping datasource " + ds.getName());
	    		ds.shutdown();
	    		LOG.log(Level.FINE, "Stopped datasource");
    		}
    		catch(Exception ex)
    		{
    			LOG.log(Level.SEVERE, "Failed to stop datasource", ex);
    		}
    	}    	
    }
    
    public void startPlugins()
    {
    	if(m_dbPlugins == null)
    		return;
    	
    	Iterator<Plugin> it = m_dbPlugins.values().iterator();
    	while(it.hasNext())
    	{
    		// Disabled plugins are skipped with a warning, and each startup failure is logged on
    		// its own.
    		try
    		{
	    		Plugin plugin = it.next();
	    		if(!plugin.getEnabled()){
	    	        LOG.log(Level.WARNING, "Plug-in is disabled: " + plugin.getUniqueIdentifier());
	    			continue;
	    		}
	    		LOG.log(Level.FINE, "Starting plug-in " + plugin.getUniqueIdentifier());
	    		plugin.startup();
	    		LOG.log(Level.FINE, "Started plug-in");
    		}
    		catch(Exception ex)
    		{
    			LOG.log(Level.SEVERE, "Failed to start plug-in", ex);
    		}
    	}    	
    }
    
    public void shutdownPlugins()
    {
    	// Plug-ins are not shut down here
    }
    
    public void shutdown()
    {
    	// Datasources are stopped before shutdownPlugins is called, and shutdownPlugins does
    	// nothing.
    	shutdownAllDatasources();
    	shutdownPlugins();
    }

}
