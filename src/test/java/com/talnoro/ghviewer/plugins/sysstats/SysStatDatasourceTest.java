/*
 * Enables the SysStat plug-in in the database with a config that keeps only the process named
 * java. It then loads and starts the plug-in the way the server does. DBPluginInstancesDetails
 * reads the enabled plug-ins, and DBSchemaMgr synchronises and keys each datasource's tables
 * before any datasource starts. The test polls until both time-series tables have rows, then
 * checks the CPU load range and the process filter. Tables prefixed sysstat_ are dropped before
 * and after, so no earlier run's rows are counted.
 */
package com.talnoro.ghviewer.plugins.sysstats;

import static org.junit.Assert.assertTrue;

import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.DBSchemaMgr;
import com.talnoro.ghviewer.Datasource;
import com.talnoro.ghviewer.DatasourceAlertEvent;
import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.ViewerDbConnectionPool;
import com.talnoro.ghviewer.server.ServerHarness;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

/**
 * The SysStat plug-in enabled in the database and run as the server runs it, over the
 * ghsystemstats stand-in (stubs/native, found through java.library.path).
 */
public class SysStatDatasourceTest
{
    /**
     * allProcesses="false" with one process element restricts process rows to java.
     */
    private static final String CONFIG = "<PluginConfig><CoreConfig><SysStatDatasource name=\"SysStatDatasource\" "
        + "interval=\"1\" allProcesses=\"false\"><process name=\"java\"/></SysStatDatasource></CoreConfig></PluginConfig>";

    private ViewerDbConnectionPool m_pool;
    private DBPluginInstancesDetails m_plugins;

    @After
    public void tearDown() throws Exception
    {
        if (m_plugins != null)
        {
            m_plugins.shutdownAllDatasources();
        }
        if (m_pool != null)
        {
            m_pool.close();
        }
        // The plug-in tables are dropped after the datasources stop, so nothing writes into them
        // while they are dropped.
        TestDB.dropTables("sysstat_");
        TestDB.freshSchema();
    }

    @Test
    public void storesSystemRowAndRowsOfTheNamedProcess() throws Exception
    {
        TestDB.freshSchema();
        // Dropping at the start as well clears tables that an interrupted earlier run may have
        // left.
        TestDB.dropTables("sysstat_");
        ServerHarness.enablePlugin("plugin.custom.SysStat", "SysStatDatasource", CONFIG);
        m_pool = TestDB.pool("sysstat");
        final DBSchemaMgr mgr = DBSchemaMgr.createInstance(m_pool);
        m_plugins = new DBPluginInstancesDetails();
        // No instance id is passed, and the collected alerts are discarded.
        m_plugins.initialiseFromDB(m_pool, TestDB.storingListener(mgr, null, new ArrayList<DatasourceAlertEvent>()));
        for (Datasource ds : m_plugins.getDatasources())
        {
            // Tables are synchronised and their keys loaded before startAllDatasources, so the
            // first inserts find their tables.
            mgr.synchDBDataTables(ds, false);
            mgr.loadKeysFromDB(ds);
        }
        m_plugins.startAllDatasources();

        // Joins process samples to their process names and counts any sample of a process other
        // than java.
        String procRows = "select count(*) from sysstat_proc_stats_ts t, sysstat_proc_stats_mrv m "
            + "where t.sysstat_proc_stats_mrv_id = m.id and m.process_name <> 'java'";
        long deadline = System.currentTimeMillis() + 15000;
        // Polls every 200 ms, for up to 15 s, until both the system and the process time-series
        // tables hold a row.
        while ((TestDB.count("select count(*) from sysstat_sys_stats_ts") == 0 || TestDB.count("select count(*) from sysstat_proc_stats_ts") == 0)
            && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(200);
        }
        // The average CPU load is a percentage, so it must lie between 0 and 100.
        assertTrue("a sys_stats row with 0 <= avg_cpu_load <= 100",
            TestDB.count("select count(*) from sysstat_sys_stats_ts where avg_cpu_load between 0 and 100") > 0);
        assertTrue("proc_stats rows of java", TestDB.count("select count(*) from sysstat_proc_stats_mrv where process_name = 'java'") > 0);
        assertTrue("no other process", TestDB.count(procRows) == 0);
    }
}
