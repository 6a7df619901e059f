package com.talnoro.ghviewer.client.applicationconfig;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.DBSchemaMgr;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.ViewerDbConnectionPool;
import com.talnoro.ghviewer.client.DataStore;
import com.talnoro.ghviewer.client.DataUpdateEvent;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.ServerInstance;
import com.talnoro.ghviewer.client.ServerStatusItem;
import com.talnoro.ghviewer.client.StatusUpdateEvent;
import com.talnoro.ghviewer.client.UpdateListener;
import com.talnoro.ghviewer.exception.GeneralApplicationError;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.ghviewer.exception.SocketError;
import com.talnoro.ghviewer.rules.GHRulePluginEnumerator;
import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.utils.GHException;
import com.talnoro.utils.password.InvalidPasswordException;
import com.talnoro.utils.password.UnknownAlgorithmException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances of this class will always contain verified parameters.
 */
public class DBProfile implements UpdateListener
{
    //==========================================================================
    //
    //                      Static Data Members
    //
    //==========================================================================

    private final static Logger LOG = Logger.getLogger( "DBProfileRegistry" );

    /** The factory to create connections to the database. */
    private static final DbConnectionFactory DB_CONNECTION_FACTORY = new DbConnectionFactory();

    /** The tag used to identify the database id in an XML element. */
    private final static String CONFIG_DB_ID = "databaseId";

    /** The tag used to identify the max number of connections in an XML element. */
    private final static String CONFIG_DB_CONNECTIONS = "maxConnections";

    /** The tag used to identify the database driver in an XML element. */
    private final static String CONFIG_DB_DRIVER = "driver";

    /** The tag used to identify the database url in an XML element. */
    private final static String CONFIG_DB_URL = "url";

    /** The tag used to identify the database user in an XML element. */
    private final static String CONFIG_DB_USER = "user";

    /** The tag used to identify the database password in an XML element. */
    private final static String CONFIG_DB_USER_PASSWORD = "password";

    /** The tag used to identify the database profile parameters element. */
    private final static String CONFIG_PARAMS = "dbConnection";

    /** The tag used to the datastore element. */
    private final static String CONFIG_DATASTORE = "datastores";


    //==========================================================================
    //
    //                      Non Static Data Members
    //
    //==========================================================================

    /** Null when connection parameters are unset. */
    private IViewerDbConnectionPool m_connectionPool;

    /** Will always contain verified parameters, null when connection parameters are unset. */
    private DbConnectionPoolParameters m_connectionParameters;

    /** The server instance of this profile, null if it could not be created. */
    private ServerInstance m_serverInstance;

    /** Can be null if something went wrong when initialising. */
    private DBPluginInstancesDetails m_pluginDetails;

    /** Can be null due to connection parameters being unset and when in shutdown mode. */
    private DataStore m_dataStore;

    /** Initially false, will be changed to true when the test connection completes successfully. */
    private boolean m_passedTest;

    /** The latest status received from the server */
    private ServerStatusItem m_serverStatus = ServerStatusItem.DEFAULT_STATUS_ITEM;

    /**
     * The enumerator of the rule plug-in instances can be null due to
     * parameters being unset and when in shutdown mode.
     */
    private GHRulePluginEnumerator m_pluginEmunerator;

    //==========================================================================
    //
    //                      Constructors and Initialisers
    //
    //==========================================================================

    /**
     * Construct a working profile from the supplied parameters.
     *
     * @param   p_params
     *          the parameters of the profile.
     * @exception   DBProfileRegistryException
     *          exception would be thrown on an unforeseen technical problem.
     */
    public DBProfile( final DbConnectionPoolParameters p_params)
                throws DBProfileRegistryException
    {
        // Validation and creation of the pool, server instance and plug-ins all happen here.
        // Construction fails with the exception if they fail.
        updateParams( p_params);
    }

