/*
 * Polls system statistics through a native library on a timer and emits them as rows of two
 * subsources: one system row per emission and one row per process. prepareDatasource must run
 * first to read the intervals and the process mode. startupDatasource then loads the library,
 * registers the counters built by X_getCounters, primes them and schedules a SysStatSource task,
 * and shutdownDatasource cancels the timer and closes the counters under the task's lock. The task
 * shares m_nativeStats, m_processes and m_last with the outer class and reads the native result
 * array by position, so its indexes depend on the order in which X_getCounters lists the counters.
 */
package com.talnoro.ghviewer.plugins.sysstats;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.AbstractDatasource;
import com.talnoro.ghviewer.api.DatasourceException;
import com.talnoro.ghviewer.api.DatasourceSchemaException;
import com.talnoro.ghviewer.api.IDatasourceData;
import com.talnoro.ghviewer.api.IDatasourceSchema;
import com.talnoro.ghviewer.api.IDatasourceSchemaFactory;
import com.talnoro.ghviewer.api.ISubsourceRow;
import com.talnoro.ghviewer.api.unit.UnitConstants;
import com.talnoro.ghviewer.nls.GHMessages;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * @description A Datasource for polling system-level stats such as
 *              cpu, memory, disk i/o usage.
 *
 * 
 */
public class SysStatDatasource extends AbstractDatasource  {

	// The name of the host being monitored
	private String m_host;
	
	// Timer to control sources polling intervals
	private Timer m_timer;
	
	// Calls down to the JNI which queries native C library
	private SystemStats m_nativeStats;
	
	// The scheduled polling task, also used as the lock guarding native counter access
	private SysStatSource m_task;

    /**
     * Milliseconds that must pass after the last emitted row before the task emits another; native
     * sampling still happens on every timer tick in between.
     */
    private long m_collectInterval;
    
    /**
     * Milliseconds between native samples, before the priming average in m_waitModifier is
     * subtracted to form the timer period.
     */
    private long m_sampleInterval;
    
    // Holds the last data collection time
    private long m_last;
    
    /**
     * Starts as the number of configured process names, and X_getCounters reads it that way; each
     * poll then overwrites it with the number of process strings the native library returned.
     */
    private int m_processes = 0;
    
    /**
     * Together with the fixed limit of eight, caps how many per-CPU values run copies; it is set
     * from the native processor count at startup.
     */
    private int m_processors = 1;
    
    /**
     * Only created when allProcesses is false; X_getCounters reads its first m_processes entries.
     */
    private List<String> m_processNames;
    
    private int m_processMode = SysStatConstants.PROCESS_DEFAULT;
    
    /**
     * First holds the openCounters result, where -1 means registration failed, and then the
     * average priming time in milliseconds that shortens the timer period.
     */
    private long m_waitModifier = 0;
    
	public SysStatDatasource() {  }

	@Override
    public void prepareDatasource(Config p_datasourceConfig) throws ConfigException {
    	
    	// The value is read as whole seconds and stored as milliseconds, so "5" gives 5000; a null
    	// or empty value gives 1000, and a non-numeric value makes Long.parseLong throw
    	// NumberFormatException rather than ConfigException.
    	if (p_datasourceConfig.getString("interval", "1") != null && 
    			!p_datasourceConfig.getString("interval", "1").isEmpty()) {
    		m_collectInterval = Long.parseLong(p_datasourceConfig.getString("interval", "1")) * 1000;
    	} else {
    		m_collectInterval = 1000;
    	}
    	
    	// Same seconds-to-milliseconds rule as the collect interval, with the same 1000 ms
    	// fallback.
    	if (p_datasourceConfig.getString("sampleInterval", "1") != null && 
    			!p_datasourceConfig.getString("sampleInterval", "1").isEmpty()) {
    		m_sampleInterval = Long.parseLong(p_datasourceConfig.getString("sampleInterval", "1")) * 1000;
    	} else {
    		m_sampleInterval = 1000;
    	}
    		
    	if (p_datasourceConfig.getBoolean("allProcesses", true)) {
    		m_processMode = SysStatConstants.PROCESS_ALL;
    	} 
    	else {
    		m_processMode = SysStatConstants.PROCESS_DEFAULT;
    		
    		// Get the list of process names to collect
        	// for.
        	Iterator<?> i = p_datasourceConfig.getChildren().iterator();
        	
        	m_processNames = new ArrayList<String>();
        	String procName = null;
        	while (i.hasNext()) {
        		// Each child config supplies one process name through its "name" key; duplicates
        		// are kept, and each one adds its own counter request.
        		procName =  ((Config)(i.next())).getString("name");
        		m_processNames.add(procName);
        	}
        	
        	m_processes = m_processNames.size();
    	}
    }

