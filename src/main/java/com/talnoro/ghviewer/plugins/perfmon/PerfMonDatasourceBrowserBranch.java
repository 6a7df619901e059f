/*
 * Gives the perfmon datasource an empty browser branch: getCounterGroupings returns null and
 * defineBrowserBranch adds nothing under the given node.
 */
package com.talnoro.ghviewer.plugins.perfmon;

import com.talnoro.ghviewer.api.IDatasourceBrowserBranch;
import com.talnoro.ghviewer.api.IDatasourceBrowserNode;
import com.talnoro.ghviewer.api.IDateFormatFactory;
import com.talnoro.jdbc.DbConnectionPool;

final class PerfMonDatasourceBrowserBranch implements IDatasourceBrowserBranch {
	
	@Override
	public String[] getCounterGroupings(String ssid) {
		return null;
	}

	@Override
	public void defineBrowserBranch(IDatasourceBrowserNode branchNode, DbConnectionPool connectionPool, IDateFormatFactory dateFormatFactory) {
	}

}
