/*
 * Holds one poll result for a single MBean: the user-entered server URL, the MBean name as text
 * and its attribute list, stamped with wall-clock milliseconds when built.
 */
package com.talnoro.ghviewer.plugins.jmx;

import com.talnoro.ghviewer.api.IDatasourceRaw;

import javax.management.AttributeList;
import javax.management.ObjectName;

public class JmxEvent implements IDatasourceRaw
{
	private final String m_url;
	private final String m_beanName;
	private final AttributeList m_values;
	private final long m_timestamp;

	public JmxEvent(String userSpecifiedURL, ObjectName mBeanName, AttributeList values)
	{
		// Taken at construction; the writer stores the values under a flex event at this time.
		m_timestamp = System.currentTimeMillis();
		m_url = userSpecifiedURL;
		m_beanName = mBeanName.toString();
		m_values = values;
	}

	public String getSourceServerURL()
	{
		return m_url;
	}

	public String getMBeanName()
	{
		return m_beanName;
	}

	public AttributeList getValues()
	{
		return m_values;
	}

	public final long getTimestamp()
	{
		return m_timestamp;
	}
}