    /**
     * Construct a working profile from parameters loaded from config file.
     *
     * @param   p_profileName
     *          name of the profile whose parameters we want to retrieve.
     * @param   p_config
     *          XML segment representing the parameters.
     * @exception   DBProfileRegistryException
     *          exception would be thrown on an unforeseen technical problem.
     * @exception   ConfigException
     *          exception would be thrown if the config is corrupted.
     */
    public DBProfile( final String p_profileName, final Config p_config )
                throws DBProfileRegistryException, ConfigException
    {
        // The config must contain both a dbConnection child and a datastores child; if either is
        // missing, a ConfigException is thrown.
        Config cfg = p_config.getChild( CONFIG_PARAMS);
        if( cfg == null)
        {
            throw new ConfigException( "Failed to retrieve element: " + CONFIG_PARAMS + ", from DBProfile configuration");
        }

        try
        {
            // Password decoding failures are reported as ConfigException naming the profile.
            DbConnectionPoolParameters params = new DbConnectionPoolParameters( cfg);
            updateParams( params);
        }
        catch( InvalidPasswordException ex)
        {
            throw new ConfigException( "Failed to create DBProfile error with password, profile: " + p_profileName);
        }
        catch( UnknownAlgorithmException ex)
        {
            throw new ConfigException( "Failed to create DBProfile error with password, profile: " + p_profileName);
        }

        cfg = p_config.getChild( CONFIG_DATASTORE);
        if( cfg == null)
        {
            throw new ConfigException( "Failed to create DBProfile failed to retrieve element: " + CONFIG_DATASTORE + ", from configuration file");
        }
        // The data store looks this profile up in the registry, so the registry restores it with
        // restoreDatastoresState once the profile is registered.
    }

    /**
     * Closes down services without throwing any exceptions.
     */
    public void close()
    {
        // The pool goes first and also clears the parameters, so after close testDBConnection
        // reports unset parameters and getProfileName has no name to return.
        X_destroyConnectionPool();
        X_destroyDataStore();
        X_destroyPluginInstances();
        m_passedTest = false;
    }

    /**
     * Tests the database connection and returns the result message.
     *
     * @return Success message if no error occurred. Failed message if error
     * occurred. m_passedTest will be true if success message is given.
     */
    public String testDBConnection()
    {
        if( m_connectionParameters == null)
        {
            return "Unable to test connection as database parameters are unset";
        }

        final String result = DB_CONNECTION_FACTORY.testConnection( m_connectionParameters);

        // Success is decided by matching the factory's exact success text, ignoring case. Any
        // other wording counts as a failure.
        m_passedTest = result.equalsIgnoreCase( "The database connection was made successfully.");

        return result;
    }

    /**
     * Get the name of the profile currently in use.
     *
     * @return the pool name of the current connection parameters.
     */
    public String getProfileName()
    {
        // Must not be called after close(), which sets the parameters to null.
        return m_connectionParameters.getPoolName();
    }

    /**
     * Get the current connection pool.
     *
     * @return the connection pool, null when connection parameters are unset.
     */
    public IViewerDbConnectionPool getDbPool()
    {
        return m_connectionPool;
    }

    /**
     * Get the parameters for the current workable profile,
     * those that the connection pool has been constructed from,
     * having already been verified.
     *
     * @return <code>The parameters</code> || <code>null</code> if we
     * don't yet have a profile in use.
     */
    public DbConnectionPoolParameters getDbParams()
    {
        return m_connectionParameters;
    }

    public ServerInstance getServerInstance()
    {
        return m_serverInstance;
    }

    /**
     * Get the object containing all of the plug-in instances in the database.
     *
     * @return The object containing all of the plug-in instances in the database.
     */
    public DBPluginInstancesDetails getPluginInstances()
    {
        return m_pluginDetails;
    }

