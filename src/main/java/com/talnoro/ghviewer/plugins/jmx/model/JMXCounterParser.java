/*
 * Turns a line-based counter spec into queriers. A line not starting with "::" is an ObjectName
 * pattern, resolved against the connection into the current set of MBeans. Each following "::"
 * line adds an attribute name, a regex with "*", or an "attribute:field" path to every MBean in
 * that set. Once all lines are read, parse prunes names the MBean lacks or whose type is neither
 * numeric nor composite. getQueriers then builds one querier per MBean from the map, so it must
 * follow parse, which consumes and closes the reader.
 */
package com.talnoro.ghviewer.plugins.jmx.model;

import com.talnoro.reflection.ClassUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;

public class JMXCounterParser {

	private final BufferedReader m_reader;
	private final MBeanServerConnection m_connection;

	/**
	 * These are the MBeans matched by the latest name line. The field is null before any name line
	 * and after a name line that failed.
	 */
	private Set<ObjectName> m_currentMBeanNames;
	/**
	 * Keyed by concrete MBean, so overlapping patterns merge their attributes into one set. The
	 * HashSet drops duplicate specs.
	 */
	private final Map<ObjectName, Set<String>> m_mBeanNameToAttributes;

	public JMXCounterParser(String counterData, MBeanServerConnection connection) {

		m_reader = new BufferedReader(new StringReader(counterData));
		m_connection = connection;
		m_mBeanNameToAttributes = new HashMap<ObjectName, Set<String>>();
	}

	public void parse() {

		try{
			String line;
			while((line = m_reader.readLine()) != null) {
				// Lines are trimmed so that indented "::" lines still count as attributes. Blank
				// or whitespace-only lines are skipped.
				line = line.trim();
				if("".equals(line)){
					continue;
				}

				if(line.startsWith("::")) {
					// attribute
					X_handleAttribute(line);
				} else {
					// mbean name
					X_handleMBean(line);
				}
			}

			// Pruning runs only after every line is read, so names added by wildcard expansion are
			// checked too.
			X_removeInvalidAttributes();

		} catch (IOException ioe) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "IOException while parsing config String", ioe);
		} finally {
			try {
				m_reader.close();
			} catch (IOException ioe) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "IOException when closing counter stream", ioe);
			}
		}
	}

	public MBeanQuerier[] getQueriers() {

		List<MBeanQuerier> ret = new ArrayList<MBeanQuerier>();

		for(ObjectName on : m_mBeanNameToAttributes.keySet()) {
			// An MBean whose attributes were all pruned is skipped, so no querier is built with
			// nothing to fetch.
			Set<String> attribs = Collections.unmodifiableSet(m_mBeanNameToAttributes.get(on));
			if(attribs.size() == 0) {
				continue;
			}
			ret.add(MBeanQuerierFactory.create(on, attribs));
		}

		return ret.toArray(new MBeanQuerier[ret.size()]);
	}

	private void X_handleMBean(String line) {

		// The field is cleared first so that, if the name is malformed or the query fails, the
		// following attribute lines are rejected instead of attaching to the previous MBean set.
		m_currentMBeanNames = null;

		try {
			// With a null query, queryNames returns every registered name matching the pattern. A
			// pattern such as "domain:type=X,*" can therefore yield several MBeans.
			m_currentMBeanNames = m_connection.queryNames(new ObjectName(line), null);
			if (m_currentMBeanNames.size() == 0) {
				System.err.println("MBean not found: " + line);
			}

		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void X_handleAttribute(String line) {

		// Attribute lines that come before any name line, or after a name that matched nothing,
		// are reported and dropped.
		if(m_currentMBeanNames == null || m_currentMBeanNames.size() == 0) {
			System.err.println("No MBean associated with: " + line);
			return;
		}

		for(ObjectName name : m_currentMBeanNames) {
			Set<String> attribs = m_mBeanNameToAttributes.get(name);

			if(attribs == null){
				attribs = new HashSet<String>();
				m_mBeanNameToAttributes.put(name, attribs);
			}

			// Strips the "::" prefix, for example "::Usage:used" becomes "Usage:used".
			String attribName = line.substring(2);
			if(attribName.contains("*")){
				// Any "*" makes the whole remainder a Java regex that must match an entire
				// attribute name; for example ".*Count" selects every name ending in Count.
				X_addWildcardAttributes(attribs, name, attribName);
			} else {
				attribs.add(attribName);
			}
		}
	}

	private void X_addWildcardAttributes(Set<String> attribs, ObjectName name, String wildCard) {

		try {
			MBeanInfo beanInfo = m_connection.getMBeanInfo(name);
			// A lone "*" is not a valid regex, so it is mapped to ".*", which selects every
			// attribute.
			Pattern p = wildCard.equals("*") ? Pattern.compile(".*") : Pattern.compile(wildCard);
			for(MBeanAttributeInfo info : beanInfo.getAttributes()) {
				if(p.matcher(info.getName()).matches()){
					attribs.add(info.getName());
				}
			}
		} catch (Exception ex) {
			// Any failure, including an invalid regex, is logged and adds nothing for that MBean.
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					"Could not query attributes for: " + name, ex);
		}
	}

	private void X_removeInvalidAttributes() {
		for (ObjectName name : m_mBeanNameToAttributes.keySet()) {

			try {
				// If the MBeanInfo can't be fetched, the exception is printed and that MBean's set
				// is left unpruned.
				MBeanInfo info = m_connection.getMBeanInfo(name);
				Set<String> attribs = m_mBeanNameToAttributes.get(name);

				Iterator<String> it = attribs.iterator();
				while(it.hasNext()){
					String attrib = it.next();
					if(!X_isValidAttribute(info, attrib)){
						System.err.println("Removing: " + name + ": " + attrib + " as it's not valid");
						// Removing through the iterator avoids a ConcurrentModificationException
						// while walking the set.
						it.remove();
					}
				}

			} catch (InstanceNotFoundException e) {
				e.printStackTrace();
			} catch (IntrospectionException e) {
				e.printStackTrace();
			} catch (ReflectionException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean X_isValidAttribute(MBeanInfo info, String attrib)  {

		// Only the part before the first ':' is looked up, for example "Usage:used" checks
		// "Usage". A spec naming no existing attribute is invalid.
		String baseAttribute = attrib.split(":")[0];
		for(MBeanAttributeInfo attribInfo : info.getAttributes()) {
			if(attribInfo.getName().equals(baseAttribute)){
				return X_isValidType(attribInfo, attrib);
			}
		}
		return false;
	}

	private boolean X_isValidType(MBeanAttributeInfo attributeInfo, String fullAttribute) {

		try {
			Class<?> clazz = ClassUtils.forName(attributeInfo.getType());
			// A Number attribute is valid only without a field suffix. A CompositeData attribute
			// is accepted with or without fields, and its field paths are not checked here. Any
			// other type is rejected.
			if(Number.class.isAssignableFrom(clazz)){
				return attributeInfo.getName().equals(fullAttribute);
			} else if(CompositeData.class.isAssignableFrom(clazz)) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			// A type name that can't be resolved counts as invalid.
			System.err.println("Failed to find class for: " + attributeInfo.getType());
			return false;
		}
	}
}
