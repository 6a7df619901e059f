/*
 * Chooses a querier for one MBean's attribute specs. Plain names go to a basic querier. If any
 * spec contains ':', the composite base names join that basic fetch and a field querier is layered
 * on top to extract the fields.
 */
package com.talnoro.ghviewer.plugins.jmx.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

public class MBeanQuerierFactory {
	
	public static MBeanQuerier create(ObjectName mbeanName, Collection<String> attributes) {
		
		List<String> simpleAttributes = new ArrayList<String>();
		List<String> attributesWithFields = new ArrayList<String>();
		
		for(String attr : attributes){
			if(attr.contains(":")){
				attributesWithFields.add(attr);
			} else {
				simpleAttributes.add(attr);
			}			
		}
		
		// With no field specs, one getAttributes call over the plain names is enough.
		if(attributesWithFields.size() == 0){
			return X_createBasicMBeanQuerier(mbeanName, simpleAttributes);
		}
		
		return X_createFieldMBeanQuerier(mbeanName, simpleAttributes, attributesWithFields);
	}

	private static MBeanQuerier X_createBasicMBeanQuerier(ObjectName mbeanName, List<String> attributes) {
		return new BasicMBeanQuerier(mbeanName, attributes);
	}

	private static MBeanQuerier X_createFieldMBeanQuerier(ObjectName mbeanName, List<String> simpleAttributes,
			List<String> attributesWithFields) {

		// splits "attribute:field[:field...]" at the first colon
		Pattern attributeFieldSplitter = Pattern.compile("(.*?):(.*)");
		// Groups field paths by base attribute, for example "Usage:used" and "Usage:max" become
		// {"Usage": ["used","max"]}.
		Map<String, List<String>> composites = new HashMap<String, List<String>>();
		
		for(String attrField : attributesWithFields){
			Matcher m = attributeFieldSplitter.matcher(attrField);
			// find always succeeds, because only specs containing ':' reach this loop.
			m.find();
			String attr = m.group(1);
			List<String> fields = composites.get(attr);
			if(fields == null){
				fields = new ArrayList<String>();
				composites.put(attr, fields);
			}
		
			fields.add(m.group(2));
		}
		
		// The base names of composite attributes are added to the fetch list so that the delegate
		// returns each whole CompositeData for expansion.
		simpleAttributes.addAll(composites.keySet());
		MBeanQuerier baseQuerier = new BasicMBeanQuerier(mbeanName, simpleAttributes);
		
		return new MBeanFieldQuerier(baseQuerier, composites);
	}
}