    /**
     * Will fetch the current data store being used or create to use.
     *
     * @return The data store to use for the currently used database profile.
     */
    public DataStore getDataStore()
    {
        // The data store is created lazily. If creation fails with SQLError, the error is only
        // logged and null is returned.
        if( m_dataStore == null)
        {
            resetDatastore();
        }
        return m_dataStore;
    }

    /**
     * Will return the enumerator for the plug-in instances.
     *
     * @return   The enumerator.
     */
    public GHRulePluginEnumerator getPluginEnumerator()
    {
        return m_pluginEmunerator;
    }

    /**
     * Updates the existing database parameters.
     * Using this method, could result in a closed connection pool if the parameters
     * no longer work. If this close operation is undesirable then create a new
     * database profile to handle the connections.
     *
     * @param   p_params
     *          the parameters to update. Will check for nullification.
     * @return  <code><i>true</i></code> <b>if</b> the supplied parameters
     *          are different to the current parameters.
     *          <code><i>false</i></code> <b>else</b>
     * @exception   DBProfileRegistryException
     *          thrown when either the validation of the supplied parameters
     *          fails or the connection pool fails to be created from the
     *          supplied parameters.
     */
    public boolean updateParams( final DbConnectionPoolParameters p_params)
                    throws DBProfileRegistryException
    {
        // Validation runs before the equality check, so null or unnamed parameters are rejected
        // even when nothing would change.
        X_checkValid( p_params);

        // Equal parameters keep the existing pool, server instance and plug-ins; nothing is
        // rebuilt.
        if( m_connectionParameters != null && m_connectionParameters.equals( p_params))
        {
            return false;
        }

        // Assigned before renewal because every create step reads m_connectionParameters.
        m_connectionParameters = p_params;

        X_renewConnectionPool();
        // a data store made before the edit holds the old pool, server instance and plug-ins
        if( m_dataStore != null)
        {
            resetDatastore();
        }

        return true;
    }

    /**
     * Will check supplied connection parameters for being able to 'operate' them.
     *
     * @param   p_params
     *          the parameters to check for validity.
     * @exception   DBProfileRegistryException
     *          has occurred meaning these parameters are invalid, should be
     *          allowed to propogate.
     */
    private void X_checkValid( final DbConnectionPoolParameters p_params)
                    throws DBProfileRegistryException
    {
        if( p_params == null)
        {
            throw new DBProfileRegistryException( "Invalid parameters for DBConnectionProfile - parameters are null");
        }

        final String profileName = p_params.getPoolName();

        if( profileName == null || profileName.length() == 0)
        {
            throw new DBProfileRegistryException( "Invalid parameters for DBConnectionProfile - name cannot be null or empty");
        }
    }

    /**
     * Will renew the the methods of creating a connection to the database
     * from the current connection parameters.
     *
     * @exception   DBProfileRegistryException
     *          will wrap anything that goes wrong and rethrow.
     */
    private void X_renewConnectionPool()
                    throws DBProfileRegistryException
    {
        if( m_connectionParameters == null)
        {
            throw new DBProfileRegistryException( "Failed to renew connection pool as connection parameters are unset");
        }

        boolean error = false;

        try
        {
            // The pool must be created first, because the server instance and the plug-ins read
            // the database through it.
            X_createConnectionPool();
            X_createServerInstance();
            X_createPluginInstances();
        }
        catch( SQLError p_ex)
        {
            error = true;
            throw new DBProfileRegistryException( "Failed to create plug-in instances due to SQLError - " + p_ex.getMessage());
        }
        catch( GeneralApplicationError p_ex)
        {
            error = true;
            throw new DBProfileRegistryException( "Failed to create plug-in instances due to GeneralApplicationError - " + p_ex.getMessage());
        }
        catch( GHException p_ex)
        {
            error = true;
            throw new DBProfileRegistryException( "Failed to create connection pool due to GeneralApplicationError - " + p_ex.getMessage());
        }
        finally
        {
            if( error)
            {
                // Runs only when one of the three caught error types occurred. It shuts down
                // whatever was partly created and clears the parameters.
                close();    // don't go half way
            }
        }

        return;
    }

