package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.client.ComponentSourceDialogItem;
import com.talnoro.ghviewer.client.DBPermissionException;
import com.talnoro.ghviewer.client.DBPermissionMgr;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.ServerInstance;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.rules.GHRuleChangeListener;
import com.talnoro.ghviewer.rules.GHRuleConfigLoader;
import com.talnoro.ghviewer.rules.GHRulePluginEnumerator;
import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.multiwaysplitpane.ComponentSource;
import com.talnoro.utils.GHException;

import java.awt.Component;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * this uniquely represents an editor panel that is pluggable into the
 * application workspace.
 */

public class GHRulesEditor implements ComponentSource, GHRuleChangeListener, ComponentSourceDialogItem
{
	//--------------- MEMBER VARIABLES -------------------------

	/** constant string */
	public static final String RULES_EDITOR                         		= "Rules Editor";

	/** internal member variables */
	private final ArrayList		m_createdList							= new ArrayList();
	private String				m_name;
	private IDbConnectionPool	m_connectionPool;
	/**
	 * Static, so every editor shares one enumerator and the most recent call to
	 * X_setConnectionPool decides what getPluginEnumerator() returns.
	 */
	private static GHRulePluginEnumerator 		m_pluginEnumerator;

	/** editors initialised and not yet closed */
	private static final Set	s_openEditors							= new HashSet();

	private ServerInstance		m_serverInstance;

	/** component to display within a dialog */
	private JComponent			m_displayComponent;

	private GHRulesSummaryPanel		m_summaryPanel;

	/**
	 * Throws DBPermissionException before init() runs if the pool lacks read permission.
	 */
	public GHRulesEditor( String p_name, IDbConnectionPool p_connectionPool, ServerInstance p_serverInstance ) throws DBPermissionException
	{
		m_name = p_name;
		m_serverInstance = p_serverInstance;
		X_setConnectionPool(p_connectionPool);
		init();
	}

