/*
 * Defines the contract for reading one MBean: performQuery fetches current attribute values over a
 * given connection, and getMBeanName identifies which MBean they belong to.
 */
package com.talnoro.ghviewer.plugins.jmx.model;

import java.io.IOException;

import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public interface MBeanQuerier {

	AttributeList performQuery(MBeanServerConnection connection) throws InstanceNotFoundException,
	ReflectionException, IOException;

	ObjectName getMBeanName();
}
