package com.talnoro.ghviewer;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.impl.DefaultDateFormatFactory;
import com.talnoro.ghviewer.rules.CounterForDisplay;
import com.talnoro.ghviewer.rules.GHRuleTreeNode;
import com.talnoro.ghviewer.rules.server.utils.AgentFactory;
import com.talnoro.jdbc.DbConnectionPool;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Gives the rules editor and rules script access to one datasource's time series and their
 * counters.
 */
public class DatasourceBrowserInfo {

	//reference back to the datasource that owns this.
	private final Datasource m_datasource;
	private final IDatasourceBrowserBranch m_browserBranch;

	public DatasourceBrowserInfo(Datasource p_datasource, IDatasourceBrowserBranch p_browserBranch) {
		m_datasource = p_datasource;
		m_browserBranch = p_browserBranch;
	}

	public Collection<SubCoreDetail> getSubCoreDetails() {
		return m_datasource.getAllSubCoreDetails();
	}

	/**
	 * Used by the rules script for getting a list of the available counters
	 * for the given time series.
	 */
	public List getCounters(String subCoreUniqueId) {
		SubCoreDetail scd = m_datasource.getSubCoreDetail(subCoreUniqueId, true);
		// The list is wrapped read-only, so script callers cannot change the mrv counter list
		// through it.
		return Collections.unmodifiableList(scd.mrv.getPrimarySelectCounters());
	}

	/**
	 * A counter is skipped when its type bits overlap p_hideTypes. For example, a mask of 0 keeps
	 * every counter, and a mask of 6 drops a counter of type 2 (2 & 6 = 2). Results are
	 * CounterForDisplay objects in getCounters order.
	 */
	public Object[] getCountersForDisplay(String subCoreId, int p_displayType, int p_hideTypes) {
		List counters = getCounters(subCoreId);

		//For each counter of the the needed type, create an instance of CounterForDisplay
		int numCounters = counters.size();
		Vector<CounterForDisplay> displayCounters = new Vector<CounterForDisplay>();

		for (int i=0; i < numCounters; ++i) {
			Counter counter = (Counter)counters.get(i);

			int ctype = counter.getType();

			if ( (ctype & p_hideTypes) == 0) {
				//The counter is not supposed to be hidden
				displayCounters.add(new CounterForDisplay(counter, p_displayType));
			}
		}

		return displayCounters.toArray();
	}

	/**
	 * Builds a script call of the form agent.checkCounter( "id","op","value" ). The three config
	 * values are placed between the quotes exactly as stored.
	 */
	public String getConditionCode(String subCoreId, Config config)
	{
		String counterId = config.getString("counterId");
		String operator = config.getString("operator");
		String value = config.getString("value");

		String agentName = AgentFactory.getAgentName(subCoreId);

		String code = agentName + ".checkCounter( " +
				"\"" + counterId + "\"," +
				"\"" + operator + "\"," +
				"\"" + value + "\" )";

		return code;
	}

	/**
	 * factory method for returning a rules editor node defining the root of the browser
	 * tree for this plugins
	 */
	public DefaultMutableTreeNode getBrowserBranch( DbConnectionPool p_connectionPool )
	{
		// The node id is the datasource type id followed by a dot.
		GHRuleTreeNode browserNode = new GHRuleTreeNode( m_datasource.getTypeId() + ".", m_datasource.getName() );

		// Without a browser branch the node is still returned, marked as an error, so the tree
		// keeps an entry for this datasource.
		if ( m_browserBranch == null ) {
			browserNode.setAsError("datasource does not support browser");
		}
		else {
			m_browserBranch.defineBrowserBranch(browserNode, p_connectionPool, DefaultDateFormatFactory.DATE_FORMAT_FACTORY);
		}

		return browserNode.getUnderlyingNode();

	}


}