    /**
     * Must follow prepareDatasource because X_getCounters reads the process mode and names that it
     * set.
     */
    public void startupDatasource() throws DatasourceException {

    	// Load the SystemStats library
    	String tempHost = "";
        try {
    		System.loadLibrary("ghsystemstats");
    	} catch (UnsatisfiedLinkError ule) {
    		// The link failure is logged and wrapped in a DatasourceException only when os.name
    		// equals "linux" ignoring case; on any other system the UnsatisfiedLinkError is
    		// rethrown unchanged.
    		if ("linux".equalsIgnoreCase(System.getProperty("os.name"))) {
    			this.getLOG().log(Level.SEVERE, "Failed to load ghsystemstats", ule);
    			throw new DatasourceException("The ghsystemstats library could not be loaded, please ensure that libstatgrab has been installed.");
    		} else {
    			throw ule;
    		}
    	}
    		
    	// Initialise the JavaBridge
    	m_nativeStats = new SystemStats();
    	
    	// Register stats to collect
    	String[] counters = X_getCounters();
    	
    	this.getLOG().log(Level.FINEST, "Requested " + counters.length + " counters");
    	
    	// Register counters to collet
    	try
    	{
    		this.m_host = java.net.InetAddress.getLocalHost().getHostName();
    		// tempHost keeps its initial value if the lookup fails while m_host becomes "Unknown";
    		// openCounters receives tempHost.
    		tempHost = this.m_host;
    	} catch (UnknownHostException uhe) {
    		this.m_host = "Unknown";
    	}
    	
    	m_waitModifier = m_nativeStats.openCounters(counters, counters.length, tempHost);
    	
    	// A -1 from openCounters aborts startup before any timer exists. Any other return value is
    	// overwritten below by the priming average.
    	if (m_waitModifier == -1) {
    		this.getLOG().log(Level.FINEST, "Failed to register counters");
    		throw new DatasourceException("Failed to register counters");
    	}
    	
    	try {
    		// The host is looked up a second time after registration, with the same "Unknown"
    		// fallback.
    		this.m_host = java.net.InetAddress.getLocalHost().getHostName();
    	} catch (UnknownHostException uhe) {
    		this.m_host = "Unknown";
    	}
    	
    	// Prime the native counters
    	long start = 0, end = 0, total = 0;
    	// Three rounds of sampling warm the native counters and time them; rounds of 40, 50 and 60
    	// ms give a total of 150.
    	for (int c = 0; c < 3; c ++) {
    		start = System.currentTimeMillis();
    		m_nativeStats.getCounterValues();
    		m_nativeStats.getCurrentProcesses();
    		end = System.currentTimeMillis();
    		total += (end - start);
    	}
    	
    	// Float division and then truncation give the average, so 150 becomes 50.
    	m_waitModifier = (long)(total / 3f); 
    	
    	// An average of a second or more is replaced by 100 ms, so 1200 becomes 100.
    	if (m_waitModifier >= 1000) {
    		m_waitModifier = 100;
    	}
    	
    	this.m_processors = m_nativeStats.getNumberOfProcessors();
    	
    	m_timer = new Timer();
    	// The task is stored before scheduling so that shutdownDatasource can lock on it.
    	m_task = new SysStatSource();
    	// Delay and period are both sampleInterval minus the modifier, so 1000 - 50 gives 950 ms.
    	// Timer.schedule throws IllegalArgumentException for a non-positive period, so
    	// sampleInterval must exceed the modifier.
    	m_timer.schedule(m_task, 
   				m_sampleInterval - m_waitModifier, 
   				m_sampleInterval - m_waitModifier);
    	
    }

