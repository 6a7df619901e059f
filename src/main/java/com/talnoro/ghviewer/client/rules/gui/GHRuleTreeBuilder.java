/*
 * Builds the tree model of datasources for the rules GUI: a root node labelled "Datasources" with
 * one branch added per condition plugin of the connection's database profile. The constructor
 * resolves the profile from the pool's database id and keeps its plugin enumerator, then builds
 * the root and model once. reloadPluginNodes rebuilds the children under that same root and model,
 * so views already holding retrieveModel's result see the change.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.DatasourceBrowserInfo;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.rules.GHRulePluginEnumerator;
import com.talnoro.ghviewer.rules.GHRuleTreeNode;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.IDbConnectionPool;

import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

public class GHRuleTreeBuilder
{
	private DefaultMutableTreeNode 			m_rootNode = null;
	private DefaultTreeModel       			m_model    = null;
	private GHRulePluginEnumerator           m_pluginEnumerator;


	public GHRuleTreeBuilder(IDbConnectionPool p_connectionPool)
	{
		// The enumerator is fixed here, so later reloads use this profile's plugins even if called
		// with a different pool.
		final DBProfile profile = GHViewerClient.INSTANCE.getDbProfileRegistry().getProfile(p_connectionPool.getDatabaseId());
		m_pluginEnumerator = profile.getPluginEnumerator();

		X_createInitialTree(p_connectionPool);
	}

	public TreeModel retrieveModel()
	{
		return m_model;		
	}


	public void reloadPluginNodes(IDbConnectionPool p_connectionPool)
	{
		m_rootNode.removeAllChildren();

		// Load plug-ins
		X_addPluginNodes(p_connectionPool);

		// Important: model should be notified that structure has changed
		m_model.nodeStructureChanged(m_rootNode);
	}

	@SuppressWarnings("unchecked")
    private void X_addPluginNodes(IDbConnectionPool p_connectionPool)
	{
		for (Iterator<DatasourceBrowserInfo> itrPlugins = m_pluginEnumerator.getConditionPluginsIterator(); itrPlugins.hasNext();)
		{
			DatasourceBrowserInfo conditionPlugin = itrPlugins.next();
			// The pool is cast to the concrete DbConnectionPool, so any other IDbConnectionPool
			// implementation causes a ClassCastException.
			m_rootNode.add(conditionPlugin.getBrowserBranch((DbConnectionPool)p_connectionPool));
		}		
	}

	private void X_createInitialTree(IDbConnectionPool p_connectionPool)
	{
		m_rootNode = new DefaultMutableTreeNode(new GHRuleTreeNode(null, "Datasources"));
		X_addPluginNodes(p_connectionPool);
		// The model is created after the children are added, so the first build needs no change
		// notification.
		m_model = new DefaultTreeModel(m_rootNode);
	}
}