    /**
     * Creates the server instance from the current database.
     *
     * @exception   DBProfileRegistryException
     *          if problem occurs during creation of the profile via the
     *          database we rethrow the exception.
     */
    private void X_createServerInstance()
                throws DBProfileRegistryException
    {
        // Cleared first so that an early return or a failure never leaves an instance built on the
        // previous pool.
        m_serverInstance = null;

        if( m_connectionPool == null)
        {
            return;
        }

        Connection cn = null;
        final String profileName = m_connectionParameters.getPoolName();

        try
        {
            LOG.log( Level.FINE, "Initialising the server instance from database: " + profileName);
            // A null connection means the pool timed out with every connection busy.
            cn = m_connectionPool.getConnection();
            if( cn == null)
            {
                throw new DBProfileRegistryException( "Time-out occurred when obtaining connection - all connections are busy");
            }

            m_serverInstance = new ServerInstance( profileName, cn);

            if( LOG.isLoggable( Level.INFO))
            {
                LOG.log( Level.INFO, "Created server instance " + m_serverInstance);
            }

            // register for update and status events from the server
            GHViewerClient.INSTANCE.getServerConnectionMgr().listenForUpdates( m_serverInstance, this);
        }
        catch( SQLException e)    // creation of ServerInstance data member failed
        {
            throw new DBProfileRegistryException( "Failed to create ServerInstance due to SQLException: " + e);
        }
        catch( ClassNotFoundException e)    // creation of ServerInstance data member
        {
            throw new DBProfileRegistryException( "Failed to create ServerInstance due to ClassNotFoundException: " + e);
        }
        catch( SocketError p_ex)
        {
            // A SocketError is only logged. The server instance is kept but receives no status
            // updates.
            LOG.log( Level.WARNING, "Failed to register listener for status messages, the server may not be running. Server: "
                                                + m_serverInstance.toString() + " - " + p_ex.getMessage());
        }
        finally
        {
            // The connection goes back to the pool on every path, including the failure paths.
            if( cn != null)
            {
                m_connectionPool.releaseConnection( cn);
            }
        }
        return;
    }

    /**
     * Creates a new connection pool from the current connection parameters.
     *
     * @exception   GHException
     *          will rethrow whatever happens and is gathered.
     */
    private void X_createConnectionPool()
                    throws GHException
    {
        // The old pool is closed before it is replaced. The new pool is untested, so m_passedTest
        // is reset.
        if( m_connectionPool != null)
        {
            m_connectionPool.close();
            // the schema manager kept for this database reads through the closed pool
            DBSchemaMgr.removeInstance( m_connectionPool.getDatabaseId());
        }
        m_connectionPool = new ViewerDbConnectionPool( m_connectionParameters,
                                                          DB_CONNECTION_FACTORY,
                                                          m_connectionParameters.getPoolName());
        m_passedTest = false;
    }

    /**
     * Resets the datastore to be used .
     */
    private void X_createDataStore()
    		throws SQLError
    {
    	// Only the old data store's real-time listener is stopped here; it is not shut down as
    	// X_destroyDataStore does.
    	if ( m_dataStore != null)
    	{
    		m_dataStore.stopRealTimeListener();
    	}
    	m_dataStore = new DataStore(m_connectionPool.getDatabaseId());
    }

    /**
     * Read the details of the plug-ins in the current database and initialise
     * the plug-ins.
     *
     * @exception   SQLError
     *          thrown when we fail to get the plug-in instances from
     *          the database. This is thrown up so it can be handled in context
     *          by the caller of this method.
     * @exception   GeneralApplicationError
     *          thrown when we could not create the plug-instances.
     *          This is thrown up so it can be handled in context by the caller
     *          of this method.
     */
    private void X_createPluginInstances()
                    throws SQLError,
                           GeneralApplicationError
    {
        // Previous plug-ins are shut down before the new database's plug-ins are read.
        X_destroyPluginInstances();
        m_pluginDetails = new DBPluginInstancesDetails( m_connectionPool);
        m_pluginEmunerator = new GHRulePluginEnumerator( m_pluginDetails.getDbPlugins());
    }

