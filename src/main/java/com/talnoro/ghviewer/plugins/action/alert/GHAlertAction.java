package com.talnoro.ghviewer.plugins.action.alert;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.IAction;
import com.talnoro.ghviewer.client.JComponentFactory;
import com.talnoro.ghviewer.client.rules.gui.ActionPanel;
import com.talnoro.jdbc.DbConnectionPool;

public class GHAlertAction implements IAction
{
	public static final String ACTION_NAME = "Alert";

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
		String messageField = p_config.getString( GHAlertActionPanel.CONFIG_MESSAGE );
		messageField = X_escapeCharacters(messageField);

		String alertLevel = p_config.getString( GHAlertActionPanel.CONFIG_ALERT_LEVEL );

		String knowledgeBaseURL = p_config.getString( GHAlertActionPanel.CONFIG_KNOWLEDGE_URL );
		knowledgeBaseURL = X_escapeCharacters(knowledgeBaseURL);

		String groups = p_config.getString( GHAlertActionPanel.CONFIG_GROUPINGS );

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

	private String X_escapeCharacters(String cmdText)
	{
		StringBuffer buffer = new StringBuffer();
		char[] chars = cmdText.toCharArray();
		for( int i = 0; i < chars.length; i++ )
		{
			switch( chars[i] )
			{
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
