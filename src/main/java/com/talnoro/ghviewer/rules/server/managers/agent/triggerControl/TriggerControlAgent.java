package com.talnoro.ghviewer.rules.server.managers.agent.triggerControl;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.rules.server.RulesServer;
import com.talnoro.ghviewer.rules.server.managers.BaseItemException;
import com.talnoro.ghviewer.rules.server.managers.agent.BaseAgent;
import com.talnoro.jdbc.DbPreparedStatementPool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 * One agent per rule. When enabled, it marks that rule's active triggers as cleared once they are
 * older than the clear interval.
 */
public  class TriggerControlAgent extends BaseAgent
{
	public static final String PROP_TRIGGER_STATUS_TABLE_NAME = "rulestriggerstatus";
	
	private static final String SQL_PS_CLEAR_TRIGGER = "UPDATE " + PROP_TRIGGER_STATUS_TABLE_NAME +
		" SET clearedtime = ?, status = ?, cleareduser = ?, clearedhost = ? " +  
		" WHERE triggerid = ?";
	/**
	 * Binds the rule name, the check time and the interval. The last two are in milliseconds, so
	 * lasttrigger is compared as milliseconds.
	 */
	private static final String SQL_PS_CHECK_FOR_AUTO_CLEAR =
		"SELECT triggerid, identifier FROM " + PROP_TRIGGER_STATUS_TABLE_NAME +
		" WHERE " + 
			"rulename = ?" +
			" AND status = 'active'" +
			" AND ? >= ( lasttrigger + ? )";
	
	private boolean m_hasTriggerClearTime = false;
	private int m_triggerClearTime = 0;
	
	protected void P_initialise(Config p_config)
			throws BaseItemException
	{
		m_hasTriggerClearTime = p_config.getBoolean("hasClearRuleLastTriggerTime", false);
		
		// The config value is in seconds; the default 5 becomes 5000 ms.
		m_triggerClearTime = p_config.getInt("clearRuleTriggerTime", 5) * 1000;
		
		// This passes only because BaseItem marks the item initialised before calling
		// P_initialise.
		setInfo(null);
	}
	
	/**
	 * Does nothing unless hasClearRuleLastTriggerTime is true. SQL errors are logged and not
	 * rethrown.
	 */
	public void checkClearTrigger(long p_timeOfCheck)
	{
		if (m_hasTriggerClearTime== false) {
			return;
		}
		
		DbPreparedStatementPool psPool = RulesServer.getDBPreparedStmtPool();
		PreparedStatement ps = null;
		
		try {
			ps = psPool.prepareStatement(SQL_PS_CHECK_FOR_AUTO_CLEAR);
			ps.setString(1, getName());
			ps.setLong(2, p_timeOfCheck);
			ps.setInt(3, m_triggerClearTime);
			ResultSet rs = ps.executeQuery();
			
			while(rs.next()) {
				int triggerId = rs.getInt(1);
				String uniqueId = rs.getString(2);
				// Each row gets its own update, with the check time as clear time and
				// "checkClearTrigger" as the user.
				X_clearTrigger(psPool, triggerId, uniqueId, p_timeOfCheck, "checkClearTrigger");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			LOG.log(Level.SEVERE, "Error while checking for triggers autoclear, reason - " + e);
		} finally {
			if (ps != null) {
				psPool.releaseStatement(ps);
			}
		}
	}
	
	private void X_clearTrigger(DbPreparedStatementPool p_psPool, int p_triggerId, String p_uniqueName, long p_clearTime, String p_clearUser)
	{
		PreparedStatement ps = null;
		
		try {
			LOG.log(Level.INFO, "Clearing Rule Trigger - name: " + p_uniqueName + ", triggerId: " +  p_triggerId + ", time: " + p_clearTime + ", cleared: " + p_clearUser);

			// Stored in clearedhost; "Unknown" is used when the local host name cannot be
			// resolved.
			String host = "";
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				host = "Unknown";
			}
			
			ps = p_psPool.prepareStatement(SQL_PS_CLEAR_TRIGGER);
			
			ps.setLong(1, p_clearTime);
			ps.setString(2, "cleared");
			ps.setString(3, p_clearUser);
			ps.setString(4, host);
			
			ps.setLong(5, p_triggerId);
			
			ps.execute();
			RulesServer.getDBPreparedStmtPool().releaseStatement(ps);
		} catch (SQLException e) {
			e.printStackTrace();
			LOG.log(Level.SEVERE, "Error while clearing trigger, ID: " + p_triggerId + " uniqueName: " + p_uniqueName + ", reason - " + e);
		} finally {
			if (ps != null) {
				p_psPool.releaseStatement(ps);
			}
		}
	}
	
	public abstract class TriggerDetails {
	}
}
