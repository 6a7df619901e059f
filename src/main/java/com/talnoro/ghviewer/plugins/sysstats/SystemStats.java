/*
 * Declares only native methods, so every call runs platform code bound through JNI, and the Java
 * class keeps no state of its own.
 */
package com.talnoro.ghviewer.plugins.sysstats;

public class SystemStats {

    public native String getVersion();
    
    public native int getInc();
    
    public native String[] getSupportedCounters();

    public native int openCounters(String[] p_stats, int p_count, String p_host);

    public native double[] getCounterValues();

    public native String[] getCurrentProcesses();

    public native int getNumberOfProcessors();

    public native void closeCounters();
}
