/*
 * Keeps one process-wide set of rules, read from the newest row of the rulesconfig table, as a
 * committed map plus an editable working copy. storeRule and removeRule change only the working
 * copy and set the upload flag, and resetUpdateList throws those edits away by copying the
 * committed map back. applyChanges inserts the working copy as a new row of GUI XML and engine
 * config, reloads that row, and asks the rules server to restart. initialise must run first,
 * because it sets the connection pool that every database call uses. The single instance is handed
 * to the rules server connection, and a restart command arriving on it reloads the rules and
 * notifies the registered listeners.
 */
package com.talnoro.ghviewer.rules;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.client.ServerInstance;
import com.talnoro.ghviewer.exception.SocketError;
import com.talnoro.ghviewer.rules.server.RulesServerCmdListener;
import com.talnoro.ghviewer.rules.server.RulesServerConnectionMgr;
import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.utils.GHException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * All rule state is static; the one instance exists so the rules server connection has an object
 * to call back through onSocketRuleCmd and onSocketRuleCommsError.
 */
public class GHRuleConfigLoader implements RulesServerCmdListener {

	/**
	 * Name of the rules table in the database
	 */
	private static final String DB_TABLE_RULES_CONFIG = "rulesconfig";

	/**
	 * Element name of the root rule-set XML node and the key of its version value, used both when
	 * writing and when parsing.
	 */
	private static final String CONFIG_RULESET = "ruleSet";
	private static final String CONFIG_VERSION = "version";

	/**
	 * VERSION_1 is the value assumed when loaded XML has no version entry; every save in this
	 * class writes VERSION_2.
	 */
	public static final int VERSION_1 = 1;
	public static final int VERSION_2 = 2;

	/**
	 * Committed rules keyed by rule name, filled only by loadRulesFromConfig; the getters, edits
	 * and saves all use m_ruleListTemp instead.
	 */
	private static HashMap m_ruleList = new HashMap();
	private static HashMap m_ruleListTemp = new HashMap();
	/**
	 * Set by edits and by loadRulesFromFile, cleared whenever resetUpdateList rebuilds the working
	 * copy.
	 */
	private static boolean m_tempListChanged = false;

	/**
	 * When true, the gui and engine columns are read as CLOBs instead of plain strings.
	 */
	private static boolean m_dbIsOracle = false;
	private static IDbConnectionPool m_dbPool = null;
	private static ServerInstance m_serverInstance = null;
	private static RulesServerConnectionMgr m_rulesServerConnectionMgr;

	private static HashSet m_ruleChangeListeners = new HashSet();

	/**
	 * Passed to listenForUpdates so that server commands reach onSocketRuleCmd.
	 */
	private static GHRuleConfigLoader m_theConfigLoader = new GHRuleConfigLoader();

	/**
	 * Filled from the newest row on each load; an empty table leaves the user and host from the
	 * previous load in place.
	 */
	private static String m_dbUserName;
	private static String m_dbHostName;
	private static String m_dbGuiConfig;
	private static String m_dbEngineConfig;
	private static int m_version;

	/**
	 * The pool is stored before loadRulesFromDatabase because that method reads m_dbPool; the
	 * server instance is stored only after a successful load, so a load failure throws before any
	 * server connection is tried. A null server instance means no rules server connection, and
	 * applyChanges then sends no command.
	 */
	public static void initialise( IDbConnectionPool p_dbPool, ServerInstance p_serverInstance )
	throws GHException
	{
		m_dbPool = p_dbPool;

		// Product name is compared case-insensitively, so "Oracle" and "ORACLE" both select the
		// CLOB read path.
		m_dbIsOracle = m_dbPool.getDatabaseProductName().equalsIgnoreCase( "oracle" );

		loadRulesFromDatabase();

		m_serverInstance = p_serverInstance;

		if ( p_serverInstance != null )
		{
			X_connectRulesServer();
		}
	}

	public static int getVersion()
	{
		return m_version;
	}

	/**
	 * The rule-set XML (rulesconfig.engine) of the rules last loaded from the database; the rules
	 * server's engine runs it.
	 */
	public static String getEngineConfig()
	{
		return m_dbEngineConfig;
	}

