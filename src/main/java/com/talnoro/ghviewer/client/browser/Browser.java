/*
 * Builds the object-browser view for one database connection pool: a split pane with the rule tree
 * on the left and a SuperComponent on the right, wrapped in a header that shows the database id.
 * init builds the tree model from the pool, the tree panel and a TreeMouseHandler, and adds a
 * refresh action to the handler's popup. Both constructors end in init, so m_connPool must be set
 * before it runs. createObject records each component it hands out and maps it to its
 * SuperComponent, so returnObject can drop it and dispose that SuperComponent. saveState and
 * restoreState persist only the name and database id.
 */
package com.talnoro.ghviewer.client.browser;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.client.ComponentWithHeader;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.ems.EMSServerSummaryPanel;
import com.talnoro.ghviewer.client.rules.gui.GHRuleTreeBuilder;
import com.talnoro.ghviewer.client.rules.gui.GHRuleTreePanel;
import com.talnoro.ghviewer.client.rvhi.HostInfoDialogue;
import com.talnoro.ghviewer.rules.GHRuleTreeNode;
import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.multiwaysplitpane.ComponentSource;
import com.talnoro.multiwaysplitpane.ObjectFactoryMgr;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class Browser implements ComponentSource
{
    /**
     * BROWSER is the type reported by getType, the only entry in getCreatableList and the only
     * name createObject accepts.
     */
    public static final String                  BROWSER                     = "Browser";

    /**
     * Components handed out by createObject and not yet passed back to returnObject;
     * getCreatedList exposes it read-only.
     */
    private final ArrayList                     m_createdList               = new ArrayList();

    private SuperComponent                      m_superComponent;
    /**
     * Maps each created component to the SuperComponent built for it, so returnObject disposes the
     * right one even after a later createObject has replaced m_superComponent.
     */
    private final HashMap                       m_superComponents           = new HashMap();

    private String                              m_name;
    private IDbConnectionPool                   m_connPool;
    private GHRuleTreeBuilder                   m_ruleTreeBldr;
    private GHRuleTreePanel                     m_ruleTreePanel;
    private TreeMouseHandler                    m_treeSelHandler;

    /**
     * The pool must be non-null, because init passes it to the rule tree builder and reads its
     * database id.
     */
    public Browser(String p_name, IDbConnectionPool p_connectionPool)
    {
        m_name = p_name;
        m_connPool = p_connectionPool;
        init();
    }

    /**
     * Rebuilds a Browser from saved settings: restoreState sets the name and looks up the pool,
     * then runs init.
     */
    public Browser(Config cfg)
    {
        restoreState(cfg);
    }

    /**
     * The order matters: the panel needs the builder's model, and the handler needs the panel's
     * tree, which it registers on as mouse and selection listener.
     */
    protected void init()
    {
        m_ruleTreeBldr = new GHRuleTreeBuilder(m_connPool);
        m_ruleTreePanel = new GHRuleTreePanel(m_ruleTreeBldr.retrieveModel(), null, true);

        ObjectFactoryMgr mgr = GHViewerClient.INSTANCE.getObjectFactoryMgr();
        m_treeSelHandler = new TreeMouseHandler(m_ruleTreePanel.getTree(), m_connPool.getDatabaseId(), mgr);

        // Added after the handler's own "Create new chart" item, so refresh is the second popup
        // entry.
        m_treeSelHandler.getPopupMenu().add(new AbstractAction("Refresh browser tree")
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    X_refreshBrowser();
                }
            });
    }

    /**
     * Expanded and selected nodes are recorded as path strings rather than TreePath objects, so
     * they can be matched against whatever nodes the tree holds after the reload.
     */
    private void X_refreshBrowser()
    {
        // save user's current browser tree state.
        BrowserTreeState state = new BrowserTreeState(m_ruleTreePanel.getTree());
        // reload the rule plugins.
        m_ruleTreeBldr.reloadPluginNodes(m_connPool);
        // restore user's current browser tree state.
        state.applyState(m_ruleTreePanel.getTree());
    }

    /**
     * Retrieves the database id associated with this <code>Browser</code>'s connection pool.
     *
     * @return database id associated with this <code>Browser</code>'s connection pool.
     */
    public String getDatabaseId()
    {
        return m_connPool.getDatabaseId();
    }

    public String getType()
    {
        return BROWSER;
    }

    public String getName()
    {
        return m_name;
    }

    public boolean hasComponents()
    {
        return true;
    }

    /**
     * Builds a new list on each call, so a caller can change it without affecting this Browser.
     */
    public Collection getCreatableList()
    {
        Collection coll = new ArrayList();

        coll.add(BROWSER);

        return coll;
    }

    public Collection getCreatedList()
    {
        // The view is backed by m_createdList, so it reflects later creates and returns.
        return Collections.unmodifiableCollection(m_createdList);
    }

    /**
     * Any name other than BROWSER returns null and records nothing; cfg is not read. Each call
     * replaces m_superComponent; returnObject disposes the SuperComponent created with the
     * returned component.
     */
    public Component createObject(String newObject, Config cfg)
    {
        Component comp = null;

        // newObject must be non-null, since equals is called on it.
        if(newObject.equals(BROWSER))
        {
            // init the split pane, set the user's rule tree
           JSplitPane sp = new JSplitPane();
           sp.setLeftComponent(m_ruleTreePanel);
           // create an instance of the SuperComponent and register the default Summary Components
           // that come with GHViewer.
           m_superComponent = new SuperComponent();
           // The summary components are keyed by their type ids, so only data events of those
           // types change the right-hand card.
           m_superComponent.registerSummaryComponent(new HostInfoDialogue());
           m_superComponent.registerSummaryComponent(new EMSServerSummaryPanel());
           // set the SuperComponent as the right component of the split pane.
           sp.setRightComponent(m_superComponent);
           // wrap the newly created component with a ComponentWithHeader, which displays
           // the database id and the object type as the header information.
           ComponentWithHeader ch = new ComponentWithHeader(sp, "Object Browser - "+m_connPool.getDatabaseId());
           comp = ch;
           m_createdList.add(comp);
           // The key is the header wrapper, the same object returned to the caller and later
           // passed to returnObject.
           m_superComponents.put(comp, m_superComponent);
        }
        return comp;
    }

    public boolean saveObjectState(String p_key, Object p_obj, Config p_config)
    {
        // Always false: this source saves no per-object state.
        return false;
    }

    public void returnObject(String object, Object comp)
    {
        // A component that is unknown or already returned removes nothing, and no dispose happens.
        m_createdList.remove(comp);
        SuperComponent superComp = (SuperComponent)m_superComponents.remove(comp);
        if(superComp != null)
        {
            // Unregisters the SuperComponent from the user event manager, so it stops receiving
            // data events.
            superComp.dispose();
        }
    }

    public void restoreState(Config cfg)
    {
        // These keys must match the ones saveState writes.
        m_name = cfg.getString("name");
        String databaseId = cfg.getString("databaseId");
        // Relies on the client having a pool registered under the saved id, because init
        // dereferences m_connPool straight away.
        m_connPool = GHViewerClient.INSTANCE.getDbConnectionPool(databaseId);
        init();
    }

    public void saveState(Config cfg)
    {
        cfg.setString("name", m_name);
        cfg.setString("databaseId", m_connPool.getDatabaseId());
    }

    /**
     * Snapshot of which nodes were expanded and selected, taken in the constructor and replayed
     * onto a tree with applyState.
     */
    private class BrowserTreeState
    {
        private final ArrayList m_expandedPaths = new ArrayList();
        private final ArrayList m_selectedPaths = new ArrayList();

        public BrowserTreeState(JTree browserTree)
        {
            X_buildPaths(browserTree);
        }

        public void applyState(JTree tree)
        {
            X_applyPaths(tree);
        }

        /**
         * Prints only the expanded paths, one per line, to standard output.
         */
        public void printState()
        {
            for(int i=0; i < m_expandedPaths.size(); i++)
            {
                System.out.println(m_expandedPaths.get(i));
            }
        }

        private void X_applyPaths(JTree tree)
        {
            // alreadySelected keeps a path string from being added to the selection twice when
            // several nodes share that string.
            ArrayList alreadySelected = new ArrayList();
            X_applyPaths((DefaultMutableTreeNode)tree.getModel().getRoot(), tree, alreadySelected);
        }

        private void X_applyPaths(DefaultMutableTreeNode node, JTree tree, ArrayList alreadySelected)
        {
            TreePath path = new TreePath(node.getPath());
            String savedPath = GHRuleTreeNode.getPath(node);

            // Nodes are visited parent first, so an ancestor is handled before its descendants.
            if(m_expandedPaths.contains(savedPath))
            {
                tree.expandPath(path);
            }
            if(m_selectedPaths.contains(savedPath))
            {
                if(!alreadySelected.contains(savedPath))
                {
                    tree.addSelectionPath(path);
                    alreadySelected.add(savedPath);
                }
            }

            // Walks every node in the model depth first, including nodes that are not currently
            // visible.
            if(node.getChildCount() > 0)
            {
                for(int i=0; i < node.getChildCount(); i++)
                {
                    X_applyPaths((DefaultMutableTreeNode)node.getChildAt(i), tree, alreadySelected);
                }
                return;
            }
        }

        private void X_buildPaths(JTree tree)
        {
            X_buildPaths((DefaultMutableTreeNode)tree.getModel().getRoot(), tree);
        }

        private void X_buildPaths(DefaultMutableTreeNode node, JTree tree)
        {
            TreePath path = new TreePath(node.getPath());
            String savedPath = GHRuleTreeNode.getPath(node);

            // Expansion is tested on a TreePath equal to path, and the node's path string is
            // recorded.
            if(tree.isExpanded(new TreePath(node.getPath())))
            {
                m_expandedPaths.add(savedPath);
            }
            if(tree.isPathSelected(path))
            {
                m_selectedPaths.add(savedPath);
            }
            if(node.getChildCount() > 0)
            {
                for(int i=0; i < node.getChildCount(); i++)
                {
                    X_buildPaths((DefaultMutableTreeNode)node.getChildAt(i), tree);
                }
                return;
            }
        }
    }
}