	/**
	 * The server instance gets an empty name. If the connection or instance cannot be created, the
	 * error is only printed and init() still runs with m_serverInstance left null.
	 */
	public GHRulesEditor( String p_name, IDbConnectionPool p_connectionPool, Map p_plugins) throws DBPermissionException
	{
		m_name = p_name;
		X_setConnectionPool(p_connectionPool);
		try
		{
			Connection connection = m_connectionPool.getConnection();
			m_serverInstance = new ServerInstance( "", connection );
		}
		catch( ClassNotFoundException e )
		{
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		init();
	}

	/**
	 * All setup happens in restoreState, which reads the name and database id saved by saveState.
	 */
	public GHRulesEditor( Config cfg ) throws ConfigException, DBPermissionException
	{
		restoreState( cfg );
	}

	private void X_setConnectionPool(IDbConnectionPool p_connectionPool) throws DBPermissionException {
		// Must be assigned first, because the permission check and the profile lookup both read
		// m_connectionPool.
		m_connectionPool = p_connectionPool;
		X_checkPermissions();
		DBProfile profile=GHViewerClient.INSTANCE.getDbProfileRegistry().getProfile(m_connectionPool.getDatabaseId());
		m_pluginEnumerator= profile.getPluginEnumerator();
	}

	protected void init()
	{
		// A loader failure is only printed, so the listener and display component are still
		// created.
		try
		{
			GHRuleConfigLoader.initialise( m_connectionPool, m_serverInstance );
		}
		catch( GHException e )
		{
			System.out.println( e.getMessage() );
		}

		s_openEditors.add( this );
		GHRuleConfigLoader.registerListener( this );
		m_displayComponent = X_createDisplayComponent();
	}

	public static GHRulePluginEnumerator getPluginEnumerator()
	{
		return m_pluginEnumerator;
	}

	// the connection must at least have read access to the rules configuration
	private void X_checkPermissions() throws DBPermissionException
	{
		int dbPermissions = DBPermissionMgr.getPermissions( m_connectionPool);
		// No other permission bit is required here.
		if( ( dbPermissions & DBPermissionMgr.FLAG_RULESCONFIG_READ ) == 0 )
		{
			throw new DBPermissionException
				( "RulesEditor requires read access to database table 'rulesconfig'.\n"
				  + "The database connection '" + m_connectionPool.getDatabaseId()
				  + "' does not have this permission." );
		}
	}

	public String getDatabaseId()
	{
		return m_connectionPool.getDatabaseId();
	}

	/**
	 * @return a component suitable for display by a dialog
	 */
	public JComponent getDisplayComponent()
	{
		return m_displayComponent;
	}

	/**
	 * this method creates the GUI component
	 * @return the GUI component
	 */
	private JComponent X_createDisplayComponent()
	{
		m_summaryPanel = new GHRulesSummaryPanel(m_connectionPool);
		return m_summaryPanel;
	}

	//---------- Implementation of ComponentSource ----------

	/**
	 * some type that identifies the factory producing this ComponentSource
	 */
	public String getType()
	{
		return "RulesTree";
	}

	/**
	 * some name associated to this object
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * Does this source still have basic components to offer outside of the created ones
	 */
	public boolean hasComponents()
	{
		// Always true, so this source never runs out of components to offer.
		return true;
	}

	/**
	 * returns a list of components this source can create
	 */
	public java.util.Collection getCreatableList()
	{
		Collection coll = new ArrayList();
		coll.add( GHRulesEditor.RULES_EDITOR );
		return coll;
	}

	/**
	 * returns a list of all components this source has created that are still in use
	 */
	public java.util.Collection getCreatedList()
	{
		return Collections.unmodifiableCollection( m_createdList );
	}

	/**
	 * Asks this source to create an object of the given type with specified configuration
	 */
	public java.awt.Component createObject( java.lang.String newObject, Config cfg )
	{
		Component comp = null;

		// Every create hands out the same single display component, and each call adds another
		// reference to the created list. Any other name returns null and records nothing.
		if( newObject.equals( GHRulesEditor.RULES_EDITOR ) )
		{
			comp = m_displayComponent;
			m_createdList.add(comp);
		}
		return comp;
	}

	public boolean saveObjectState(String object, Object comp, Config p_config) {
		return false;
	}

	/**
	 * Return the specified object to this source
	 */
	public void returnObject( String object, Object comp )
	{
		// Removes one matching reference per call. The listener is dropped only once every
		// handed-out reference has been returned.
		m_createdList.remove( comp );

		if( m_createdList.size() == 0 )
		{
			GHRuleConfigLoader.removeListener( this );
		}
	}

	/**
	 * called when the configuration has changed and this component should pull up the associated changes
	 */
	public void restoreState( Config cfg ) throws ConfigException, DBPermissionException
	{
			m_name = cfg.getString( "name" );
            // Both keys are required. An unknown database id fails with ConfigException before the
            // connection pool changes.
            String databaseId=cfg.getString( "databaseId" );
            DBProfile profile = GHViewerClient.INSTANCE.getDbProfileRegistry().getProfile( databaseId );
            if (profile == null)
                throw new ConfigException("Failed to retrieve database profile from registry: "+databaseId);
            X_setConnectionPool(profile.getDbPool());
            m_serverInstance = profile.getServerInstance();
			init();
	}

	/**
	 * writes the name and database id of this component to the configuration
	 */
	public void saveState( Config cfg )
	{
		cfg.setString( "name", m_name );
		cfg.setString( "databaseId", m_connectionPool.getDatabaseId() );
	}

	public void onRuleChanged( String p_ruleName )
	{
		JOptionPane.showMessageDialog( m_displayComponent, "Rules have changed" );
		// The message dialog is modal, so the panel refreshes only after the user dismisses it.
		m_summaryPanel.rulesChanged();
	}

	public void onRuleServerCmd( String p_cmd )
	{
		String message;
		// Matched ignoring case. Any other command is ignored and shows nothing.
		if( p_cmd.equalsIgnoreCase( "rules_restart_successful" ))
		{
			message = "SUCCESS - Rules Server Restart";
		}
		else if(p_cmd.equalsIgnoreCase( "rules_restart_unsuccessful" ))
		{
			message = "FAILED - Rules Server Restart";
		}
		else
		{
			return;
		}

		JOptionPane.showMessageDialog( m_displayComponent, message );
	}

	public boolean onValidateCloseDialog()
	{
		boolean closeDialog = true;

		if ( GHRuleConfigLoader.isUploadRequired() )
		{
			int res = JOptionPane.showConfirmDialog( m_displayComponent,
				"Changes made to the rules configuration will not take \n" +
				"effect until the 'Apply Changes' button is selected.",
				"Changes not yet applied",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE );

			// Only an explicit Cancel keeps the dialog open. Closing the confirm window returns
			// CLOSED_OPTION and still allows the close.
			if( res == JOptionPane.CANCEL_OPTION )
				closeDialog = false;
		}
		// Runs only when the close is allowed and no other editor is open, so getPluginEnumerator()
		// then returns null until another editor sets a connection pool.
		if( closeDialog )
		{
			s_openEditors.remove( this );
			if( s_openEditors.isEmpty() )
				m_pluginEnumerator=null;
		}
		return closeDialog;
	}
}