	/**
	 * The connection manager is created once and reused, but listenForUpdates runs on every call,
	 * including each applyChanges.
	 */
	private static void X_connectRulesServer()
	throws GHException
	{
		if ( m_serverInstance == null )
		{
			return;
		}

		try
		{
			if (m_rulesServerConnectionMgr == null) {
				m_rulesServerConnectionMgr = new RulesServerConnectionMgr();
			}

		} catch ( IOException e )
		{
			throw new GHException( "FAILED: failed to create RulesServerConnectionMgr, reason: " + e.getMessage() );
		}

		try
		{
			m_rulesServerConnectionMgr.listenForUpdates( m_serverInstance, m_theConfigLoader );

		}
		catch ( SocketError e )
		{
			throw new GHException( "FAILED: create connection to RulesServer, reason: " + e.getMessage() );
		}
	}

	public static void registerListener( GHRuleChangeListener p_listener )
	{
		m_ruleChangeListeners.add( p_listener );
	}

	public static void removeListener( GHRuleChangeListener p_listener )
	{
		m_ruleChangeListeners.remove( p_listener );
	}

	/**
	 * These return live views of the working map, so later edits or reloads show through them.
	 */
	public static Set getDefinedRuleNames()
	{
		return m_ruleListTemp.keySet();
	}

	public static Collection getDefinedRules()
	{
		return m_ruleListTemp.values();
	}

	public static GHRule getRule( String p_name )
	{
		return (GHRule) m_ruleListTemp.get( p_name );
	}

	/**
	 * A rule with the same name replaces the earlier one.
	 */
	public static void storeRule( GHRule p_rule )
	{
		m_ruleListTemp.put( p_rule.getName(), p_rule );
		m_tempListChanged = true;
	}

	public static void removeRule( String p_name )
	{
		m_ruleListTemp.remove( p_name );
		m_tempListChanged = true;
	}

	public static boolean isUploadRequired()
	{
		return m_tempListChanged;
	}

	/**
	 * Copies the committed rules over the working copy, discarding unsaved edits and clearing the
	 * upload flag.
	 */
	public static void resetUpdateList()
	{
		m_ruleListTemp.clear();
		m_ruleListTemp.putAll( m_ruleList );
		m_tempListChanged = false;
	}

	/**
	 * Always inserts a new row rather than updating one; loads pick the row with the largest
	 * updatetime, so the newest save wins. Both XML strings are built from the working copy before
	 * a connection is taken.
	 */
	private static void X_saveRulesToDatabase()
	throws GHException
	{
		final String guiConfig = X_getGUIConfig().toString();
		final String engineConfig = X_getEngineConfig().toString();

		String hostname;
		try
		{
			hostname = InetAddress.getLocalHost().getHostName();
		}
		catch ( UnknownHostException e )
		{
			// A host that cannot be resolved is recorded as "Unknown" rather than failing the
			// save.
			hostname = "Unknown";
		}

		String username = System.getProperty( "user.name" );
		// Milliseconds since the epoch; this is the value the load query takes the maximum of.
		long updateTime = System.currentTimeMillis();

		Connection cn = null;
		PreparedStatement psInsertConfig = null;

		try
		{
			cn = m_dbPool.getConnection();
			if (cn == null) {
				throw new GHException("GHRuleConfigLoader: Failed to obtain database connection when saving rules.");
			}

			String sql = "INSERT INTO " + DB_TABLE_RULES_CONFIG
			+ " ( updatetime, username, hostname, gui, engine ) VALUES ( ?, ?, ?, ?, ? )";

			psInsertConfig = cn.prepareStatement( sql );
			psInsertConfig.setLong( 1, updateTime );
			psInsertConfig.setString( 2, username );
			psInsertConfig.setString( 3, hostname );
			psInsertConfig.setString( 4, guiConfig );
			psInsertConfig.setString( 5, engineConfig );

			psInsertConfig.executeUpdate();
		}
		catch ( SQLException e )
		{
			e.printStackTrace();
			throw new GHException( "GHRuleConfigLoader: error while saving Rule configuration, reason: " + e.getMessage() );
		}
		catch ( ClassNotFoundException e )
		{
			e.printStackTrace();
			throw new GHException( "GHRuleConfigLoader: error while saving Rule configuration, reason: " + e.getMessage() );
		} finally
		{
			try
			{
				if ( psInsertConfig != null )
				{
					psInsertConfig.close();
				}

			}
			catch ( SQLException e )
			{
				e.printStackTrace();
			}

			if ( cn != null )
			{
				m_dbPool.releaseConnection( cn );
			}
		}
	}

