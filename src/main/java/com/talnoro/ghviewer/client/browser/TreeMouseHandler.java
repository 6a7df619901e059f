package com.talnoro.ghviewer.client.browser;

import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.UserEventMgr;
import com.talnoro.ghviewer.client.plotting.Filter;
import com.talnoro.ghviewer.client.wizard.CounterItem;
import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleContext;
import com.talnoro.ghviewer.rules.GHRuleTreeNode;
import com.talnoro.multiwaysplitpane.ObjectFactoryMgr;
import com.talnoro.utils.genericGUI.PopupAdapter;
import com.talnoro.wizard.WizardContext;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Mouse handler that handles user right-clicks and selection changes
 * on the user's selected Object Browser tree nodes.
 *
 */
public class TreeMouseHandler extends PopupAdapter implements TreeSelectionListener
{
    private final JTree             m_tree;
    private final String            m_dbId;
    private final ObjectFactoryMgr  m_objMgr;
    private final UserEventMgr      m_eventMgr;

    private JPopupMenu              m_popupMenu;
    private AbstractAction          m_createGraphAct;

    /**
     * Constructor.
     *
     * @param tree the tree to which this <code>treeMouseHandler</code> is an added listener.
     */
    public TreeMouseHandler(JTree tree, String dbId, ObjectFactoryMgr objFacMgr)
    {
        // Registers itself on the tree as both mouse and selection listener, and nothing here
        // removes it.
        m_tree = tree;
        m_tree.addMouseListener(this);
        m_tree.addTreeSelectionListener(this);
        m_dbId = dbId;
        m_objMgr = objFacMgr;
        m_eventMgr = GHViewerClient.INSTANCE.getUserEventMgr();

        initPopupMenu();
    }

    protected void initPopupMenu()
    {
        m_popupMenu = new JPopupMenu();
        // Enabled only by a popup trigger that lands on a node.
        m_createGraphAct = new AbstractAction("Create new chart")
            {
                public void actionPerformed(ActionEvent e)
                {
                    createNewChart();
                }
            };
        m_popupMenu.add(new JMenuItem(m_createGraphAct));
    }

    public JPopupMenu getPopupMenu()
    {
        return m_popupMenu;
    }

    /**
     * Shows the popup for a popup trigger on the tree (the press on some platforms (X11), the
     * release on others (Windows)); other events leave the popup and its action as they are.
     *
     * @param e
     */
    protected void popupPressed(MouseEvent e)
    {
        // chart creation only on a valid tree path.
        TreePath path = m_tree.getPathForLocation(e.getX(), e.getY());
        // Reset on every trigger, so the action stays disabled when the trigger misses every
        // node.
        m_createGraphAct.setEnabled(false);
        if(path == null)
        {
            m_tree.clearSelection();
        }
        else
        {
            // A popup on an unselected node replaces the selection with that node. On an
            // already selected node the existing multi-selection is kept.
            if(!m_tree.getSelectionModel().isPathSelected(path))
            {
                m_tree.clearSelection();
                m_tree.setSelectionPath(path);
                m_createGraphAct.setEnabled(true);
            }
            else if(m_tree.getSelectionModel().isPathSelected(path))
            {
                m_createGraphAct.setEnabled(true);
            }
        }
        m_popupMenu.show(m_tree, e.getX(), e.getY());
    }

