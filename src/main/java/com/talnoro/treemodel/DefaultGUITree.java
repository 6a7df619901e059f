/*
 * Puts a tree of DefaultGUINode objects into a Swing JTree. The constructor links the root back to
 * the tree and installs a renderer, a delegating editor, a collapse veto and a popup listener,
 * then expands everything. A popup request selects the node under the mouse and builds a menu from
 * that node's function flags. Each item is enabled when the node marks it active and X_possible
 * finds that the tree shape allows it. Choosing an item runs X_perform, which changes the tree
 * through the DefaultTreeModel so that listeners see each insert and removal. m_canCollapse is
 * read both by the veto listener and when the menu is built.
 */
package com.talnoro.treemodel;

import com.talnoro.utils.genericGUI.PopupAdapter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * A tree of DefaultGUINodes. Each node shows its icon and tooltip, is edited in place with its
 * own cell editor, and offers its functions (see DefaultGUINode) in a popup menu. Collapsing
 * is refused until setCanCollapseTree(true).
 */
public class DefaultGUITree extends JTree
{
    /**
     * Parent of the dialog that FUNCTION_EDIT shows for nodes that have their own editor
     * component.
     */
    private final JFrame m_owner;
    /**
     * Starts false, so the veto listener refuses every collapse and the popup leaves out Collapse
     * until setCanCollapseTree(true) is called.
     */
    private boolean m_canCollapse = false;