	/**
	 * Rules are added in HashMap iteration order, so their order in the XML is not fixed.
	 */
	private static SimpleXMLConfig X_getGUIConfig()
	{
		Iterator iterator = m_ruleListTemp.values().iterator();

		SimpleXMLConfig config = new SimpleXMLConfig( CONFIG_RULESET );
		config.set( CONFIG_VERSION, VERSION_2 );

		while ( iterator.hasNext() )
		{
			final GHRule rule = (GHRule) iterator.next();
			final Config ruleConfig = rule.saveState();

			config.addChild( ruleConfig );
		}

		return config;
	}

	/**
	 * Replaces both maps with the file's rules, then marks them for upload so applyChanges will
	 * write them to the database.
	 */
	public static void loadRulesFromFile( String p_fileName )
	throws Exception
	{
		SimpleXMLConfig ruleConfig = new SimpleXMLConfig();
		ruleConfig.loadFromFile( p_fileName );

		loadRulesFromConfig( ruleConfig );
		m_tempListChanged = true;
	}

	public static void saveRulesToFile( String p_fileName )
	throws IOException
	{
		SimpleXMLConfig guiConfig = X_getGUIConfig();
		guiConfig.saveToFile( p_fileName );
	}

	/**
	 * Selects the row or rows with the largest updatetime and reads only the first; the GUI XML is
	 * parsed into rules, while the engine string is kept for getEngineConfig.
	 */
	public static void loadRulesFromDatabase()
	throws GHException
	{
		Connection cn = null;
		Statement stmt = null;

		try
		{
			cn = m_dbPool.getConnection();
            if(cn == null) {
                throw new GHException("GHRuleConfigLoader: Failed to obtain database connection when loading rules.");
            }
			String sql = "SELECT updatetime, username, hostname, gui, engine FROM "
			+ DB_TABLE_RULES_CONFIG + " WHERE updatetime = "
			+ " (SELECT MAX( updatetime ) FROM " + DB_TABLE_RULES_CONFIG + ")";

			stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery( sql );

			// These defaults are what gets used when the table has no rows.
			// An empty table holds no version 1 rules, so there is nothing to upgrade.
			SimpleXMLConfig noRules = new SimpleXMLConfig( CONFIG_RULESET );
			noRules.set( CONFIG_VERSION, VERSION_2 );
			m_dbGuiConfig = noRules.toString();
			m_dbEngineConfig = GHDroolsFormatter.saveEmptyState();

			if ( rs.next() )
			{
				m_dbUserName = rs.getString( 2 );
				m_dbHostName = rs.getString( 3 );

				// getSubString is 1-based, so offset 1 with the full length returns the whole
				// CLOB, cast to int.
				if ( m_dbIsOracle )
				{
					Clob clobConf = rs.getClob( 4 );
					m_dbGuiConfig = clobConf.getSubString( 1l, (int)clobConf.length() );

					clobConf = rs.getClob( 5 );
					m_dbEngineConfig = clobConf.getSubString( 1l, (int)clobConf.length() );
				}
				else
				{
					m_dbGuiConfig = rs.getString( 4 );
					m_dbEngineConfig = rs.getString( 5 );
				}
			}

			// An empty table parses the default rule set, which clears all rules and sets version
			// 2.
			SimpleXMLConfig config = new SimpleXMLConfig();
			config.setFromXMLString( m_dbGuiConfig );

			loadRulesFromConfig( config );
		}
		catch ( SQLException e )
		{
			e.printStackTrace();
			throw new GHException( "GHRuleConfigLoader: Failed to load rules from database, reason: " + e.getMessage() );
		}
		catch ( ClassNotFoundException e )
		{
			e.printStackTrace();
			throw new GHException( "GHRuleConfigLoader: Failed to load rules from database, reason: " + e.getMessage() );
		} finally
		{
			try
			{
				if ( stmt != null )
				{
					stmt.close();
				}

			}
			catch ( SQLException e )
			{
				e.printStackTrace();
			}

			if ( cn != null )
			{
				m_dbPool.releaseConnection( cn );
			}
		}
	}