    /**
     * Creates a new chart on the latest interval.
     *
     */
    protected void createNewChart()
    {
        TreePath[] selPaths = m_tree.getSelectionPaths();
        List validPaths = new ArrayList();
        if(selPaths.length == 0)
        {
            return;
        }
        String selGroup = null;
        // Paths with fewer than 3 components are skipped without a message. The rest must all
        // share the group built from components 1 and 2, and the first mismatch cancels the whole
        // action.
        for(int i=0; i < selPaths.length; i++)
        {
            // validate selection.
            String group = X_createGroupName(selPaths[i]);
            if(group != null && selPaths[i].getPathCount() >= 3)
            {
                if(selGroup != null && !group.equals(selGroup))
                {
                    JOptionPane.showMessageDialog(m_tree,
                        "The selected nodes must share the same group",
                        "Invalid selections", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                validPaths.add(selPaths[i]);
                selGroup = group;
            }
        }
        if(validPaths.isEmpty())
        {
            JOptionPane.showMessageDialog(m_tree,
                "The selected nodes did not include valid filter nodes",
                "Invalid selections", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // get component that we need to add to the dataset frame
        WizardContext wc = createWizardContext(validPaths);
        Component comp = createChartComponent(wc);
        String chartTitle = (String)wc.getAttribute("CHART_TITLE");

        // A null component displays nothing and leaves the selection as it is.
        if(comp != null)
        {
            // takes over the comp from here.
            GHViewerClient.INSTANCE.displayQuickChart(chartTitle, wc, m_objMgr, comp);
            m_tree.clearSelection();
        }
    }

    protected Component createChartComponent(WizardContext wc)
    {
        GHViewerClient.CustomComponentSelector compSel = (GHViewerClient.CustomComponentSelector)m_objMgr.getComponentSelector();
        return compSel.createComponent(wc);
    }

    protected WizardContext createWizardContext(List selPaths)
    {
        // The sub-source comes from the level-2 node of the first valid path only. This is enough
        // because every valid path shares that group.
        TreePath firstPath = (TreePath)selPaths.get(0);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)(firstPath.getPathComponent(2));
        String ss = ((GHRuleTreeNode)node.getUserObject()).getSubSourceId();

        DBPluginInstancesDetails dbDetails = GHViewerClient.INSTANCE.getPlugins(m_dbId);
        SubSourceId ssId = dbDetails.getSubSourceId(ss);

        List tsCtrs = Counter.getMatchingCounters(32,
                                ssId.getSubCoreDetail().getTimeSeries());
        List chartCtrs = new ArrayList();
        Iterator it = tsCtrs.iterator();

        while(it.hasNext())
        {
            // add CounterItem to chartCtrs.
            chartCtrs.add(new CounterItem((Counter)it.next(), ssId));
        }
        Calendar cal = Calendar.getInstance();
        WizardContext wc = new WizardContext();
        wc.setAttribute("PRIMARY_COUNTERS", chartCtrs);
        wc.setAttribute("END_INTERVAL", cal.getTime());
        // The interval covers the last hour: an end of 14:05 gives a start of 13:05.
        cal.add(Calendar.HOUR, -1);
        wc.setAttribute("START_INTERVAL", cal.getTime());
        wc.setAttribute("DELTA", new Long(0));
        wc.setAttribute("REALTIME", Boolean.TRUE);
        wc.setAttribute("DATABASE_ID", m_dbId);
        wc.setAttribute("DATASET_ID", X_getUniqueDatasetName());
        wc.setAttribute("CHOSEN_COMPONENT", "Chart");
        wc.setAttribute("COMPONENT_NAME", "Chart");
        // Filters are read from the tree's whole current selection, not from selPaths, so skipped
        // paths contribute too.
        wc.setAttribute("FILTERS", X_createFilterList());

        String chartTitle = X_createGroupName(firstPath);
        // A single selection adds its rule contexts to the title. Several selections use the group
        // name alone.
        if(selPaths.size() == 1)
        {
            DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode)firstPath.getLastPathComponent();
            GHRuleTreeNode rule = (GHRuleTreeNode)lastNode.getUserObject();
            if(rule.getRule() != null)
            {
                chartTitle = chartTitle+" - "+rule.getRule().getContexts();
            }
        }
        wc.setAttribute("CHART_TITLE", chartTitle);

        return wc;
    }

    /**
     * Returns the lowest unused "DatasetN" among the component source keys, starting at 1. If
     * Dataset1 and Dataset2 exist this gives Dataset3; if only Dataset2 exists, gap Dataset1 is
     * reused.
     */
    private String X_getUniqueDatasetName()
    {
        Set names = m_objMgr.getComponentSources().keySet();

        int i = 1;
        while(names.contains("Dataset"+i))
        {
            i++;
        }

        return "Dataset"+i;
    }

    /**
     * The group is the text of components 1 and 2 joined by "/". It is null for paths with fewer
     * than 3 components.
     */
    private String X_createGroupName(TreePath path)
    {
        if(path.getPathCount() < 3)
        {
            return null;
        }

        return path.getPathComponent(1)+"/"+path.getPathComponent(2);
    }

    /**
     * Creates a list of <code>Filter</code> objects for the selected tree paths
     * on the <code>JTree</code> so that the corresponding GHRules (tree nodes with
     * filters) can be used as attributes of a <code>WizardContext</code> object.
     *
     * @return List of filters as <code>Filter</code> objects.
     */
    private List X_createFilterList()
    {
        List ls = new ArrayList();
        TreePath[] paths = m_tree.getSelectionPaths();

        // A null selection yields an empty list. Nodes without a rule add nothing.
        for(int i=0; paths != null && i < paths.length; i++)
        {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
            GHRuleTreeNode tr = (GHRuleTreeNode)treeNode.getUserObject();
            GHRule rule = tr.getRule();
            if(rule != null)
            {
                Vector rc = rule.getContexts();
                Iterator it = rc.iterator();

                while(it.hasNext())
                {
                    // As the wizard's filter page gives them: a Filter per context, with the node path.
                    ls.add(new Filter((GHRuleContext)it.next(), GHRuleTreeNode.getPath(treeNode)));
                }
            }
        }

        return ls;
    }

    /* (non-Javadoc)
     * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
     */
    public void valueChanged(TreeSelectionEvent e)
    {
        // Only the new lead path is used, not the rest of the selection.
        TreePath path = e.getNewLeadSelectionPath();
        if(path != null)
        {
            /* build fields map with filter conditions and extract a subsourceId.
             * this information is used to fire a user data event to all sub summary
             * components that are listening for an update.
             */
            HashMap fields = new HashMap();
            // Starts at level 2. Only "==" and "EQUAL TO" contexts become fields, and a deeper
            // node overwrites a shallower one that has the same counter id.
            for(int i=2; i < path.getPathCount(); i++)
            {
                GHRuleTreeNode node = (GHRuleTreeNode)((DefaultMutableTreeNode)path.getPathComponent(i)).getUserObject();
                GHRule rule = node.getRule();

                if(rule != null)
                {
                    Iterator rc = rule.getContexts().iterator();
                    while(rc.hasNext())
                    {
                        GHRuleContext ctxt = (GHRuleContext)rc.next();
                        if(ctxt.getOperator().equals("==") || ctxt.getOperator().equals("EQUAL TO"))
                        {
                            fields.put(ctxt.getCounterId(), ctxt.getValue());
                        }
                    }
                }
            }
            // No event fires without equality fields. When fields exist, the path has at least 3
            // components, so component 2 exists. Its sub-source id is the event type that
            // SuperComponent matches against type ids.
            if(!fields.isEmpty())
            {
                GHRuleTreeNode node = (GHRuleTreeNode)((DefaultMutableTreeNode)path.getPathComponent(2)).getUserObject();
                m_eventMgr.notifyEventListeners(node.getSubSourceId(), m_dbId, fields);
            }
        }
    }
}