    /**
     * @param root the root node; its setupAsRootNode is called
     * @param owner the owner of dialogs the tree shows
     */
    public DefaultGUITree(DefaultGUINode root, JFrame owner)
    {
        super(new DefaultTreeModel(root));
        m_owner = owner;
        root.m_tree = this;
        root.setupAsRootNode();

        setCellRenderer(new X_Renderer());
        setCellEditor(new X_NodeEditor());
        setEditable(true);
        // A JTree shows tooltips only when registered with the shared manager; without this, the
        // renderer's setToolTipText would have no visible effect.
        ToolTipManager.sharedInstance().registerComponent(this);
        addTreeWillExpandListener(new TreeWillExpandListener()
        {
            @Override
            public void treeWillExpand(TreeExpansionEvent e)
            {
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException
            {
                // The veto stops both user collapses and collapsePath calls, which is why the
                // Collapse item is offered only while collapsing is allowed.
                if (!m_canCollapse)
                {
                    throw new ExpandVetoException(e);
                }
            }
        });
        addMouseListener(new PopupAdapter()
        {
            @Override
            protected void popupPressed(MouseEvent e)
            {
                X_popup(e);
            }
        });
        root.expandAll();
    }

    public void setCanCollapseTree(boolean canCollapse)
    {
        // Takes effect at the next collapse attempt or the next popup; a menu that is already open
        // keeps its items.
        m_canCollapse = canCollapse;
    }

    private void X_popup(MouseEvent e)
    {
        // A press on empty space beside or below the rows gives null, and no menu is shown.
        TreePath path = getPathForLocation(e.getX(), e.getY());
        if (path == null)
        {
            return;
        }
        // Selecting the row first makes the menu act visibly on the node under the mouse rather
        // than on an earlier selection.
        setSelectionPath(path);
        DefaultGUINode node = (DefaultGUINode) path.getLastPathComponent();
        JPopupMenu menu = new JPopupMenu();
        // Items appear in this fixed order; X_addItem leaves out any function whose flag is off,
        // so a node may get a shorter menu or none at all.
        X_addItem(menu, node, DefaultGUINode.FUNCTION_ADD_CHILD, "Add");
        X_addItem(menu, node, DefaultGUINode.FUNCTION_EDIT, "Edit");
        X_addItem(menu, node, DefaultGUINode.FUNCTION_DELETE, "Delete");
        X_addItem(menu, node, DefaultGUINode.FUNCTION_MOVE_UP, "Move Up");
        X_addItem(menu, node, DefaultGUINode.FUNCTION_MOVE_DOWN, "Move Down");
        X_addItem(menu, node, DefaultGUINode.FUNCTION_EXPAND_ALL, "Expand All");
        if (m_canCollapse)
        {
            X_addItem(menu, node, DefaultGUINode.FUNCTION_COLLAPSE, "Collapse");
        }
        // When every function is switched off the menu is empty and nothing is shown.
        if (menu.getComponentCount() > 0)
        {
            menu.show(this, e.getX(), e.getY());
        }
    }

    /**
     * Adds one item when the node offers the function. The item stays visible but greyed when the
     * node marks it inactive or the tree shape rules it out, e.g. Move Up on a first child. node
     * and function are captured, so the action runs on the node the menu was built for even if the
     * selection changes later.
     */
    private void X_addItem(JPopupMenu menu, final DefaultGUINode node, final int function, String text)
    {
        if (!node.getFunctionFlag(function))
        {
            return;
        }
        AbstractAction action = new AbstractAction(text)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                X_perform(node, function);
            }
        };
        action.setEnabled(node.getFunctionActiveFlag(function) && X_possible(node, function));
        menu.add(action);
    }

    /**
     * Judges the tree shape at menu time. The root has no parent, so it cannot be deleted. A first
     * child cannot move up and a last child cannot move down. Edit needs either a dialog editor or
     * an in-place editor. Every other function is allowed here.
     */
    private boolean X_possible(DefaultGUINode node, int function)
    {
        switch (function)
        {
            case DefaultGUINode.FUNCTION_DELETE:
                return node.getParent() != null;
            case DefaultGUINode.FUNCTION_MOVE_UP:
                return node.getPreviousSibling() != null;
            case DefaultGUINode.FUNCTION_MOVE_DOWN:
                return node.getNextSibling() != null;
            case DefaultGUINode.FUNCTION_EDIT:
                return node.getEditor() != null || node.getTreeCellEditor() != null;
            default:
                return true;
        }
    }

    private void X_perform(DefaultGUINode node, int function)
    {
        // The path is taken before any change. After a move it still names the node, because a
        // TreePath holds node objects, not indexes.
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        TreePath path = new TreePath(node.getPath());
        switch (function)
        {
            case DefaultGUINode.FUNCTION_ADD_CHILD:
                // The node makes its own child and adds it; the parent is then expanded so that
                // the new child is visible.
                DefaultGUINode child = node.generateNewChildNode();
                node.addChild(child);
                expandPath(path);
                break;
            case DefaultGUINode.FUNCTION_DELETE:
                // Going through the model fires the removal event; X_possible has already ruled
                // out the root.
                model.removeNodeFromParent(node);
                break;
            case DefaultGUINode.FUNCTION_MOVE_UP:
            case DefaultGUINode.FUNCTION_MOVE_DOWN:
                MutableTreeNode parent = (MutableTreeNode) node.getParent();
                // The target index is computed before removal. With children a, b, c, d, moving c
                // (index 2) up gives 1; after removal, inserting at 1 yields a, c, b, d. Moving c
                // down gives 3; after removal leaves a, b, d, inserting at 3 yields a, b, d, c.
                int index = parent.getIndex(node) + (function == DefaultGUINode.FUNCTION_MOVE_UP ? -1 : 1);
                model.removeNodeFromParent(node);
                model.insertNodeInto(node, parent, index);
                // Removal drops the JTree's expansion state for the node's subtree, so the subtree
                // is expanded again and the selection restored.
                node.expandAll();
                setSelectionPath(path);
                break;
            case DefaultGUINode.FUNCTION_EDIT:
                if (node.getEditor() != null)
                {
                    // The node's editor component is shown inside a modal message dialog;
                    // nodeChanged afterwards lets the renderer pick up a changed name or icon.
                    JOptionPane.showMessageDialog(m_owner, node.getEditor(), node.toString(), JOptionPane.PLAIN_MESSAGE);
                    model.nodeChanged(node);
                }
                else
                {
                    // Without a dialog editor, the in-place editor is used, and X_NodeEditor
                    // decides whether the node can actually be edited.
                    startEditingAtPath(path);
                }
                break;
            case DefaultGUINode.FUNCTION_EXPAND_ALL:
                node.expandAll();
                break;
            case DefaultGUINode.FUNCTION_COLLAPSE:
                // Reached only while collapsing is allowed, because the menu offers Collapse only
                // then.
                collapsePath(path);
                break;
            default:
                break;
        }
    }

    /**
     * Shows each node's own icon and tooltip.
     */
    private static final class X_Renderer extends DefaultTreeCellRenderer
    {
        /**
         * The base renderer sets the text, the selection colours and the default leaf or folder
         * icon; the node's icon replaces that icon only when it has one. The tooltip is set on
         * every call because one label is reused for all rows, so a stale tooltip would otherwise
         * carry over.
         */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof DefaultGUINode)
            {
                DefaultGUINode node = (DefaultGUINode) value;
                if (node.getIcon() != null)
                {
                    setIcon(node.getIcon());
                }
                setToolTipText(node.getToolTip());
            }
            return this;
        }
    }

    /**
     * Hands editing to the cell editor of the node being edited; nodes without one are not
     * editable. The chosen editor's stop and cancel events are passed on to the tree.
     */
    private final class X_NodeEditor extends AbstractCellEditor implements TreeCellEditor, CellEditorListener
    {
        /**
         * Editor of the node most recently judged editable. It has this object as a listener, so
         * its stop and cancel events reach the tree. Null until the first editability check.
         */
        private TreeCellEditor m_current;

        /**
         * The JTree asks this before editing, so it also picks the editor used by the calls that
         * follow. A mouse event picks the node under the pointer; other triggers, such as
         * startEditingAtPath, use the selection.
         */
        @Override
        public boolean isCellEditable(EventObject e)
        {
            TreePath path = null;
            if (e instanceof MouseEvent)
            {
                MouseEvent me = (MouseEvent) e;
                path = getPathForLocation(me.getX(), me.getY());
            }
            else
            {
                path = getSelectionPath();
            }
            if (path == null || !(path.getLastPathComponent() instanceof DefaultGUINode))
            {
                return false;
            }
            TreeCellEditor editor = ((DefaultGUINode) path.getLastPathComponent()).getTreeCellEditor();
            if (editor == null)
            {
                return false;
            }
            // The listener moves only when the editor changes, so an editor shared by many nodes
            // is registered once.
            if (m_current != editor)
            {
                if (m_current != null)
                {
                    m_current.removeCellEditorListener(this);
                }
                m_current = editor;
                m_current.addCellEditorListener(this);
            }
            // The node's editor still decides whether this particular event starts editing.
            return editor.isCellEditable(e);
        }

        @Override
        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
                                                    boolean leaf, int row)
        {
            // Relies on isCellEditable having set m_current for the same node first.
            return m_current.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
        }

        @Override
        public Object getCellEditorValue()
        {
            return m_current.getCellEditorValue();
        }

        @Override
        public boolean shouldSelectCell(EventObject e)
        {
            return m_current == null || m_current.shouldSelectCell(e);
        }

        @Override
        public boolean stopCellEditing()
        {
            // With no editor chosen yet there is nothing to stop, so stopping succeeds.
            return m_current == null || m_current.stopCellEditing();
        }

        @Override
        public void cancelCellEditing()
        {
            if (m_current != null)
            {
                m_current.cancelCellEditing();
            }
        }

        @Override
        public void editingStopped(ChangeEvent e)
        {
            // Fired again from this editor, which is the one the tree registered, so the JTree
            // ends its editing session.
            fireEditingStopped();
        }

        @Override
        public void editingCanceled(ChangeEvent e)
        {
            fireEditingCanceled();
        }
    }
}
