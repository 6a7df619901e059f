/*
 * Stores an alert for a tripped rule trigger, and generates the Java statement that makes the
 * rules server store it. getActionCode reads the message, level, knowledge-base ID and groupings
 * saved by GHAlertActionPanel. It writes a call to the static createAlert into the rule
 * consequence, where triggerDetails is the variable declared earlier by GHDroolsFormatter. When
 * the rule runs, createAlert inserts one alert row and reads its generated id. It then inserts one
 * group link row per named group, using statements borrowed from the rules server's statement
 * pool.
 */
package com.talnoro.ghviewer.plugins.action.alert;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.IAction;
import com.talnoro.ghviewer.client.JComponentFactory;
import com.talnoro.ghviewer.client.rules.gui.ActionPanel;
import com.talnoro.ghviewer.rules.server.RulesServer;
import com.talnoro.ghviewer.rules.server.managers.agent.triggerControl.TriggerControlAgent;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.DbPreparedStatementPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GHAlertAction implements IAction
{
	public static final String ACTION_NAME = "Alert";

	private static final Logger LOG = Logger.getLogger("RulesServer.GHAlertAction");

	/**
	 * New alerts always start with acknowledged set to 'N'. The five placeholders are filled in
	 * order by createAlert.
	 */
	private static final String SQL_INSERT_ALERT = "INSERT INTO rulesalertstatus " +
		"(alerttime, triggerid, message, alert_level, acknowledged, knowledgeURL) VALUES (?, ?, ?, ?, 'N', ?)";

	/**
	 * The group id is looked up by name inside the insert, so a name with no matching group adds
	 * no link row and raises no error.
	 */
	private static final String SQL_INSERT_GROUP_LINK = "INSERT INTO rulesalertgrouplink (alertid, groupid) " +
		"SELECT ?, groupid FROM rulesalertgroup WHERE name = ?";

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.IAction#getActionName()
	 */
	public String getActionName()
	{
		return ACTION_NAME;
	}

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.IAction#getActionClassName()
	 */
	public String getActionClassName()
	{
		return getClass().getName();
	}

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.IAction#getConfigPanel(com.talnoro.ghviewer.client.JComponentFactory, com.talnoro.jdbc.DbConnectionPool)
	 */
	public ActionPanel getConfigPanel( JComponentFactory p_JComponentFactory, DbConnectionPool p_connectionPool)
	{
		return new GHAlertActionPanel( p_JComponentFactory, p_connectionPool );
	}

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.IAction#getActionCode(com.talnoro.config.Config, java.lang.StringBuffer)
	 */
	public void getActionCode(Config p_config, StringBuffer p_buffer)
	{
		// Message and URL are escaped so they can sit inside the double-quoted literals of the
		// generated call; level and groupings are inserted exactly as read.
		String messageField = p_config.getString( GHAlertActionPanel.CONFIG_MESSAGE );
		messageField = X_escapeCharacters(messageField);

		String alertLevel = p_config.getString( GHAlertActionPanel.CONFIG_ALERT_LEVEL );

		String knowledgeBaseURL = p_config.getString( GHAlertActionPanel.CONFIG_KNOWLEDGE_URL );
		knowledgeBaseURL = X_escapeCharacters(knowledgeBaseURL);

		String groups = p_config.getString( GHAlertActionPanel.CONFIG_GROUPINGS );

		// For message Disk full, groups 'g1','g2' and an empty knowledge-base ID, the appended
		// text is the full class name followed by .createAlert( triggerDetails, "<level>", "Disk
		// full", "'g1','g2'", "" );.
		String code = GHAlertAction.class.getName() + ".createAlert( triggerDetails, " +
						"\"" + alertLevel + "\", " +
						"\"" + messageField + "\", " +
						"\"" + groups + "\", " +
						"\"" + knowledgeBaseURL + "\" );";

		p_buffer.append(code);
	}

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.IAction#describeAction(com.talnoro.config.Config)
	 */
	public String describeAction(Config p_config)
	{
		String message = p_config.getString( GHAlertActionPanel.CONFIG_MESSAGE );
		String alertLevel = p_config.getString( GHAlertActionPanel.CONFIG_ALERT_LEVEL );

		return "Level: " + alertLevel + ", Message: " + message;
	}

	/**
	 * Called by the rule consequences on the rules server: stores an alert of the tripped trigger
	 * and links it to each alert group named in p_groups ('g1','g2'). Failures are logged.
	 */
	public static void createAlert(TriggerControlAgent.TriggerDetails p_trigger, String p_level, String p_message,
		String p_groups, String p_knowledgeURL)
	{
		DbPreparedStatementPool psPool = RulesServer.getDBPreparedStmtPool();
		PreparedStatement ps = null;
		try
		{
			ps = psPool.prepareStatement(SQL_INSERT_ALERT, Statement.RETURN_GENERATED_KEYS);
			ps.setLong(1, System.currentTimeMillis());
			ps.setInt(2, p_trigger.getTriggerId());
			ps.setString(3, p_message);
			ps.setString(4, p_level);
			ps.setString(5, p_knowledgeURL);
			ps.executeUpdate();
			// The new alert's id comes from the key generated by the insert, and every group link
			// row below needs it.
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			int alertId = rs.getInt(1);
			// The statement is released and nulled before the loop, so the finally block only
			// releases a statement still held when an exception left the try.
			psPool.releaseStatement(ps);
			ps = null;

			// Each comma-separated entry is trimmed and, when wrapped in single quotes, unwrapped:
			// " 'g1' " becomes g1. An entry of just two quotes becomes empty and, like an empty
			// entry, is skipped.
			String[] groups = p_groups.split(",");
			for (int i = 0; i < groups.length; i++)
			{
				String group = groups[i].trim();
				if (group.length() > 1 && group.startsWith("'") && group.endsWith("'"))
				{
					group = group.substring(1, group.length() - 1);
				}
				if (group.length() == 0)
				{
					continue;
				}
				ps = psPool.prepareStatement(SQL_INSERT_GROUP_LINK);
				ps.setInt(1, alertId);
				ps.setString(2, group);
				ps.executeUpdate();
				psPool.releaseStatement(ps);
				ps = null;
			}
			LOG.log(Level.INFO, "Alert created - id: " + alertId + ", triggerId: " + p_trigger.getTriggerId() + ", message: " + p_message);
		}
		catch (SQLException e)
		{
			// Any SQL failure is logged and not rethrown, so the calling rule consequence carries
			// on with its next statement.
			LOG.log(Level.SEVERE, "Failed to create alert: " + p_message + ", reason - " + e);
		}
		finally
		{
			if (ps != null)
			{
				psPool.releaseStatement(ps);
			}
		}
	}

	/**
	 * Makes text fit inside a Java string literal by doubling each backslash, writing newline and
	 * carriage return as \n and \r, and putting a backslash before each double quote; a"b becomes
	 * a\"b.
	 */
	private String X_escapeCharacters(String cmdText)
	{
		StringBuffer buffer = new StringBuffer();
		char[] chars = cmdText.toCharArray();
		for( int i = 0; i < chars.length; i++ )
		{
			switch( chars[i] )
			{
				case '\\' :
					buffer.append('\\');
					buffer.append('\\');
					break;
				case '\n' :
					buffer.append("\\n");
					break;
				case '\r' :
					buffer.append("\\r");
					break;
				case '"' :
					// handle quotes
					buffer.append('\\');
					buffer.append('"');
					break;
				default :
					buffer.append(chars[i]);
					break;
			}
		}
		return buffer.toString();
	}
}
