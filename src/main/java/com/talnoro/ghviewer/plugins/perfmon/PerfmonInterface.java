/*
 * Java side of the native PerfmonInterface library, which PerfMonTimer loads before use. The
 * populate methods fill the caller's lists with object names, or with the instances and counters
 * of one object.
 */
package com.talnoro.ghviewer.plugins.perfmon;

import java.util.List;

public class PerfmonInterface {
	
	public native boolean openCounter(String counterPath);
	
	public native double getDoubleCounterValue(String counterPath) throws PerfmonException;
	
	public native void closeCounter(String counterPath);
	
	public native void populateObjectNameList(final String machineName, final List<String> objectNames) throws PerfmonException;
	
	public native void populateObjectLists(String machineName, String objectName, List<String> instancesList, List<String> countersList) throws PerfmonException;
	
}
