/*
 * Turns a JTree's selected MBean and attribute nodes into text. Each selected bean's ObjectName
 * goes on its own line, followed by one "::" line per chosen attribute, or by "::*" when the bean
 * node itself is selected. Paths ending at the root or at a domain add nothing.
 */
package com.talnoro.ghviewer.plugins.jmx.gui.basictree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class SelectionToText {
	public static String getSelection(JTree tree) {
		TreePath[] selection = tree.getSelectionPaths();
		
		if( selection == null) {
			// getSelectionPaths gives null when nothing is selected, so an empty selection yields
			// empty text.
			return "";
		}
		
		// need an ordered map as we want the attributes to appear grouped
		// by mbean name
		Map<ObjectName, List<String>> selectionMap = new LinkedHashMap<ObjectName, List<String>>();
		
		X_populateSelectionMap(selectionMap,selection);
		
		return X_selectionMapToString(selectionMap);
	}

	private static String X_selectionMapToString(Map<ObjectName, List<String>> selectionMap) {
		// text format is <object name on first line>
		// ::<attribute1> ['*' for all attributes]
		// (repeat for each attribute you want to see)
		// e.g.
		//
		//domain:key1=object1,key3=value3,key2=value2
		//::*
		//domain:key2=object2,key3=value3
		//::*
		//domain:key1=object1,key2=value2
		//::exceptionStatus
		
		StringBuilder sb = new StringBuilder(); 

		for(ObjectName on : selectionMap.keySet()) {
			sb.append(on.toString());
			sb.append('\n');
			
			for(String attribute : selectionMap.get(on)) {
				sb.append("::");
				sb.append(attribute);
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	private static void X_populateSelectionMap(
			Map<ObjectName, List<String>> selectionMap, TreePath[] selection) {
		for (TreePath path : selection) {
			Object lastPathComponent = path.getLastPathComponent();
			
			if( lastPathComponent instanceof MBeanAttributeInfo) {
				// In this tree an attribute's parent, the second-to-last path component, is its
				// bean's ObjectName.
				List<String> attrList = X_getAttributeList(selectionMap , (ObjectName) path.getPathComponent(path.getPathCount() - 2));

				// A bean already marked "*" keeps only that wildcard, in whatever order the paths
				// arrive.
				if( ! (attrList.size() == 1 && attrList.get(0).equals("*"))) {
					attrList.add(((MBeanAttributeInfo) lastPathComponent).getName());
				}
			} 
			else if( lastPathComponent instanceof ObjectName) {
				List<String> attrList = X_getAttributeList(selectionMap , (ObjectName) lastPathComponent);
				
				// Selecting the bean overrides any attributes collected for it earlier.
				attrList.clear();
				attrList.add("*");
			}
		}
	}

	private static List<String> X_getAttributeList(
			Map<ObjectName, List<String>> selectionMap, ObjectName on) {
		List<String> ret = selectionMap.get(on);
		
		if( ret == null) {
			ret = new ArrayList<String>();
			
			// Registering here fixes the bean's place in the LinkedHashMap at its first
			// appearance.
			selectionMap.put(on, ret);
		}
		
		return ret;
	}
}
