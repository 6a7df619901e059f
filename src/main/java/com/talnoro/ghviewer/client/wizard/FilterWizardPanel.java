/*
 * Wizard step where the user picks a database profile and selects rule-tree nodes as chart
 * filters. getContentPanel fills the database combo from the DBProfileRegistry in the context and
 * builds the rule tree for the first profile; changing the combo reloads the same tree builder
 * with the new pool. next() turns each selected node's rule contexts into Filter objects and
 * stores them, with the database id, under FILTERS and DATABASE_ID. display() reads those
 * attributes back to restore the combo and tree selection.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.client.applicationconfig.DBProfileRegistry;
import com.talnoro.ghviewer.client.plotting.Filter;
import com.talnoro.ghviewer.client.rules.gui.GHRuleTreeBuilder;
import com.talnoro.ghviewer.client.rules.gui.GHRuleTreePanel;
import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleContext;
import com.talnoro.ghviewer.rules.GHRuleTreeNode;
import com.talnoro.ghviewer.wizard.PictureWizardPanel;
import com.talnoro.ghviewer.wizard.WizardPanel;
import com.talnoro.jdbc.IDbConnectionPool;

import info.clearthought.layout.TableLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class FilterWizardPanel extends PictureWizardPanel implements ItemListener {
	private JComboBox m_dbIds;
	private GHRuleTreePanel m_ruleTreePanel;
	private GHRuleTreeBuilder m_ruleTreeBldr;
	private String m_selectedDbId;

	public FilterWizardPanel() {
	}

	public JPanel getContentPanel() {
		m_dbIds = new JComboBox();

		DBProfileRegistry registry = (DBProfileRegistry)wizardContext.getAttribute("DB_PROFILE_REGISTRY");
		Set profileNames = registry.getProfileNames();
		Iterator it = profileNames.iterator();

		while (it.hasNext()) {
			Object profileName = it.next();

			m_dbIds.addItem(profileName);
		}

		createRuleTree((String)m_dbIds.getItemAt(0));

		// The listener is attached after the combo is filled and the first tree is built, so
		// filling the combo triggers no second reload.
		m_dbIds.addItemListener(this);

		JLabel lbl = new JLabel("Choose the filters to apply");
		double[][] cells = {{8, TableLayout.PREFERRED, 8, TableLayout.FILL, 8}, {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}};
		JPanel panel = new JPanel(new TableLayout(cells));

		panel.add(new JLabel("Database"), "1, 1");
		panel.add(m_dbIds, "3, 1");
		panel.add(lbl, "1, 3, 3, 3");
		panel.add(m_ruleTreePanel, "1, 5, 3, 5");

		panel.setBorder(new TitledBorder("Choose filters to apply"));

		return panel;
	}


	public void display() {
		// Selecting a stored id fires itemStateChanged, which reloads the tree for that database
		// before filters are matched below.
		String dbId = (String)getWizardContext().getAttribute("DATABASE_ID");

		if (dbId != null) {
			// select this database id
			m_dbIds.setSelectedItem(dbId);
		}

		// if there are filters then try to select those
		List filters = (List)getWizardContext().getAttribute("FILTERS");

		if (filters != null) {
			// selectedPaths starts empty on each call and only stops the same path string from
			// being selected twice in this walk.
			ArrayList selectedPaths = new ArrayList();

			selectPaths((DefaultMutableTreeNode)m_ruleTreePanel.getTree().getModel().getRoot(), filters, selectedPaths);
		}
	}

	public boolean hasNext() {
		return true;
	}

	public boolean validateNext(List list) {
		return list.isEmpty();
	}

	public WizardPanel next() {
		List ls = new ArrayList();

		// The list starts empty: no selection (null paths) leaves it empty, and nodes whose rule
		// is null add nothing.
		wizardContext.setAttribute("FILTERS", ls);
		wizardContext.setAttribute("DATABASE_ID", m_dbIds.getSelectedItem());

		TreePath[] paths = m_ruleTreePanel.getTree().getSelectionPaths();

		for (int i = 0; paths != null && i < paths.length; i++) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
			GHRuleTreeNode node = (GHRuleTreeNode)treeNode.getUserObject();
			GHRule rule = node.getRule();

			if (rule != null) {
				Vector rc = rule.getContexts();
				Iterator it = rc.iterator();

				while (it.hasNext()) {
					GHRuleContext rcxt = (GHRuleContext)it.next();

					// One Filter per context of the rule, each tagged with the node's tree path,
					// so a rule with three contexts adds three filters.
					ls.add(new Filter(rcxt, GHRuleTreeNode.getPath(treeNode)));
				}
			}
		}

		return new NewDatasetPanel();
	}

	public boolean canFinish() {
		return false;
	}

	public boolean validateFinish(List list) {
		return false;
	}

	public void finish() {
	}

	public void itemStateChanged(ItemEvent e) {
		String dbId = (String)m_dbIds.getSelectedItem();

		// A combo change sends one event for the deselected item and one for the selected item,
		// and both read the new selection here, so this check lets only the first event reload the
		// tree.
		if (m_selectedDbId == null || !m_selectedDbId.equals(dbId)) {
			createRuleTree(dbId);
		}
	}

	//select given nodes
	private void selectPaths(DefaultMutableTreeNode node, List filters, List selectedPaths) {
		String path = getNodePath(node);

		// A node matches when any of its rule's contexts builds a Filter that filters.contains
		// finds; the path string check skips a node already selected.
		if (nodeContainsFilters(node, filters) && !selectedPaths.contains(path)) {
			// The root has no parent, so it is never selected itself, though the walk still
			// descends from it.
			if (node.getParent() != null) {
				TreePath parentPath = new TreePath(((DefaultMutableTreeNode)node.getParent()).getPath());
				TreePath treePath = new TreePath(node.getPath());

				// expand the parent node
				m_ruleTreePanel.getTree().expandPath(parentPath);

				// select the interesting node
				m_ruleTreePanel.getTree().addSelectionPath(treePath);
				selectedPaths.add(path);
			}
		}

		// Depth-first walk: every child is visited after its parent has been checked.
		if (node.getChildCount() > 0) {
			for (int i = 0; i < node.getChildCount(); i++) {
				selectPaths((DefaultMutableTreeNode)node.getChildAt(i), filters, selectedPaths);
			}
		}
		else {
			return;
		}
	}

	private boolean nodeContainsFilters(DefaultMutableTreeNode node, List filters) {
		// Nodes whose user object is not a GHRuleTreeNode, or whose rule is null, never match.
		if (node.getUserObject() != null && node.getUserObject() instanceof GHRuleTreeNode) {
			GHRuleTreeNode ruleNode = (GHRuleTreeNode)node.getUserObject();
			GHRule rule = ruleNode.getRule();

			if (rule != null) {
				Vector rc = rule.getContexts();
				Iterator it = rc.iterator();

				while (it.hasNext()) {
					GHRuleContext rcxt = (GHRuleContext)it.next();
					Filter filter = new Filter(rcxt, GHRuleTreeNode.getPath(node));

					if (filters.contains(filter)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	// set up the rule tree
	protected void createRuleTree(String dbId) {
		DBProfileRegistry registry = (DBProfileRegistry)wizardContext.getAttribute("DB_PROFILE_REGISTRY");
		IDbConnectionPool pool = registry.getDbPool(dbId);

		// Recorded before building so itemStateChanged can skip events for the database already
		// loaded.
		m_selectedDbId = dbId;

		// create the rule tree
		if (m_ruleTreeBldr == null) {
			// The first call creates the builder and the panel around its model; later calls
			// reload the plugin nodes of that same builder with the new pool, so m_ruleTreePanel
			// is created only once and stays the one placed in the layout.
			m_ruleTreeBldr = new GHRuleTreeBuilder(pool);
			m_ruleTreePanel = new GHRuleTreePanel(m_ruleTreeBldr.retrieveModel(), null, true);
		}
		else {
			m_ruleTreeBldr.reloadPluginNodes(pool);
		}
	}

	private String getNodePath(DefaultMutableTreeNode node) {
		// Builds a backslash-separated path from root to node by prepending each ancestor's text:
		// a node "CPU" under root "Rules" gives "\Rules\CPU".
		StringBuffer buffer = new StringBuffer();

		appendNodePath(node, buffer);

		return buffer.toString();
	}

	private void appendNodePath(DefaultMutableTreeNode node, StringBuffer buffer) {
		String value;

		// Uses the user object's text when present, otherwise the node's own toString.
		if (node.getUserObject() != null) {
			value = node.getUserObject().toString();
		}
		else {
			value = node.toString();
		}

		buffer.insert(0, "\\" + value);

		if (node.getParent() != null) {
			appendNodePath((DefaultMutableTreeNode)node.getParent(), buffer);
		}
	}
}
