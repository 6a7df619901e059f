/*
 * Serves a three-level JTree over an MBeanModel. The root's children are domains, a domain's
 * children are its beans' ObjectNames, and a bean's children are its MBeanAttributeInfo entries.
 * Rather than holding nodes, getChild, getChildCount and isLeaf compute children on demand from
 * the model. At construction the model's domain and bean names are captured into sorted
 * view-to-model index arrays, so the tree lists them in sorted order while the model keeps its own
 * order. A bean's attribute info is fetched through the model, which caches it.
 */
package com.talnoro.ghviewer.plugins.jmx.gui.basictree;

import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.ghviewer.plugins.jmx.gui.model.MBeanModel;
import com.talnoro.utils.PairValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * <p>
 * Displays the JMX MBeans in a tree-like structure.
 * </p>
 * 
 * <p>
 * Nodes have the following structure:
 * </p>
 * 
 * <pre>
 *    MBeanServer (URL)
 *    |- Domain1
 *    |  |- ObjectName (as MBean Name)
 *    |        |- Attribute1
 *    |        |- Attribute2
 *    |        |- Attribute3
 *    |- Domain2
 *    |  |- ObjectName (as MBean Name)
 *    |        |- Attribute1
 *    |  |- ObjectName (as MBean Name)
 *    |        |- Attribute1
 *    |        |- Attribute2
 *    |        |- Attribute3
 * </pre>
 * 
 * <p>
 * The MBean nodes are just the object names rather than being split into keys
 * and values.
 * </p>
 * 
 */
public class MBeanTreeModel extends DefaultTreeModel {

    private final MBeanModel m_beanModel;

    /**
     * Maps each domain name to its bean indexes in display order: entry i is the model index of
     * the i-th bean shown.
     */
    private final Map<String, int[]> m_domainBeanNameMapping = new HashMap<String, int[]>();

    /**
     * Entry i is the position, in the domain-name array read at construction, of the i-th domain
     * shown.
     */
    private int[] m_viewToModelDomainMapping;

    public MBeanTreeModel(MBeanModel beanModel) {
        super(new DefaultMutableTreeNode(beanModel.getURL().getURLPath()));
        m_beanModel = beanModel;
        // Needs m_beanModel set first. A model that was never refreshed has no domains, so the
        // tree then shows only the root.
        X_initialise();  
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public Object getChild(Object parent, int index) {
        if (parent == getRoot()) {
            // Translates the view index to the model's domain position. A fresh DomainNode is
            // built on every call, so two nodes for the same domain are separate objects.
            return DomainNode.create(m_beanModel.getDomainNames()[m_viewToModelDomainMapping[index]]);
        } else if (parent instanceof DomainNode) {
            String domainName = ((DomainNode) parent).getDomainName();
            int modelIndex = m_domainBeanNameMapping.get(domainName)[index];

            // The model index is needed because getBeanName indexes the model's unsorted list.
            return m_beanModel.getBeanName(((DomainNode) parent).getDomainName(), modelIndex);
        } else if (parent instanceof ObjectName) {
            return X_getBeanAttributeInfo((ObjectName) parent)[index];
        }
        // Reached only for parents of other types, such as attribute entries, which getChildCount
        // reports as having no children.
        return GHMessages.MBeanTreeModel_noChildNode;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public int getChildCount(Object parent) {
        if (parent == getRoot()) {
            return m_beanModel.getDomainCount();
        } else if (parent instanceof DomainNode) {
            return m_beanModel.getDomainBeanCount(((DomainNode) parent).getDomainName());
        } else if (parent instanceof ObjectName) {
            return X_getBeanAttributeInfo((ObjectName) parent).length;
        }
        return 0;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return -1;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean isLeaf(Object node) {
        if (node == getRoot()) {
            return false;
        }

        if (node instanceof DomainNode) {
            return false;
        }

        if (node instanceof ObjectName) {
            // Only cached info is read, so drawing a node never opens a connection. An uncached
            // bean counts as a non-leaf even if it has no attributes.
            if (m_beanModel.isMBeanInfoCached((ObjectName) node)) {
                try {
                    return m_beanModel.getMBeanInfo((ObjectName) node).getAttributes().length == 0;
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Exception thrown getting MBeanInfo from cache", ex);
                }
            }
            return false;
        }

        return true;
    }

    private void X_initialise() {
        String[] domains = m_beanModel.getDomainNames();
        int index = 0;
        List<PairValue<String, Integer>> forMapping = new ArrayList<PairValue<String, Integer>>();
        for (String domain : domains) {
            // Pairs each name with its array position so the position survives the sort.
            forMapping.add(PairValue.of(domain, Integer.valueOf(index++)));
            X_initialiseDomain(domain);
        }

        m_viewToModelDomainMapping = X_createSortedMapping(forMapping);
    }

    private void X_initialiseDomain(String domain) {

        DefaultMutableTreeNode domainNode = new DefaultMutableTreeNode(domain);
        int beanCount = m_beanModel.getDomainBeanCount(domain);

        List<PairValue<String, Integer>> forMapping = new ArrayList<PairValue<String, Integer>>();
        for (int beanIndex = 0; beanIndex < beanCount; ++beanIndex) {
            forMapping.add(PairValue.of(m_beanModel.getBeanName(domain, beanIndex).toString(), Integer.valueOf(beanIndex)));
        }
        m_domainBeanNameMapping.put(domain, X_createSortedMapping(forMapping));

        ((DefaultMutableTreeNode) getRoot()).add(domainNode);
    }
    
    /**
     * Sorts the pairs by name and returns the original (model) indexes in
     * sorted (view) order.
     */
    private int[] X_createSortedMapping(List<PairValue<String, Integer>> forMapping) {
        // Example: pairs ("b",0), ("a",1), ("c",2), ordered by their strings as a, b, c, yield [1,
        // 0, 2], so view row 0 shows model item 1.
        Collections.sort(forMapping, PairValue.<String, Integer>compareFirst());

        int[] indexes = new int[forMapping.size()];
        int index = 0;
        for (PairValue<String, Integer> pv : forMapping) {
            indexes[index++] = pv.getSecond().intValue();
        }
        return indexes;
    }

    private MBeanAttributeInfo[] X_getBeanAttributeInfo(ObjectName beanName) {
        try {
            return m_beanModel.getMBeanInfo(beanName).getAttributes();
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to get attribute Info for: " + beanName, ex);
            // The failure is logged but not cached, so the next call asks the server again; until
            // then the bean shows no attributes.
            return new MBeanAttributeInfo[0];
        }
    }
}