    public void shutdownDatasource() throws DatasourceException {

    	// Cancelling stops future runs but does not interrupt one already running, which is why
    	// the close below takes a lock.
    	if ( m_timer != null )
        {
            m_timer.cancel();
        }
    	
    	if (m_nativeStats != null) {
    		// run is a synchronized method of the task, so locking the task waits for an in-flight
    		// poll. After m_nativeStats is nulled, any run that gets the lock later returns at its
    		// null check. The datasource itself is locked when startup never created a task.
    		Object lock = (m_task != null) ? m_task : this;
    		synchronized (lock) {
    			m_nativeStats.closeCounters();
    			m_nativeStats = null;
    		}
    	}
    }
    
    /**
     * Declares SS_SYSSTAT as the main subsource and SS_PROCESSES as a second one, then the
     * counters of each. A DatasourceSchemaException is logged and rethrown as a ConfigException
     * with that exception as its cause.
     */
    public IDatasourceSchema createSchema() throws ConfigException {
    	try
    	{
    		IDatasourceSchemaFactory factory = this.getDatasourceSchemaFactory();
            IDatasourceSchema schema = factory.createDatasourceSchema(SysStatConstants.SS_SYSSTAT, 
            		GHMessages.SysStatDatasource_systemStatistics, GHMessages.SysStatDatasource_representPerfStatistics);
            		  
          // Add counters to subsource
            schema.addSubSource(SysStatConstants.SS_PROCESSES, 
            		GHMessages.SysStatDatasource_31, 
            		GHMessages.SysStatDatasource_theCPU);

            X_addStatsCounters(schema);
            X_addProcessStatCounters(schema);
            
    		return schema;
    	} catch (DatasourceSchemaException dse) {
    		String msg = "Failed to create SysStatDatasource schema";
    		this.getLOG().log(Level.SEVERE, msg, dse);
    		throw new ConfigException(msg, dse);
    	}
    }
    
    /**
     * The order here fixes the positions run reads: 0 to 8 for the nine general counters in this
     * order, 9 to 16 for the CPUs, and from 17 on two values per process.
     */
    private String[] X_getCounters() {
    	List<String> count = new ArrayList<String>();
    	
    	// Add counters normal counters
    	count.add("PERCENT_CPU_USED");
    	count.add("PERCENT_MEM_USED");
    	count.add("PERCENT_DISK_USED");
    	count.add("PERCENT_NET_USED");
    	count.add("THREADS_RUNNING");
    	count.add("MEMORY_SAT");
    	count.add("DISK_OPS_WAIT");
    	count.add("NETWORK_SAT");
    	count.add("PERCENT_SWAP_USED");
    	
    	// Add the per CPU load
    	count.add("USED_CPU_1");
    	count.add("USED_CPU_2");
    	count.add("USED_CPU_3");
    	count.add("USED_CPU_4");
    	count.add("USED_CPU_5");
    	count.add("USED_CPU_6");
    	count.add("USED_CPU_7");
    	count.add("USED_CPU_8");
    	
    	// Add the process stat counters
    	switch (m_processMode) {
	    	case SysStatConstants.PROCESS_DEFAULT:
	    		for (int i = 0; i < m_processes; i ++) {
	    			// Each name follows the "GH_PROCESS***" marker, so the name "java" gives
	    			// "GH_PROCESS***java".
	    			count.add("GH_PROCESS***" + m_processNames.get(i));
	    		}
	    		break;
	    	case SysStatConstants.PROCESS_ALL:
	    		count.add("GH_ALL_PROCESSES");
	    		break;
	    	case SysStatConstants.PROCESS_TOPTEN:
	    		count.add("GH_TOPTEN");
	    		break;
    	}
    	
    	return count.toArray(new String[count.size()]);
    }
    
