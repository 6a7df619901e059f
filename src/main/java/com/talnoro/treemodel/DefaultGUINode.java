/*
 * Extends a Swing tree node with display data and a per-node menu of functions, kept in two
 * BitSets indexed by the FUNCTION_ constants. Changes that alter the tree are reported to the
 * DefaultTreeModel of the JTree found through the root node, so a visible tree updates: a new name
 * or user object, added children, cleared children. While the node is not in a tree, these changes
 * affect only the node itself. saveState and restoreState walk the subtree recursively, and
 * restore relies on generateNewChildNode to rebuild each child.
 */
package com.talnoro.treemodel;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;

import java.awt.Component;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A node of a DefaultGUITree. It has a name (its label), an icon, a tooltip, an optional cell
 * editor for in-place editing, and a set of functions offered in the tree's popup menu.
 * A function is offered when its flag is set and enabled when its active flag is set.
 * Subclasses supply new children through generateNewChildNode and save and restore
 * themselves through saveState and restoreState.
 */
public class DefaultGUINode extends DefaultMutableTreeNode
{
    /** Function: add a child made by generateNewChildNode. */
    public static final int FUNCTION_ADD_CHILD = 1;
    /** Function: remove the node from its parent. */
    public static final int FUNCTION_DELETE = 4;
    /** Function: move the node before its previous sibling. */
    public static final int FUNCTION_MOVE_UP = 7;
    /** Function: move the node after its next sibling. */
    public static final int FUNCTION_MOVE_DOWN = 8;
    /** Function: edit the node (its editor component, or its label in place). */
    public static final int FUNCTION_EDIT = 9;
    /** Function: expand the node and all nodes below it. */
    public static final int FUNCTION_EXPAND_ALL = 15;
    /** Function: collapse the node. */
    public static final int FUNCTION_COLLAPSE = 16;

    /**
     * An unset bit reads false, so a new node offers no function and has none active until the
     * flags are set.
     */
    private final BitSet m_functions = new BitSet();
    private final BitSet m_activeFunctions = new BitSet();
    private String m_name;
    private String m_type;
    private ImageIcon m_icon;
    private String m_toolTip;
    private DefaultTreeCellEditor m_treeCellEditor;
    private Component m_editor;

    /** Set on the root node only, by the DefaultGUITree showing it. */
    JTree m_tree;

    public DefaultGUINode()
    {
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
        // Notifying the model makes a visible tree redraw the label and adjust its size.
        X_nodeChanged();
    }

    /**
     * Sets the user object; a String also becomes the node's name, as an edited label does.
     */
    @Override
    public void setUserObject(Object obj)
    {
        super.setUserObject(obj);
        if (obj instanceof String)
        {
            // A non-String object leaves the name as it was, so the label keeps showing the old
            // name.
            m_name = (String) obj;
        }
        X_nodeChanged();
    }

    /** The label: the name, or the user object's text while the node has no name. */
    @Override
    public String toString()
    {
        // With no name and no user object, DefaultMutableTreeNode's toString gives null.
        return (m_name != null) ? m_name : super.toString();
    }

    public void setType(String type)
    {
        m_type = type;
    }

    public ImageIcon getIcon()
    {
        return m_icon;
    }

    public void setIcon(ImageIcon icon)
    {
        m_icon = icon;
    }

    public String getToolTip()
    {
        return m_toolTip;
    }

    public void setToolTip(String toolTip)
    {
        m_toolTip = toolTip;
    }

    public DefaultTreeCellEditor getTreeCellEditor()
    {
        return m_treeCellEditor;
    }

    /**
     * Sets the editor used to edit the label in place; null makes the label read-only.
     */
    public void setTreeCellEditor(DefaultTreeCellEditor editor)
    {
        m_treeCellEditor = editor;
    }

    public Component getEditor()
    {
        return m_editor;
    }

    /**
     * Sets a component that edits the node's details, shown in a dialog by the edit function.
     * With none, the edit function edits the label in place.
     */
    public void setEditor(Component editor)
    {
        m_editor = editor;
    }

    public void setFunctionFlag(int function, boolean offered)
    {
        // BitSet.set throws IndexOutOfBoundsException for a negative function index.
        m_functions.set(function, offered);
    }

    public boolean getFunctionFlag(int function)
    {
        return m_functions.get(function);
    }

    public void setFunctionActiveFlag(int function, boolean active)
    {
        m_activeFunctions.set(function, active);
    }

