/*
 * Wraps a JTree over a supplied model in a scroll pane, with single or discontiguous selection and
 * an optional selection listener. The root is hidden and root handles are shown, so the model's
 * top-level branches look like roots. The inner renderer gives nodes whose user object is a
 * GHRuleTreeNode their tooltip and an icon. Those tooltips appear only because the tree is
 * registered with the shared ToolTipManager.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.rules.GHRuleTreeNode;
import com.talnoro.utils.GeneralUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

public class GHRuleTreePanel extends JPanel
{
	private final JTree			m_tree;
	
	public GHRuleTreePanel(final TreeModel model, final TreeSelectionListener treeListener)
	{
		// The two-argument form passes false, which means single selection.
		this(model, treeListener, false);
	}
	
	public GHRuleTreePanel(final TreeModel model, final TreeSelectionListener treeListener, final boolean multipleSelection)
	{
		// Create the tree then set up 
		m_tree = new JTree(model);
		if (!multipleSelection)
		{
			m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		}
		else
		{
			m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		}
		if (treeListener != null)
		{
			m_tree.addTreeSelectionListener(treeListener);
		}
		ToolTipManager.sharedInstance().registerComponent(m_tree);
		m_tree.setCellRenderer(new RuleTreeRenderer());
        m_tree.setRootVisible(false);
        m_tree.setShowsRootHandles(true);
        m_tree.putClientProperty("JTree.lineStyle", "Angled");

        JScrollPane treeScroller = new JScrollPane(m_tree);
        // A zero minimum size lets a surrounding layout shrink this panel below the tree's
        // preferred size.
        treeScroller.setMinimumSize(new Dimension(0,0));
        this.setLayout(new BorderLayout());
        this.add(treeScroller, BorderLayout.CENTER);
	}
	
	public JTree getTree()
	{
		return m_tree;
	}

	private class RuleTreeRenderer extends DefaultTreeCellRenderer
	{
	    @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
		    boolean sel, boolean expanded,
		    boolean leaf, int row, boolean hasFocus)
			
			{
			// The super call sets text, colours and the default icon first, so nodes whose user
			// object is not a GHRuleTreeNode keep the defaults. The code below only overrides the
			// tooltip and icon.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);		      

			// Assumes every node is a DefaultMutableTreeNode; any other TreeNode type would throw
			// ClassCastException.
			Object treeNodeObject = ((DefaultMutableTreeNode)value).getUserObject();
			if (treeNodeObject instanceof GHRuleTreeNode)
			{
				GHRuleTreeNode node = (GHRuleTreeNode)treeNodeObject;
				setToolTipText(node.getTooltipText());
				// Icon priority is an explicit path first, then the fixed datasources image for
				// nodes with a rule, and otherwise the open or closed folder icon by expanded
				// state, so a plain leaf gets the closed icon.
				if(node.getIconPath()!=null)
				{
					setIcon(GeneralUtils.getIcon(node.getIconPath()));
				}else if(node.hasRule())
				{
					setIcon(GeneralUtils.getIcon("com/talnoro/ghviewer/client/images/datasources.gif"));
				}
				else // it's a generic node and has no icon set. So just use the selected/unselected tree icons
				{
					if(expanded)
					{
						setIcon(this.getOpenIcon());
					}else
					{
						setIcon(this.getClosedIcon());
					}
				}
			}
			
			return this;
		}
	}
}
