/*
 * Keeps an in-memory list of alert group names read from the rulesalertgroup table, ordered by
 * name, and creates or deletes groups in the database through pooled connections. The constructor
 * reads the caller's write permissions once and loads the list. The permissions are never re-read,
 * while the list is re-read after each successful create or delete. That re-read then calls
 * onGroupsChanged on every registered listener with an iterator over the shared list. Create and
 * delete failures reach the caller as AlertGroupModifierException carrying the underlying message.
 */
package com.talnoro.ghviewer.client.alerts.filter;

import com.talnoro.ghviewer.client.DBPermissionMgr;
import com.talnoro.jdbc.IDbConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class AlertGroupModifier
{

	private static final String  GROUP_NAME	= "name";
	private static final String  RULES_GROUP_TABLE_NAME		= "rulesalertgroup";	
	private static final String  RULES_GROUP_LINK_TABLE_NAME		= "rulesalertgrouplink";
	private static final String  SEQ_GROUPID = "rulesalertgroup_seq.nextval";
	private final IDbConnectionPool	m_connectionPool;
	/**
	 * Cache of group names that the getters below read; it is cleared and refilled in place and
	 * never replaced.
	 */
	private final Vector m_availableGroups	= new Vector();
	
	private boolean m_readOnly_rulesalertgroup;

	private boolean m_readOnly_rulesalertgrouplink;

	private final ArrayList m_listeners = new ArrayList();

	public AlertGroupModifier( final IDbConnectionPool p_cnPool )
	{
		m_connectionPool = p_cnPool;
		
		// Permissions are read before the list is loaded; after construction, only the list is
		// refreshed, through X_refreshNotify.
		X_checkPermissions();
		X_retrieveGroups();
	}
	
	public boolean isAlertGroupTableReadOnly()
	{
		return m_readOnly_rulesalertgroup;
	}
	
	public boolean isAlertGroupLinkTableReadOnly()
	{
		return m_readOnly_rulesalertgrouplink;
	}
	
	public Iterator getAvailableGroupsIterator()
    {
        // Iterates the live Vector itself, so a refresh during iteration makes it fail with
        // ConcurrentModificationException. getAvailableGroupsArray returns a separate array
        // instead.
        return m_availableGroups.iterator();
    }

	public Object[] getAvailableGroupsArray()
    {
        return m_availableGroups.toArray();
    }
	
	// --------------------------------------------------------------------------------------------
	// Helpers
	// --------------------------------------------------------------------------------------------
	private void X_checkPermissions()
	{
		int permissionMap = DBPermissionMgr.getPermissions( m_connectionPool );

		// A table counts as read-only when its write bit is clear in the permission map. For
		// example, a map without FLAG_RULESALERTGROUP_WRITE set gives 0 after masking, which sets
		// the flag to true.
		m_readOnly_rulesalertgroup 		= (permissionMap & DBPermissionMgr.FLAG_RULESALERTGROUP_WRITE) == 0;
		m_readOnly_rulesalertgrouplink 	= (permissionMap & DBPermissionMgr.FLAG_RULESALERTGROUPLINK_WRITE) == 0;
	}

	private void X_retrieveGroups()
	{
		Connection cn = null;
        Statement  stmt = null;
        
        // The list is cleared before querying, so if the query fails it is left empty or holds
        // only the rows read before the failure.
        m_availableGroups.clear();
        
        try
        {
        	cn = m_connectionPool.getConnection();
        	stmt = cn.createStatement();
            
        	ResultSet results = stmt.executeQuery( "SELECT * FROM rulesalertgroup ORDER BY name" );
            
        	Vector groups = new Vector();
        	while ( results.next() )
            {
	       		String group = results.getString( GROUP_NAME );
        		m_availableGroups.add( group );
            }
        }
        catch ( SQLException e )
        {
        	// ignore
        }
        catch ( ClassNotFoundException e )
        {
        	// ignore
		}
        finally
        {
        	if(stmt != null)
			{
				// Only the statement is closed; the connection goes back to the pool instead.
				try { stmt.close(); } catch ( SQLException e ) {}
			}

			if(cn != null)
			{
				m_connectionPool.releaseConnection(cn);
			}
        }

	}
	
	public void createGroup( final String groupName ) throws AlertGroupModifierException
	{
        // An empty name is silently ignored, with no exception and no listener call.
        if ( groupName.length() == 0 )
        {
            return;
        }

        // The duplicate test uses the cached names and exact, case-sensitive String equality, so
        // it only sees the groups as of the last refresh.
        if ( m_availableGroups.contains( groupName ) )
        {
			throw new AlertGroupModifierException("Failed to create group - Group '" + groupName + "' already exists");
        }

        if ( groupName.indexOf("'") != -1 )
        {
			throw new AlertGroupModifierException("Failed to create group - Group name contains invalid character '");
        }

        Connection cn = null;
        PreparedStatement  stmt = null;
        try
        {
        	cn = m_connectionPool.getConnection();

        	String query = "";
        	
        	// Oracle takes the groupid from a sequence
        	if(m_connectionPool.getDatabaseProductName().equalsIgnoreCase("oracle"))
            {
                // When the database product name equals "oracle", ignoring case, the groupid comes
                // from the rulesalertgroup_seq sequence. The other branch inserts only the name
                // and leaves groupid to the database.
                query = "INSERT INTO rulesalertgroup (groupid, name) VALUES ( "+SEQ_GROUPID+" , ? )";
            }
	        else
	        {
	        	query = "INSERT INTO rulesalertgroup (name) VALUES ( ? )";
	        }

        	stmt = cn.prepareStatement( query );
        	stmt.setString( 1, groupName );
            stmt.executeUpdate();

            // Runs only after the insert succeeds. An exception from the refresh or from a
            // listener is also wrapped below as a create failure.
            X_refreshNotify();
        }
        catch(Exception e)
        {
			throw new AlertGroupModifierException("Failed to create group '" + groupName + "' - " + e.getMessage());
        }
        finally
        {
            if ( stmt != null )
            {
                try { stmt.close(); } catch(SQLException e) { e.printStackTrace(); }
            }

            if ( cn != null )
			{
				m_connectionPool.releaseConnection( cn );
			}
        }
	}


	/**
	 * Protected, so classes in this package such as the edit dialog can call it. The exception
	 * thrown for a missing row is itself caught below and re-wrapped, giving a message like
	 * "Failed to remove group 'x', reason: Failed to delete group, unable to obtain groupid".
	 */
	protected void deleteGroup( final String groupName ) throws AlertGroupModifierException
	{
	    if ( groupName.length() == 0 )
	    {
	        return;
	    }
	    
	    Connection cn = null;
        PreparedStatement  stmt = null;
        
        long groupid = -1;
        try
        {
            // Firstly find the group id of the group name to delete.
        	cn = m_connectionPool.getConnection();
        	stmt = cn.prepareStatement( "SELECT groupid FROM rulesalertgroup WHERE name=?" );
        	stmt.setString( 1, groupName );
            
        	ResultSet queryResult = stmt.executeQuery(); 

        	if(queryResult.next())
        	{
        		// The id is read before the group row is deleted because the link rows are matched
        		// by groupid, which can no longer be looked up by name afterwards.
        		groupid = queryResult.getLong( "groupid" );
        		// Each statement is closed before the variable is reassigned; the finally block
        		// closes only the last one.
        		stmt.close();

	            // Delete the group itself
        		stmt = cn.prepareStatement( "DELETE FROM rulesalertgroup WHERE name=?" );
        		stmt.setString( 1, groupName );
	            stmt.executeUpdate();
	            stmt.close();
	
	            // If the group has been removed, delete any references in the grouplink table
	            // to the group name by referencing the groupid
	            stmt = cn.prepareStatement( "DELETE FROM rulesalertgrouplink WHERE groupid=?" );
	            stmt.setLong( 1, groupid );
	            stmt.executeUpdate();
	
	            // Now refresh the gui having removed the group name
	            X_refreshNotify();
        	}
        	else
        	{
        		// the group no longer exists in the database
        		throw new AlertGroupModifierException("Failed to delete group, unable to obtain groupid");
        	}
        }
        catch(Exception e)
        {
        	throw new AlertGroupModifierException("Failed to remove group '" + groupName + "', reason: " + e.getMessage());
        }
        finally
        {
            if(stmt != null)
            {
                try { stmt.close(); } catch(SQLException e) { e.printStackTrace(); }
            }

            if ( cn != null )
			{
				m_connectionPool.releaseConnection( cn );
			}
        }
	}	
	
	public void addModifierListener( AlertGroupModifierListener p_listener )
	{
		// Adding a listener that is already present does nothing, so each listener is notified at
		// most once per change.
		if ( !m_listeners.contains( p_listener ))
			m_listeners.add( p_listener );
	}
	
	public void removeModifierListener( AlertGroupModifierListener p_listener )
	{
		m_listeners.remove( p_listener );
	}
	
	private void X_refreshNotify()
	{
		// Reloads first so listeners see the new names; each listener gets its own fresh iterator
		// over the shared list.
		X_retrieveGroups();
		
		Iterator itr = m_listeners.iterator();
		
		while ( itr.hasNext() )
		{	
			((AlertGroupModifierListener)itr.next()).onGroupsChanged( getAvailableGroupsIterator() );		
		}
	}
}
