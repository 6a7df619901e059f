/*
 * Builds a browsable tree of rule nodes, each wrapping a Swing tree node whose user object is the
 * rule node itself, so the Swing tree shows each node's title. A node carries a title, a tooltip,
 * an icon path and a sub-source id formed from a prefix shared down the tree. Children are made
 * through addNode, which passes the parent's prefix on and attaches the child's Swing node under
 * the parent's. Rule contexts added to a node go into a GHRule that is created on the first
 * addContext call.
 */
package com.talnoro.ghviewer.rules;

import com.talnoro.ghviewer.api.IDatasourceBrowserNode;
import com.talnoro.ghviewer.utils.TreeNodeUtils;

import javax.swing.tree.DefaultMutableTreeNode;

public class GHRuleTreeNode implements IDatasourceBrowserNode
{
    private String m_title = "";

    private GHRule m_rule = null;

    /**
     * Prefix plus the given sub-source id, or null when either of them is null.
     */
    private String m_ssId = null;

    private String m_tooltip = null;

    private String m_iconPath = null;

    private String m_uniquePrefix = null;

    /**
     * Holds this object as its user object, so calls that take the user object's toString get the
     * current title.
     */
    private DefaultMutableTreeNode m_underlyingNode;

    /**
     * Gets the full path of the tree node, from the root node down.
     * The node identifiers are prefixed with a '\' character.
     * @param node The tree node to get the full path of.
     * @return The full path to the specified node.
     */
    public static String getPath(DefaultMutableTreeNode node)
    {
        // The recursion prepends each node and then moves to its parent, so the finished path
        // reads from root to leaf: a root titled "A" with a child "B" gives "\A\B" for the child.
        StringBuffer path = new StringBuffer();
        X_getPath(node, path);
        return path.toString();
    }

    /**
     * Recursive function to generate the path of the specified node.
     * @param node The node.
     * @param path A String buffer containing the path.
     */
    private static void X_getPath(DefaultMutableTreeNode node, StringBuffer path)
    {
        String nodeValue = null;
        if (node.getUserObject() != null)
        {
            nodeValue = node.getUserObject().toString();
        }
		else
        {
            nodeValue = node.toString();
        }
        // Inserting at index 0, rather than appending, is what puts each ancestor before its
        // descendants as the recursion climbs.
        path.insert(0, "\\" + nodeValue);
        if (node.getParent() != null)
        {
            X_getPath((DefaultMutableTreeNode)node.getParent(), path);
        }
    }

    public GHRuleTreeNode(String p_uniquePrefix, String p_title)
    {
        X_init(p_uniquePrefix, p_title, null, null, null);
    }

    public GHRuleTreeNode(String p_uniquePrefix, String p_title, String p_ssId, String p_tooltip, String p_iconPath)
    {
        X_init(p_uniquePrefix, p_title, p_ssId, p_tooltip, p_iconPath);
    }

    private void X_init(String p_uniquePrefix, String p_title, String p_ssId, String p_tooltip, String p_iconPath)
    {
        m_title = p_title;
        // Must be set before the id is generated, because X_generateUniqueId reads m_uniquePrefix:
        // with prefix "db1." and id "cpu" the id becomes "db1.cpu".
        m_uniquePrefix = p_uniquePrefix;
        m_ssId = X_generateUniqueId(p_ssId);
        m_tooltip = p_tooltip;
        m_iconPath = p_iconPath;
        // Created last, so the wrapper it holds is already fully set up.
        m_underlyingNode = new DefaultMutableTreeNode(this);
    }

    private String X_generateUniqueId(String id)
    {
        String uniqueId = null;
        if (id != null && m_uniquePrefix != null)
        {
            uniqueId = m_uniquePrefix + id;
        }
        return uniqueId;
    }

    public DefaultMutableTreeNode getUnderlyingNode()
    {
        return m_underlyingNode;
    }

    public boolean hasRule()
    {
        // True only once addContext has been called at least once, because the rule is created
        // there.
        if (m_rule != null)
        {
            return true;
        }
		else
        {
            return false;
        }
    }

    public String getTooltipText()
    {
        return m_tooltip;
    }

    public String getIconPath()
    {
        return m_iconPath;
    }
    
    public GHRule getRule()
    {
        return m_rule;
    }

    public String getSubSourceId()
    {
        return m_ssId;
    }

    public String toString()
    {
        return m_title;
    }

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.api.IDatasourceBrowserNode#setTitle(java.lang.String)
	 */
    public void setTitle(String p_title)
    {
        m_title = p_title;
    }


    // IDATASOURCEBROWSERNODE IMPLEMENTATION
    // ----------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.api.IDatasourceBrowserNode#setIconPath(java.lang.String)
	 */
    public void setIconPath(String path)
    {
        m_iconPath = path;
    }

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.api.IDatasourceBrowserNode#addContext(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
    public void addContext(String p_counterId, String p_operator, String p_value, boolean p_isIdentifier)
    {
        if (m_rule == null)
        {
            // Created on first use, so a node with no contexts keeps a null rule.
            m_rule = new GHRule();
        }
        m_rule.addContext(new GHRuleContext(p_counterId, p_operator, p_value, p_isIdentifier));
    }

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.api.IDatasourceBrowserNode#addNode(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
    public IDatasourceBrowserNode addNode(String p_title, String p_subsourceName, String p_tooltip, String p_iconPath)
    {
        // The child reuses this node's prefix, so every sub-source id in the tree gets the same
        // prefix.
        GHRuleTreeNode ruleNode = new GHRuleTreeNode(m_uniquePrefix, p_title, p_subsourceName, p_tooltip, p_iconPath);
        // Adds the child after any existing children, so children keep the order in which they
        // were added.
        m_underlyingNode.add(ruleNode.getUnderlyingNode());
        return ruleNode;
    }

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.api.IDatasourceBrowserNode#setTooltip(java.lang.String)
	 */
    public void setTooltip(String p_tooltip)
    {
        m_tooltip = p_tooltip;
    }

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.api.IDatasourceBrowserNode#setAsError(java.lang.String)
	 */
    public void setAsError(String p_errorString)
    {
        // The message is wrapped in angle brackets, so "timeout" becomes "<timeout>".
        TreeNodeUtils.setErrorNode(m_underlyingNode, "<" + p_errorString + ">");
    }
}