    /**
     * Will do a graceful shutdown, not throwing any exceptions.
     */
    private void X_destroyDataStore()
    {
        if( m_dataStore != null)
        {
            m_dataStore.stopRealTimeListener();
            m_dataStore.shutdown();
        }
        m_dataStore = null;
    }


    /**
     * Will do a graceful shutdown, not throwing any exceptions.
     */
    private void X_destroyPluginInstances()
    {
        if( m_pluginDetails != null)
        {
            m_pluginDetails.shutdown();
        }
        m_pluginDetails = null;
    }

    /**
     * Method to close the connection pool
     */
    private void X_destroyConnectionPool()
    {
        // Also clears the parameters, so a closed profile has no name and cannot be tested.
        if( m_connectionPool != null)
        {
            m_connectionPool.close();
        }
        m_connectionPool = null;
        m_connectionParameters = null;
    }

    //==========================================================================
    //
    //                      Non Inherited Methods
    //
    //==========================================================================

    /**
     * Recreates the DataStore for the current connection pool.
     */
     public void resetDatastore()
     {
         try
         {
             X_createDataStore();
         }
         catch( final SQLError e)
         {
             LOG.log( Level.SEVERE, "Failed to reset the Datastore", e);
         }
     }

     /**
      * Persist the db parameters in a given config element.
      *
      * @param p_config The element to write into.
      */
     public void saveDbParamsState( final Config p_config)
     {
         // Nothing is written when the parameters are unset. The password is stored only in its
         // encrypted form.
         if( m_connectionParameters == null)
         {
             return;
         }
         p_config.setString( CONFIG_DB_ID, m_connectionParameters.getPoolName());
         p_config.setString( CONFIG_DB_CONNECTIONS, m_connectionParameters.getMaxConnections() );
         p_config.setString( CONFIG_DB_DRIVER, m_connectionParameters.getDriverClass() );
         p_config.setString( CONFIG_DB_URL, m_connectionParameters.getURL());
         p_config.setString( CONFIG_DB_USER, m_connectionParameters.getUser());
         p_config.setString( CONFIG_DB_USER_PASSWORD, m_connectionParameters.getPassword().getEncryptedPassword());
     }

     /**
      * Writes the dbConnection and datastores children in the same layout the Config constructor
      * reads. Uses m_dataStore directly, so the data store must already exist.
      */
     public void getConfigForReferences( Config profileCfg )
     {
    	 final Config paramsCfg = profileCfg.createNew( CONFIG_PARAMS );
         saveDbParamsState( paramsCfg );
         profileCfg.addChild( paramsCfg );

         final Config datastoreCfg = profileCfg.createNew( CONFIG_DATASTORE);
         m_dataStore.saveState( datastoreCfg);
         profileCfg.addChild( datastoreCfg);
     }


     /**
      * This method will try to restore the datastores from the saved state.
      *
      * @param p_cfg The config to read from.
      */
     public void restoreDatastoresState( final Config p_cfg) throws ConfigException
     {

         // The data store is created here if needed, so the profile must be registered first.
         Config datastoreCfg = p_cfg.getChild( CONFIG_DATASTORE);
         getDataStore().restoreState( datastoreCfg);
     }

	/**
	 * Data updates are ignored; only the server status is tracked.
	 */
	@Override
	public void onDataUpdate(DataUpdateEvent p_evt)
	{
	}

	@Override
	public void onStatusUpdate(StatusUpdateEvent evt)
	{
		// Each event replaces the previous status.
		m_serverStatus = evt.getStatus();
		System.out.println( "Received status: " + m_serverStatus.toString() );
	}

}
