/*
 * Carries a map of integer keys to strings; the constructor stores the given map as is, replacing
 * the default empty one.
 */
package com.talnoro.ghviewer.dictionary.update;

import java.util.HashMap;
import java.util.Map;

public class LogMeasurementCounterEvent {
	
	private Map<Integer, String> m_counters = new HashMap<Integer, String>();

	public LogMeasurementCounterEvent( Map<Integer,String>  p_map ) {
		m_counters = p_map;
	}
	
	public Map<Integer, String> getCounters() {
		return m_counters;
	}
}