    /**
     * Declares eighteen counters on SS_SYSSTAT: the host, the averaged CPU load, eight per-CPU
     * loads and eight further system counters. The per-CPU counters are all declared even on
     * machines with fewer CPUs, and run leaves the extra ones unset.
     */
    private void X_addStatsCounters(IDatasourceSchema p_schema) throws DatasourceSchemaException {
    	// Add the counters
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_HOST, 
        		SysStatConstants.FRIENDLY_HOST, 
        		SysStatConstants.DESC_HOST, 
        		4, 
        		256, 
        		1669);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_CPU_LOAD, 
        		SysStatConstants.FRIENDLY_CPU_LOAD, 
        		SysStatConstants.DESC_CPU_LOAD, 
        		1, 
        		-1, 
        		294,
        		UnitConstants.UNIT_PERCENTAGE);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_CPU_LOAD_1, 
        		SysStatConstants.FRIENDLY_PER_CPU_1, 
        		SysStatConstants.DESC_PER_CPU, 
        		1, 
        		-1, 
        		302,
        		UnitConstants.UNIT_PERCENTAGE);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_CPU_LOAD_2, 
        		SysStatConstants.FRIENDLY_PER_CPU_2, 
        		SysStatConstants.DESC_PER_CPU, 
        		1, 
        		-1, 
        		302,
        		UnitConstants.UNIT_PERCENTAGE);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_CPU_LOAD_3, 
        		SysStatConstants.FRIENDLY_PER_CPU_3, 
        		SysStatConstants.DESC_PER_CPU, 
        		1, 
        		-1, 
        		302,
        		UnitConstants.UNIT_PERCENTAGE);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_CPU_LOAD_4, 
        		SysStatConstants.FRIENDLY_PER_CPU_4, 
        		SysStatConstants.DESC_PER_CPU, 
        		1, 
        		-1, 
        		302,
        		UnitConstants.UNIT_PERCENTAGE);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_CPU_LOAD_5, 
        		SysStatConstants.FRIENDLY_PER_CPU_5, 
        		SysStatConstants.DESC_PER_CPU, 
        		1, 
        		-1, 
        		302,
        		UnitConstants.UNIT_PERCENTAGE);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_CPU_LOAD_6, 
        		SysStatConstants.FRIENDLY_PER_CPU_6, 
        		SysStatConstants.DESC_PER_CPU, 
        		1, 
        		-1, 
        		302,
        		UnitConstants.UNIT_PERCENTAGE);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_CPU_LOAD_7, 
        		SysStatConstants.FRIENDLY_PER_CPU_7, 
        		SysStatConstants.DESC_PER_CPU, 
        		1, 
        		-1, 
        		302,
        		UnitConstants.UNIT_PERCENTAGE);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_CPU_LOAD_8, 
        		SysStatConstants.FRIENDLY_PER_CPU_8, 
        		SysStatConstants.DESC_PER_CPU, 
        		1, 
        		-1, 
        		302,
        		UnitConstants.UNIT_PERCENTAGE);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_USED_RAM, 
        		SysStatConstants.FRIENDLY_USED_RAM, 
        		SysStatConstants.DESC_USED_RAM, 
        		1, 
        		-1, 
        		294,
        		UnitConstants.UNIT_PERCENTAGE);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_DISK_BUSY, 
        		SysStatConstants.FRIENDLY_DISK_BUSY, 
        		SysStatConstants.DESC_DISK_BUSY, 
        		1, 
        		-1, 
        		294,
        		UnitConstants.UNIT_PERCENTAGE);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_NET_USAGE, 
        		SysStatConstants.FRIENDLY_NET_USAGE, 
        		SysStatConstants.DESC_NET_USAGE, 
        		1, 
        		-1, 
        		294,
        		UnitConstants.UNIT_PERCENTAGE);
        // This counter and the three after it are declared without the percentage unit that the
        // other numeric counters carry.
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_NET_ERR, 
        		SysStatConstants.FRIENDLY_NET_ERR, 
        		SysStatConstants.DESC_NET_ERR, 
        		1, 
        		-1, 
        		294);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_THREADS, 
        		SysStatConstants.FRIENDLY_THREADS, 
        		SysStatConstants.DESC_THREADS, 
        		1, 
        		-1, 
        		294);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_MEM_SAT, 
        		SysStatConstants.FRIENDLY_MEM_SAT, 
        		SysStatConstants.DESC_MEM_SAT, 
        		1, 
        		-1, 
        		294);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_DISK_WAIT, 
        		SysStatConstants.FRIENDLY_DISK_WAIT, 
        		SysStatConstants.DESC_DISK_WAIT, 
        		1, 
        		-1, 
        		294);
        p_schema.addCounter(SysStatConstants.SS_SYSSTAT, 
        		SysStatConstants.COUNTER_USED_SWAP, 
        		SysStatConstants.FRIENDLY_USED_SWAP, 
        		SysStatConstants.DESC_USED_SWAP, 
        		1, 
        		-1, 
        		294,
        		UnitConstants.UNIT_PERCENTAGE);
    }
    
    /**
     * Name and id use the same three numeric arguments as the host counter, and the id is stored
     * as the string cut from the process entry. CPU is declared as a percentage and memory in
     * bytes.
     */
    private void X_addProcessStatCounters(IDatasourceSchema p_schema) throws DatasourceSchemaException {
    	// Add the counters
        p_schema.addCounter(SysStatConstants.SS_PROCESSES, 
        		SysStatConstants.COUNTER_PROCESS_NAME, 
        		SysStatConstants.FRIENDLY_PROCESS_NAME, 
        		SysStatConstants.DESC_PROCESS_NAME, 
        		4, 
        		256, 
        		1669);
        p_schema.addCounter(SysStatConstants.SS_PROCESSES, 
        		SysStatConstants.COUNTER_PROCESS_ID, 
        		SysStatConstants.FRIENDLY_PROCESS_ID, 
        		SysStatConstants.DESC_PROCESS_ID, 
        		4, 
        		256, 
        		1669);
        p_schema.addCounter(SysStatConstants.SS_PROCESSES, 
        		SysStatConstants.COUNTER_PROCESS_CPU, 
        		SysStatConstants.FRIENDLY_PROCESS_CPU, 
        		SysStatConstants.DESC_PROCESS_CPU, 
        		1, 
        		-1, 
        		302,
        		UnitConstants.UNIT_PERCENTAGE);
        p_schema.addCounter(SysStatConstants.SS_PROCESSES, 
        		SysStatConstants.COUNTER_PROCESS_MEM, 
        		SysStatConstants.FRIENDLY_PROCESS_MEM, 
        		SysStatConstants.DESC_PROCESS_MEM, 
        		1, 
        		-1, 
        		302,
        		UnitConstants.UNIT_BYTES);
    }
	
	/**
     * @description A polling thread. Pulls the metrics for this datasource 
     *              at an interval and retrieves time ranged data.
     *
     */
    private class SysStatSource extends TimerTask 
    {	
        /**
         * Runs on the Timer's thread and is synchronized on the task, so it never overlaps the
         * counter close in shutdownDatasource.
         */
        public synchronized void run() 
        {
        	try
        	{
	            // Returns quietly once shutdown has nulled the native bridge.
	            if (m_nativeStats == null) {
	            	return;
	            }
	            long now = 0;
	            int pidSeperator = 0;

	            double[] results = null;
	            String[] procNames = null;

	            now = System.currentTimeMillis();	            	
	            // Both native calls happen on every tick, even when no row is emitted, so sampling
	            // continues between emissions.
	            procNames = m_nativeStats.getCurrentProcesses();
	            results = m_nativeStats.getCounterValues();
	            // The process loop below is bounded by the strings just returned, so the result
	            // array must hold two values per returned string.
	            m_processes = procNames.length;

	            // m_last starts at 0, so the first run always emits. With a 950 ms period and a
	            // 5000 ms collect interval, a row goes out about every sixth poll, since 5 × 950 =
	            // 4750 is not past the limit and 6 × 950 = 5700 is.
	            if (now > (m_last + m_collectInterval))
	            {
	            	IDatasourceData data = getDatasourceDataFactory().createDatasourceData( new Date() );
	            	ISubsourceRow row = data.createSubsourceRow( SysStatConstants.SS_SYSSTAT );
	            	
	            	row.addValue(SysStatConstants.COUNTER_HOST, m_host);
	            	row.addValue(SysStatConstants.COUNTER_CPU_LOAD, results[0]);
	            	row.addValue(SysStatConstants.COUNTER_USED_RAM, results[1]);
	            	row.addValue(SysStatConstants.COUNTER_DISK_BUSY, results[2]);
	            	row.addValue(SysStatConstants.COUNTER_NET_USAGE, results[3]);
	            	row.addValue(SysStatConstants.COUNTER_THREADS, results[4]);
	            	row.addValue(SysStatConstants.COUNTER_MEM_SAT, results[5]);
	            	row.addValue(SysStatConstants.COUNTER_DISK_WAIT, results[6]);
	            	row.addValue(SysStatConstants.COUNTER_NET_ERR, results[7]);
	            	row.addValue(SysStatConstants.COUNTER_USED_SWAP, results[8]);
	            	
	            	// Reads positions 9 to 16. With 4 processors only cpu_load_1 to cpu_load_4 are
	            	// written, and a negative value leaves that counter out of the row.
	            	for (int i = 0; i < m_processors && i < 8; i ++) {
	            		if (results[i + 9] < 0) {
	            		} else {
	            			row.addValue("cpu_load_" + (i + 1), results[i + 9]);
	            		}
	            	}
	            	
	            	ISubsourceRow process = null;
	            	for (int i = 0; i < m_processes; i ++) {
	            		// Process i's CPU and memory sit at 17 + 2i and 18 + 2i, so i = 2 reads
	            		// positions 21 and 22; no row is created when either value is negative.
	            		if (results[(i * 2) + 17] < 0 || results[(i * 2) + 18] < 0) { // Do not write any results for this process if the results were negative
	            		} else { 
	            			process = data.createSubsourceRow( SysStatConstants.SS_PROCESSES );
	            			process.addValue(SysStatConstants.COUNTER_HOST, m_host);
			            	// "java 1234" has its last space at 4, giving id "1234" and name
			            	// "java". A string with no space gives -1, so substring(0, -1) throws,
			            	// and the RuntimeException handler logs it and drops the whole cycle.
			            	pidSeperator = procNames[i].lastIndexOf(' ');
			            	process.addValue(SysStatConstants.COUNTER_PROCESS_ID, procNames[i].substring(pidSeperator + 1, procNames[i].length()));
			            	process.addValue(SysStatConstants.COUNTER_PROCESS_NAME, procNames[i].substring(0, pidSeperator));
			            	process.addValue(SysStatConstants.COUNTER_PROCESS_CPU, results[(i * 2) + 17]);
			            	process.addValue(SysStatConstants.COUNTER_PROCESS_MEM, results[(i * 2) + 18]);
	            		}
	            	}
	            	
	            	onData( data );
	            	// m_last is set only after onData returns, so if onData throws a
	            	// RuntimeException the next poll tries to emit again.
	            	m_last = now;
	            }
        	} catch (DatasourceSchemaException dse) {
        		getLOG().log(Level.SEVERE,  "Failed to create IDatasourceData for SysStatDatasource", dse);
        	} catch (RuntimeException re) {
        		getLOG().log(Level.SEVERE,  "Failed to poll SysStatDatasource", re);
        	}
        }
    }
}
