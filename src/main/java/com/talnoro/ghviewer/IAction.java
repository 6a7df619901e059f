/*
 * Describes a rule action that names itself, supplies a configuration panel, appends its generated
 * code for a config record to a buffer and describes that record.
 */
package com.talnoro.ghviewer;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.client.JComponentFactory;
import com.talnoro.ghviewer.client.rules.gui.ActionPanel;
import com.talnoro.jdbc.DbConnectionPool;

public interface IAction {

	String getActionName();
	
	String getActionClassName();
	
	ActionPanel getConfigPanel(JComponentFactory dbComponent, DbConnectionPool dbPool);
	
	void getActionCode(Config actionRecord, StringBuffer code);
	
	String describeAction(Config actionRecord);
}
