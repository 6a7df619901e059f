/*
 * Holds the three column counts found by LogMeasurementDbUtils and read by LogValueDatasource when
 * it sizes its queries. Every accessor is synchronized on the instance, so a value set on one
 * thread is seen by a later getter on another.
 */
package com.talnoro.ghviewer.plugins.logvalue;

/**
 * Container to hold the details found from inspecting the LogValue Measurement database.
 */
public class LogMeasurementMetaData
{
	private int m_dbSupportedCounters;
	/**
	 * Stays zero unless set, as on LogValueDatasource's fallback path.
	 */
	private int m_dbSupportedStringCounters;
	private int m_dbSupportedAttributes;
	
	
	public synchronized int getDbSupportedCounters() {
		return m_dbSupportedCounters;
	}
	public synchronized void setDbSupportedCounters(int supportedCounters) {
		m_dbSupportedCounters = supportedCounters;
	}
	
	public synchronized int getDbSupportedAttributes() {
		return m_dbSupportedAttributes;
	}
	public synchronized void setDbSupportedAttributes(int supportedAttributes) {
		m_dbSupportedAttributes = supportedAttributes;
	}
	
	public synchronized int getDbSupportedStringCounters() {
		return m_dbSupportedStringCounters;
	}
	public synchronized void setDbSupportedStringCounters(int supportedStringCounters) {
		m_dbSupportedStringCounters = supportedStringCounters;
	}
}