    public boolean getFunctionActiveFlag(int function)
    {
        return m_activeFunctions.get(function);
    }

    /**
     * @return the tree showing this node, or null while the node is not in one
     */
    public JTree getTree()
    {
        TreeNode root = getRoot();
        // Only the root's field is read, so every node in a shown tree finds the same JTree.
        return (root instanceof DefaultGUINode) ? ((DefaultGUINode) root).m_tree : null;
    }

    /**
     * Appends the child, then calls its postSetupNode. A null child is ignored.
     */
    public void addChild(DefaultGUINode child)
    {
        if (child == null)
        {
            return;
        }
        // add first takes the child from any earlier parent. postSetupNode runs after add, so it
        // sees the new siblings, and only then is the model told the inserted index.
        add(child);
        child.postSetupNode();
        DefaultTreeModel model = X_model();
        if (model != null)
        {
            model.nodesWereInserted(this, new int[] { getIndex(child) });
        }
    }

    /**
     * Removes all children.
     */
    public void clearChildren()
    {
        // A single nodeStructureChanged stands in for per-child removal events and tells the tree
        // to reload everything below this node.
        removeAllChildren();
        DefaultTreeModel model = X_model();
        if (model != null)
        {
            model.nodeStructureChanged(this);
        }
    }

    /**
     * Expands this node and every node below it; does nothing while the node is not in a tree.
     */
    public void expandAll()
    {
        JTree tree = getTree();
        if (tree == null)
        {
            return;
        }
        // Breadth-first order expands each parent before its children, and leaves are skipped
        // because they have nothing to open.
        Enumeration<TreeNode> e = breadthFirstEnumeration();
        while (e.hasMoreElements())
        {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (!n.isLeaf())
            {
                tree.expandPath(new TreePath(n.getPath()));
            }
        }
    }

    /**
     * Writes the name and, each into a new child config, the children.
     *
     * @return the config written
     */
    public Config saveState(Config config)
    {
        config.set("name", getName());
        for (int i = 0; i < getChildCount(); i++)
        {
            // Example: a root with children A and B writes its name plus two child configs, each
            // holding that child's name and subtree, in child order. Every child must be a
            // DefaultGUINode, or the cast throws ClassCastException.
            Config c = config.createNew();
            ((DefaultGUINode) getChildAt(i)).saveState(c);
            config.addChild(c);
        }
        return config;
    }

    /**
     * Reads the name, and adds a child from generateNewChildNode for each child config.
     */
    public void restoreState(Config config) throws ConfigException
    {
        // The current name is passed as the default, so a config without "name" keeps it.
        setName(config.getString("name", getName()));
        Iterator<Config> it = config.getChildren_iterator();
        while (it.hasNext())
        {
            Config c = it.next();
            // Each child is built and restored before addChild, so its subtree is complete when it
            // is attached and its postSetupNode runs. A null node skips that child config.
            // Existing children are not removed first.
            DefaultGUINode node = generateNewChildNode();
            if (node != null)
            {
                node.restoreState(c);
                addChild(node);
            }
        }
    }

    /**
     * Makes a new child for the add-child function and for restoreState.
     *
     * @return the new node, or null if the node takes no children
     */
    protected DefaultGUINode generateNewChildNode()
    {
        return null;
    }

    /**
     * Called by the tree on its root node. The root is neither deleted nor moved.
     */
    protected void setupAsRootNode()
    {
        // Only these three flags are cleared; any other function the node offers is left as it was
        // set.
        setFunctionFlag(FUNCTION_DELETE, false);
        setFunctionFlag(FUNCTION_MOVE_UP, false);
        setFunctionFlag(FUNCTION_MOVE_DOWN, false);
    }

    /**
     * Called once the node has been added to its parent, so its siblings can be seen.
     */
    public void postSetupNode()
    {
    }

    private DefaultTreeModel X_model()
    {
        JTree tree = getTree();
        // The cast requires the tree's model to be a DefaultTreeModel; any other model throws
        // ClassCastException.
        return (tree != null) ? (DefaultTreeModel) tree.getModel() : null;
    }

    private void X_nodeChanged()
    {
        DefaultTreeModel model = X_model();
        if (model != null)
        {
            // Tells the tree that only this node's display changed, so its children are not
            // reloaded.
            model.nodeChanged(this);
        }
    }
}
