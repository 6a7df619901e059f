/*
 * Stores one JmxEvent in the flex tables: it records an event at the JmxEvent's timestamp, finds
 * the Method for the MBean under the JMX type, and writes every attribute as a value keyed by
 * column (attribute name) and row (source server URL). Composite values are flattened recursively
 * into one column per leaf.
 */
package com.talnoro.ghviewer.plugins.jmx;

import com.talnoro.ghviewer.api.IDatasourceRaw;
import com.talnoro.ghviewer.plugins.flex.dao.Column;
import com.talnoro.ghviewer.plugins.flex.dao.DataFactory;
import com.talnoro.ghviewer.plugins.flex.dao.Event;
import com.talnoro.ghviewer.plugins.flex.dao.Method;
import com.talnoro.ghviewer.plugins.flex.dao.Row;
import com.talnoro.ghviewer.plugins.flex.dao.Type;
import com.talnoro.ghviewer.plugins.flex.datasource.FlexOnDataWriter;

import java.sql.Connection;
import java.util.Set;

import javax.management.Attribute;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;

class JmxFlexOnDataWriter implements FlexOnDataWriter
{
	@Override
	public void write(IDatasourceRaw raw, Connection connection, Long ghviewerInstance) throws Exception
	{
		try
		{
			// The cast relies on JmxDataSource passing only JmxEvent to this writer.
			JmxEvent jmxEvent = (JmxEvent) raw;
			Event event = Event.flushEvent(connection, jmxEvent.getTimestamp(), ghviewerInstance);
			Type type = Type.fetchType(connection, JmxDataSource.FLEX_TYPE);
			Method method = type.fetchMethod(connection, jmxEvent.getMBeanName());
			
			for(Object attr : jmxEvent.getValues()) {
				Attribute attribute = (Attribute)attr;
				
				X_writeValue(connection, event, method, jmxEvent, attribute.getName(), attribute.getValue());
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	private void X_writeSimpleValue(Connection connection, Event event, Method method, JmxEvent jmxEvent, String name, Number value) throws Exception {
		
		Column column = method.fetchColumn(connection, name);
		Row row = column.fetchRow(connection, jmxEvent.getSourceServerURL());
		
		// Float and Double go to the double table; every other Number, such as Integer, Long or
		// BigDecimal, goes through longValue, so a BigDecimal 2.7 is stored as 2.
		if(value instanceof Float || value instanceof Double)
		{
			DataFactory.flushDouble(connection, row, event, value.doubleValue());
		}
		else
		{
			DataFactory.flushLong(connection, row, event, value.longValue());
		}
	} 

	private void X_writeValue(Connection connection, Event event, Method method, JmxEvent jmxEvent, String name, Object value) throws Exception {
		
		// Values that are neither Number nor CompositeData, such as String or Boolean, are skipped
		// without error.
		if (value instanceof Number) {
			X_writeSimpleValue(connection, event, method, jmxEvent, name, (Number)value);
		}
		else if (value instanceof CompositeData) {
			
			CompositeData compositeData = (CompositeData) value;
			CompositeType type = compositeData.getCompositeType();
			
			Set<String> attrNames = type.keySet();
			for (String attrName : attrNames) {

				// Nested keys join with a colon: composite HeapMemoryUsage with key used becomes
				// column HeapMemoryUsage:used, and deeper nesting appends further segments.
				final String expandedName = name + ":" + attrName;
				
				X_writeValue(connection, event, method, jmxEvent, expandedName, compositeData.get(attrName));
			}
			
		}
	}
}
