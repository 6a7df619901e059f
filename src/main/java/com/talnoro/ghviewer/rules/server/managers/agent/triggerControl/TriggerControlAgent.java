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
import java.sql.Statement;
import java.util.HashMap;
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
	
	private static final String SQL_PS_FIND_ACTIVE_TRIGGER =
		"SELECT triggerid, initialtrigger, triggertrips FROM " + PROP_TRIGGER_STATUS_TABLE_NAME +
		" WHERE rulename = ? AND identifier = ? AND status = 'active'";
	private static final String SQL_PS_INSERT_TRIGGER = "INSERT INTO " + PROP_TRIGGER_STATUS_TABLE_NAME +
		" (rulename, identifier, initialtrigger, lasttrigger, status, triggertrips) VALUES (?, ?, ?, ?, 'active', 1)";
	private static final String SQL_PS_RETRIP_TRIGGER = "UPDATE " + PROP_TRIGGER_STATUS_TABLE_NAME +
		" SET lasttrigger = ?, triggertrips = triggertrips + 1 WHERE triggerid = ?";

	private boolean m_hasTriggerClearTime = false;
	private int m_triggerClearTime = 0;

	/** Details of the triggers last tripped, by identifier; they keep the counts of performed actions. */
	private final HashMap m_triggers = new HashMap();
	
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
		} catch (SQLException e) {
			e.printStackTrace();
			LOG.log(Level.SEVERE, "Error while clearing trigger, ID: " + p_triggerId + " uniqueName: " + p_uniqueName + ", reason - " + e);
		} finally {
			if (ps != null) {
				p_psPool.releaseStatement(ps);
			}
		}
	}
	
	/**
	 * Called by the rule consequences: records a trip of the trigger of this rule for the
	 * identifier, a new active trigger row or one more trip of the active one. Null when the
	 * database fails.
	 */
	public TriggerDetails tripTrigger(String p_uniqueName)
	{
		long now = System.currentTimeMillis();
		DbPreparedStatementPool psPool = RulesServer.getDBPreparedStmtPool();
		PreparedStatement ps = null;
		try {
			TriggerDetails details = X_findActiveTrigger(psPool, p_uniqueName);
			if (details == null) {
				ps = psPool.prepareStatement(SQL_PS_INSERT_TRIGGER, Statement.RETURN_GENERATED_KEYS);
				ps.setString(1, getName());
				ps.setString(2, p_uniqueName);
				ps.setLong(3, now);
				ps.setLong(4, now);
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				details = new TriggerDetails(rs.getInt(1), now, 1);
				LOG.log(Level.INFO, "Rule Trigger tripped - name: " + p_uniqueName + ", triggerId: " + details.m_triggerId);
			}
			else {
				ps = psPool.prepareStatement(SQL_PS_RETRIP_TRIGGER);
				ps.setLong(1, now);
				ps.setInt(2, details.m_triggerId);
				ps.executeUpdate();
				details.m_trips++;
			}
			m_triggers.put(p_uniqueName, details);
			return details;
		} catch (SQLException e) {
			LOG.log(Level.SEVERE, "Error while tripping trigger: " + p_uniqueName + ", reason - " + e);
			return null;
		} finally {
			if (ps != null) {
				psPool.releaseStatement(ps);
			}
		}
	}

	/**
	 * Called by the rule consequences: whether an action of the tripped trigger is to be performed
	 * now, that is once the trigger has tripped p_minTriggerTrips times and has been active for
	 * p_escalationPeriod seconds, and while the action has been performed fewer than
	 * p_maxPerforms times for it (no limit when p_maxPerforms is 0 or less).
	 */
	public boolean testForAction(TriggerDetails p_details, String p_actionId, int p_maxPerforms, int p_minTriggerTrips, int p_escalationPeriod)
	{
		if (p_details == null) {
			return false;
		}
		if (p_details.m_trips < p_minTriggerTrips ||
			System.currentTimeMillis() < p_details.m_initialTrigger + p_escalationPeriod * 1000L) {
			return false;
		}
		Integer performed = (Integer)p_details.m_performed.get(p_actionId);
		int count = performed == null ? 0 : performed.intValue();
		if (p_maxPerforms > 0 && count >= p_maxPerforms) {
			return false;
		}
		p_details.m_performed.put(p_actionId, new Integer(count + 1));
		return true;
	}

	/**
	 * Called by the clear rule's condition: whether this rule has an active trigger for the
	 * identifier.
	 */
	public boolean isTriggered(String p_uniqueName)
	{
		try {
			return X_findActiveTrigger(RulesServer.getDBPreparedStmtPool(), p_uniqueName) != null;
		} catch (SQLException e) {
			LOG.log(Level.SEVERE, "Error while checking trigger: " + p_uniqueName + ", reason - " + e);
			return false;
		}
	}

	/**
	 * Called by the clear rule's consequence: clears the active trigger of this rule for the
	 * identifier.
	 */
	public void clearTrigger(String p_uniqueName)
	{
		DbPreparedStatementPool psPool = RulesServer.getDBPreparedStmtPool();
		try {
			TriggerDetails details = X_findActiveTrigger(psPool, p_uniqueName);
			if (details != null) {
				X_clearTrigger(psPool, details.m_triggerId, p_uniqueName, System.currentTimeMillis(), "clearTrigger");
			}
			m_triggers.remove(p_uniqueName);
		} catch (SQLException e) {
			LOG.log(Level.SEVERE, "Error while clearing trigger: " + p_uniqueName + ", reason - " + e);
		}
	}

	/**
	 * The active trigger row of this rule for the identifier, or null. The details last tripped
	 * are kept while their row stays the active one.
	 */
	private TriggerDetails X_findActiveTrigger(DbPreparedStatementPool p_psPool, String p_uniqueName) throws SQLException
	{
		PreparedStatement ps = p_psPool.prepareStatement(SQL_PS_FIND_ACTIVE_TRIGGER);
		try {
			ps.setString(1, getName());
			ps.setString(2, p_uniqueName);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			TriggerDetails details = (TriggerDetails)m_triggers.get(p_uniqueName);
			if (details == null || details.m_triggerId != rs.getInt(1)) {
				details = new TriggerDetails(rs.getInt(1), rs.getLong(2), rs.getInt(3));
			}
			details.m_trips = rs.getInt(3);
			return details;
		} finally {
			p_psPool.releaseStatement(ps);
		}
	}

	/**
	 * A trigger row of this rule with its trips and the actions performed for it.
	 */
	public class TriggerDetails {
		private final int m_triggerId;
		private final long m_initialTrigger;
		private int m_trips;
		/** Times each action has been performed, by action id. */
		private final HashMap m_performed = new HashMap();

		private TriggerDetails(int p_triggerId, long p_initialTrigger, int p_trips) {
			m_triggerId = p_triggerId;
			m_initialTrigger = p_initialTrigger;
			m_trips = p_trips;
		}

		public int getTriggerId() {
			return m_triggerId;
		}
	}
}
