/*
 * Wraps another querier and replaces each composite attribute it returns with one attribute per
 * requested field path, named "attribute:field[:field...]". The delegate fetches the base
 * attributes. performQuery then walks each CompositeData value along the configured paths, and
 * attributes with no configured fields pass through unchanged.
 */
package com.talnoro.ghviewer.plugins.jmx.model;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;

class MBeanFieldQuerier implements MBeanQuerier {
	
	/**
	 * Holds one field path. For attribute "Usage" with fields "a:b", fieldParts is ["a","b"], the
	 * nested keys in order, and attributeName is "Usage:a:b", the name reported for the extracted
	 * value.
	 */
	private static class FieldInfo {
		public final String[] fieldParts;
		public final String attributeName;
		
		public FieldInfo(String attribute, String fields){
			
			fieldParts = fields.split(":");
			attributeName = attribute + ":" + fields;
		}
	}
	
	private final MBeanQuerier m_delegate;
	/**
	 * Keyed by base attribute name so it can match the names the delegate returns.
	 */
	private final Map<String, FieldInfo[]> m_attributesToFields;
	
	public MBeanFieldQuerier(MBeanQuerier delegate, Map<String, List<String>> fields){
		
		m_delegate = delegate;
		
		m_attributesToFields = new HashMap<String, FieldInfo[]>();
		
		for(String attrib : fields.keySet()){
			List<String> attribFields = fields.get(attrib);
			FieldInfo[] info = new FieldInfo[attribFields.size()];
			 for(int i = 0; i < attribFields.size(); i++) {
				 info[i] = new FieldInfo(attrib, attribFields.get(i));
			 }
			 
			 m_attributesToFields.put(attrib, info);
		}
	}

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.plugins.jmx.model.MBeanQuerier#performQuery(javax.management.MBeanServerConnection)
	 */
	@Override
	public AttributeList performQuery(MBeanServerConnection connection)
			throws InstanceNotFoundException, ReflectionException, IOException {
		
		AttributeList attributeValues = m_delegate.performQuery(connection);
		AttributeList ret = new AttributeList();
		
		for(Object attrib : attributeValues){
			Attribute attribute = (Attribute)attrib;
			FieldInfo[] info = m_attributesToFields.get(attribute.getName());
			if(info != null){
				// The composite attribute itself is not added to ret; only its extracted fields
				// are.
				X_expandAttribute(ret, attribute.getValue(), info);
			} else {
				ret.add(attribute);
			}
		}
		
		return ret;
	}

	private void X_expandAttribute(AttributeList ret, Object value, FieldInfo[] info) {
		
		// A value that is not CompositeData, including null, produces nothing for any of its
		// fields.
		if(value instanceof CompositeData) {
			for(FieldInfo field : info) {
				try {
					CompositeData data = (CompositeData)value;
					int finalFieldIndex = field.fieldParts.length - 1;
					// walk down nested composite data to the last field part
					for(int j = 0; j < finalFieldIndex; j++) {
						Object f = data.get(field.fieldParts[j]);			
						data = (CompositeData)f;
					}
					
					ret.add(new Attribute(field.attributeName, data.get(field.fieldParts[finalFieldIndex])));

				} catch (Exception ex) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING,
							"Failed to record: " + field.attributeName, ex);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.talnoro.ghviewer.plugins.jmx.model.MBeanQuerier#getMBeanName()
	 */
	@Override
	public ObjectName getMBeanName() {
		
		return m_delegate.getMBeanName();
	}
}
