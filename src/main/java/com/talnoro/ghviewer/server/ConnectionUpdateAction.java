/*
 * Update action that commits the current transaction on a pooled database connection each time a
 * batch of updates fires. The update items themselves are only counted for the log. Failures are
 * logged and not rethrown.
 */
package com.talnoro.ghviewer.server;

import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.PendingUpdateItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionUpdateAction implements IUpdateNotificationAction
{
	private static final Logger LOG = Logger.getLogger("ghviewer.server.updates");
	
	private final IViewerDbConnectionPool m_pool;

	public ConnectionUpdateAction(IViewerDbConnectionPool p_pool)
	{
		m_pool = p_pool;
	}
	
	public void onUpdateTrigger(List<PendingUpdateItem> p_updates)
	{
		Connection cn = null;
		try
		{
			cn = m_pool.getConnection();
			// A null connection from the pool is logged as a timeout and nothing is committed.
			if (cn != null)
			{
				cn.commit();
				LOG.log(Level.FINE, "Updates committed to database - "+p_updates.size());
			}
			else
			{
				LOG.log(Level.SEVERE, "Failed to commit to database due to connection timeout");
			}
		}
		catch (ClassNotFoundException e)
		{
			LOG.log(Level.SEVERE, new StringBuilder().
									append("Failed to commit on db connection - ").
									append(e).
									toString());
		}
		catch (SQLException e)
		{
			LOG.log(Level.SEVERE, new StringBuilder().
									append("Failed to commit on db connection - ").
									append(e).
									toString());
		}
		finally
		{
			// Every connection obtained is handed back to the pool, including when the commit
			// fails.
			if (cn != null)
			{
				m_pool.releaseConnection(cn);
			}
		}
	}

}
