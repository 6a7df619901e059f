/*
 * Reads a fixed set of attributes from one MBean in a single getAttributes call. The attribute
 * names are turned into an array once, at construction, and that same array is reused on every
 * query.
 */
package com.talnoro.ghviewer.plugins.jmx.model;

import java.io.IOException;
import java.util.Collection;

import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

class BasicMBeanQuerier implements MBeanQuerier {

    private final ObjectName m_mBeanName;
    private final String[] m_attributes;

    public BasicMBeanQuerier(ObjectName beanName, Collection<String> attributes) {

        m_mBeanName = beanName;
        // toArray hands back an array that the collection keeps no reference to, so later changes
        // to the caller's collection don't alter what is queried. An empty collection gives an
        // empty name array.
        m_attributes = attributes.toArray(new String[attributes.size()]);
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.plugins.jmx.model.MBeanQuerier#performQuery(javax.management.MBeanServerConnection)
     */
    @Override
    public AttributeList performQuery(MBeanServerConnection connection)
            throws InstanceNotFoundException, ReflectionException, IOException {

        // getAttributes returns only the attributes it could read, so the list may be shorter than
        // m_attributes without any exception being thrown.
        AttributeList attributes = connection.getAttributes(m_mBeanName, m_attributes);
        return attributes;
    }

    /* (non-Javadoc)
     * @see com.talnoro.ghviewer.plugins.jmx.model.MBeanQuerier#getMBeanName()
     */
    @Override
    public ObjectName getMBeanName() {
        return m_mBeanName;
    }

}
