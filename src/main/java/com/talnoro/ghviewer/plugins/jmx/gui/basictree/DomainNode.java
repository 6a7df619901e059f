/*
 * Wraps a JMX domain name as a value for the MBean tree. Creation is package-private, and toString
 * puts a localized label before the name for display.
 */
package com.talnoro.ghviewer.plugins.jmx.gui.basictree;

import com.talnoro.ghviewer.nls.GHMessages;

/**
 * Represents a JMX domain name in the hierarchical tree-like structure.
 */
public class DomainNode {
    private final String m_domainName;

    private DomainNode(String domainName) {
        m_domainName = domainName;
    }

    static DomainNode create(String domainName) {
        return new DomainNode(domainName);
    }

    public String getDomainName() {
        return m_domainName;
    }

    @Override
    public String toString() {
        return GHMessages.DomainNode_domain + m_domainName;
    }
}