	/**
	 * Both maps are emptied together so no rule from a previous load survives.
	 */
	private static void X_clearRules()
	{
		m_ruleList.clear();
		m_ruleListTemp.clear();
	}

	/**
	 * Each child named "rule" becomes a GHRule keyed by its name, so a later rule with a repeated
	 * name replaces an earlier one. The working copy is then rebuilt from the result and the
	 * upload flag cleared.
	 */
	public static void loadRulesFromConfig( Config p_config )
	{
		X_clearRules();

		m_version = p_config.getInt( CONFIG_VERSION, VERSION_1 );

		final Iterator ruleConfigs = p_config.getChildrenWithName_iterator( "rule" );

		while ( ruleConfigs.hasNext() )
		{
			final Config config = (Config) ruleConfigs.next();
			final GHRule rule = new GHRule( config );

			m_ruleList.put( rule.getName(), rule );
		}

		resetUpdateList();
	}

	/**
	 * The engine form is produced by GHDroolsFormatter from every rule in the working copy.
	 */
	private static Config X_getEngineConfig()
	{
		final Iterator iterator = m_ruleListTemp.values().iterator();
		final Vector rules = new Vector();

		while ( iterator.hasNext() )
		{
			rules.add( iterator.next() );
		}

		final Config droolsConfig = GHDroolsFormatter.convertToConfig( rules );

		return droolsConfig;
	}

	/**
	 * Runs save, reload and server notification in that order; a failure in one step throws and
	 * skips the steps after it. The reload rebuilds the working copy from the row just written,
	 * which also clears the upload flag.
	 */
	public static void applyChanges()
	throws GHException
	{
		//lets try saving the rules to the database
		try
		{
			X_saveRulesToDatabase();
		}
		catch ( Exception e )
		{
			throw new GHException( "Failed to save rule definition to database, reason: " + e.getMessage() );
		}

		//reload
		try
		{
			loadRulesFromDatabase();
		}
		catch ( Exception e )
		{
			throw new GHException( "Error when reloading rule definitions from database, reason: " + e.getMessage() );
		}

		//send RulesServer change cmd
		try
		{
			X_connectRulesServer();
			// The command string includes its trailing newline, and onSocketRuleCmd compares
			// against that exact text.
			if ( m_serverInstance != null ) m_rulesServerConnectionMgr.sendCmd( m_serverInstance, "rules_changed_restart_server\n" );
		}
		catch ( Exception e )
		{
			throw new GHException( "Error when requesting rules server to reload rules, reason: " + e.getMessage() );
		}
	}

	/**
	 * The restart command triggers a reload and onRuleChanged with an empty rule name; any other
	 * text is passed unchanged to each listener's onRuleServerCmd.
	 */
	public void onSocketRuleCmd( SocketChannel p_origin, String p_cmd )
	{
		if ( p_cmd.equalsIgnoreCase( "rules_changed_restart_server\n" ) )
		{
			X_notifyRuleChangeListeners( "" );
		}
		else
		{
			X_notifyRuleChangeListenersCmd( p_cmd );
		}
	}

	private void X_notifyRuleChangeListeners( String p_ruleChanged )
	{
		// A failed reload is caught here, and the listeners are still notified, with whatever
		// rules were loaded before.
		try
		{
			loadRulesFromDatabase();
		}
		catch ( GHException e )
		{
		}

		Iterator iter = m_ruleChangeListeners.iterator();

		while ( iter.hasNext() )
		{
			GHRuleChangeListener listener = (GHRuleChangeListener) iter.next();
			listener.onRuleChanged( p_ruleChanged );
		}
	}

	private void X_notifyRuleChangeListenersCmd( String p_cmd )
	{
		Iterator iter = m_ruleChangeListeners.iterator();

		while ( iter.hasNext() )
		{
			GHRuleChangeListener listener = (GHRuleChangeListener) iter.next();
			listener.onRuleServerCmd( p_cmd );
		}
	}

	/**
	 * Only prints the message; the cause is not used and no state changes.
	 */
	public void onSocketRuleCommsError( String p_msg, Throwable p_cause )
	{
		System.out.println( "RulesServer communications error received: " + p_msg );
	}

	/**
	 * Lets callers set or clear the upload flag without touching the rules.
	 */
	public static void setUploadRequired( boolean p_uploadRequired )
	{
		m_tempListChanged = p_uploadRequired;
	}
}
