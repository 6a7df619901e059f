/*
 * Holds the string keys, localized labels and descriptions, and mode codes shared by the
 * system-stats datasource and its browser branch. The SS_ values name the two subsources, and with
 * a table prefix and an "_mrv" suffix they also name the tables the browser queries. The COUNTER_
 * values are the counter ids that the datasource declares in its schema and fills on each emitted
 * row. The FRIENDLY_ and DESC_ values become each counter's display name and description. The
 * three int codes choose which process entries the datasource requests from the native library.
 */
package com.talnoro.ghviewer.plugins.sysstats;

import com.talnoro.ghviewer.nls.GHMessages;

final class SysStatConstants {
	
	/**
	 * The private constructor keeps this holder from being instantiated, so every member is
	 * reached statically.
	 */
	private SysStatConstants() {}
	
	/*
	 * Constants for Datasource Schema Descriptors
	 */
	// Subsource Constants
    public static String SS_SYSSTAT = "sys_stats";
    /**
     * The browser branch recognises the process subsource by the datasource class name followed by
     * "." and this value, so both places must stay in step.
     */
    public static String SS_PROCESSES = "proc_stats";
    
    // Counter Constants - for tables
    public static String COUNTER_HOST = "hostname";
    public static String COUNTER_CPU_LOAD = "avg_cpu_load";
    /**
     * The polling task builds per-CPU keys as "cpu_load_" plus a 1-based index, so these eight
     * values must keep that exact pattern; index 0 becomes "cpu_load_1".
     */
    public static String COUNTER_CPU_LOAD_1 = "cpu_load_1";
    public static String COUNTER_CPU_LOAD_2 = "cpu_load_2";
    public static String COUNTER_CPU_LOAD_3 = "cpu_load_3";
    public static String COUNTER_CPU_LOAD_4 = "cpu_load_4";
    public static String COUNTER_CPU_LOAD_5 = "cpu_load_5";
    public static String COUNTER_CPU_LOAD_6 = "cpu_load_6";
    public static String COUNTER_CPU_LOAD_7 = "cpu_load_7";
    public static String COUNTER_CPU_LOAD_8 = "cpu_load_8";
    public static String COUNTER_USED_RAM = "used_ram";
    public static String COUNTER_DISK_BUSY = "disk_busy";
    public static String COUNTER_NET_USAGE = "network_usage";
    public static String COUNTER_THREADS = "waiting_threads";
    public static String COUNTER_MEM_SAT = "memory_saturation";
    public static String COUNTER_DISK_WAIT = "waiting_disk_ops";
    public static String COUNTER_NET_ERR = "network_errors";
    public static String COUNTER_USED_SWAP = "used_swap";
    /**
     * The process name and id columns are filled by splitting each native process string at its
     * last space: the part before the space is the name and the part after it is the id.
     */
    public static String COUNTER_PROCESS_NAME = "process_name";
    public static String COUNTER_PROCESS_CPU = "process_cpu";
    public static String COUNTER_PROCESS_MEM = "process_mem";
    public static String COUNTER_PROCESS_ID = "process_id";
    
    // User Friendly Text
    public static String FRIENDLY_HOST = GHMessages.SysStatConstants_hostName;
    /**
     * These fields take the GHMessages values present when this class is initialized, so a later
     * reassignment of a GHMessages field is not seen here.
     */
    public static String FRIENDLY_CPU_LOAD = GHMessages.SysStatConstants_yoyalCPULoad;
    public static String FRIENDLY_PER_CPU_1 = GHMessages.SysStatConstants_cpu1Load;
    public static String FRIENDLY_PER_CPU_2 = GHMessages.SysStatConstants_cpu2Load;
    public static String FRIENDLY_PER_CPU_3 = GHMessages.SysStatConstants_cpu3Load;
    public static String FRIENDLY_PER_CPU_4 = GHMessages.SysStatConstants_cpu4Load;
    public static String FRIENDLY_PER_CPU_5 = GHMessages.SysStatConstants_cpu5Load;
    public static String FRIENDLY_PER_CPU_6 = GHMessages.SysStatConstants_cpu6Load;
    public static String FRIENDLY_PER_CPU_7 = GHMessages.SysStatConstants_cpu7Load;
    public static String FRIENDLY_PER_CPU_8 = GHMessages.SysStatConstants_cpu8Load;
    public static String FRIENDLY_USED_RAM = GHMessages.SysStatConstants_usedMemory;
    public static String FRIENDLY_DISK_BUSY = GHMessages.SysStatConstants_diskBusy;
    public static String FRIENDLY_NET_USAGE = GHMessages.SysStatConstants_networkUsage;
    public static String FRIENDLY_THREADS = GHMessages.SysStatConstants_cpuThreadSaturation;
    public static String FRIENDLY_MEM_SAT = GHMessages.SysStatConstants_memorySaturation;
    public static String FRIENDLY_DISK_WAIT = GHMessages.SysStatConstants_diskSaturation;
    public static String FRIENDLY_NET_ERR = GHMessages.SysStatConstants_netwotkSaturation;
    public static String FRIENDLY_USED_SWAP = GHMessages.SysStatConstants_usedSwapSpace;
    public static String FRIENDLY_PROCESS_NAME = GHMessages.SysStatConstants_processName;
    public static String FRIENDLY_PROCESS_CPU = GHMessages.SysStatConstants_perProcessCPULoad;
    public static String FRIENDLY_PROCESS_MEM = GHMessages.SysStatConstants_perProcessMemoryConsumption;
    public static String FRIENDLY_PROCESS_ID = GHMessages.SysStatConstants_processId;
    
    // Description Text
    public static String DESC_HOST = GHMessages.SysStatConstants_hostNameBeingMonitored;
    public static String DESC_CPU_LOAD = GHMessages.SysStatConstants_percentAvarage;
    /**
     * One description is shared by all eight per-CPU counters.
     */
    public static String DESC_PER_CPU = GHMessages.SysStatConstants_pertLoad;
    public static String DESC_USED_RAM = GHMessages.SysStatConstants_pertUsedRam;
    public static String DESC_DISK_BUSY = GHMessages.SysStatConstants_pertOfHardDiskReadWritten;
    public static String DESC_NET_USAGE = GHMessages.SysStatConstants_pertOfAvailable;
    public static String DESC_THREADS = GHMessages.SysStatConstants_numOfThread;
    public static String DESC_MEM_SAT = GHMessages.SysStatConstants_numOfPage;
    public static String DESC_DISK_WAIT = GHMessages.SysStatConstants_diskIOOperation;
    public static String DESC_NET_ERR = GHMessages.SysStatConstants_RateOfNetwork;
    public static String DESC_USED_SWAP = GHMessages.SysStatConstants_pertOfSwap;
    public static String DESC_PROCESS_NAME = GHMessages.SysStatConstants_nameOfProcess;
    public static String DESC_PROCESS_CPU = GHMessages.SysStatConstants_pertCPULoad;
    public static String DESC_PROCESS_MEM = GHMessages.SysStatConstants_memoConsumption;
    public static String DESC_PROCESS_ID = GHMessages.SysStatConstants_processId2;
    
    // Configurations for system stats
    public static final int PROCESS_DEFAULT = 0;
    /**
     * prepareDatasource picks PROCESS_ALL when allProcesses is true and PROCESS_DEFAULT otherwise.
     * X_getCounters then turns the mode into counter requests, with one request per configured
     * name in the default mode.
     */
    public static final int PROCESS_ALL = 1;
    public static final int PROCESS_TOPTEN = 2;
}
