/*
 * Runs the PerfMon datasource twice with the same counter config. First it runs through
 * ConfigProbeInstancesDetails, with a storing listener that writes under INSTANCE and collects
 * alerts. Then it runs inside GHViewerServer, which writes under -1. The config names a plain
 * counter, a regex over processor instances, and a path the machine lacks. The test expects
 * samples for the first path, one method per processor instance for the second, and one alert for
 * the third. tearDown stops datasources, closes the pool and deletes the flex rows of both
 * instances.
 */
package com.talnoro.ghviewer.plugins.perfmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.DBSchemaMgr;
import com.talnoro.ghviewer.DatasourceAlertEvent;
import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.ViewerDbConnectionPool;
import com.talnoro.ghviewer.api.AlertLevelEnum;
import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.DiscoveryUtils;
import com.talnoro.ghviewer.server.ConfigProbeInstancesDetails;
import com.talnoro.ghviewer.server.GHViewerServer;
import com.talnoro.ghviewer.server.ServerHarness;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/**
 * The PerfMon plug-in run as the probe container runs it (ConfigProbeInstancesDetails, rows
 * persisted with the instance id), then as the server runs it, over the PerfmonInterface stand-in
 * (stubs/native, found through java.library.path), writing into the flex tables.
 */
public class PerfMonDatasourceTest
{
    private static final long INSTANCE = 15015;
    /**
     * The second counter has regex="true", so its instance part is a pattern that expands to every
     * matching processor instance.
     */
    private static final String DATASOURCE = "<PerfMonDatasource name=\"PerfMonDatasource\" interval=\"1\" machine=\"localhost\">"
        + "<counters><counter enabled=\"true\" path=\"\\Memory\\Available Bytes\" regex=\"false\"/>"
        + "<counter enabled=\"true\" path=\"\\Processor(.*)\\% Idle Time\" regex=\"true\"/>"
        + "<counter enabled=\"true\" path=\"\\Disk\\Spin Rate\" regex=\"false\"/></counters></PerfMonDatasource>";
    /**
     * Wraps the datasource in a probe container entry under the plug-in's probe id, the form
     * ConfigProbeInstancesDetails reads.
     */
    private static final String PROBES = "<probeContainer url=\"http://localhost/probeContainer1\">"
        + "<probeConfig id=\"ghviewer.plugin.perfmon\">" + DATASOURCE + "</probeConfig></probeContainer>";

    private ViewerDbConnectionPool m_pool;
    private ConfigProbeInstancesDetails m_probes;

    @After
    public void tearDown() throws Exception
    {
        // Both fields are null-checked because the test can fail before assigning them.
        if (m_probes != null)
        {
            m_probes.shutdownAllDatasources();
        }
        if (m_pool != null)
        {
            m_pool.close();
        }
        try (Connection cn = TestDB.connect())
        {
            // Values are deleted before their events because flex_double rows refer to events by
            // their pk.
            PreparedStatement ps = cn.prepareStatement("delete from flex_double where event in (select pk from flex_event where instance in (?, -1))");
            ps.setLong(1, INSTANCE);
            ps.execute();
            ps = cn.prepareStatement("delete from flex_event where instance in (?, -1)");
            ps.setLong(1, INSTANCE);
            ps.execute();
        }
    }

    @Test
    public void storesKnownPathsAsFlexRowsAndAlertsOnUnknownOnes() throws Exception
    {
        TestDB.freshSchema();
        m_pool = TestDB.pool("perfmon");
        final DBSchemaMgr mgr = DBSchemaMgr.createInstance(m_pool);
        // A CopyOnWriteArrayList is used because datasource threads append alerts while the test
        // thread reads them.
        final List<DatasourceAlertEvent> alerts = new CopyOnWriteArrayList<DatasourceAlertEvent>();
        SimpleXMLConfig cfg = new SimpleXMLConfig();
        cfg.setFromXMLString(PROBES);
        m_probes = new ConfigProbeInstancesDetails(mgr, cfg, TestDB.storingListener(mgr, INSTANCE, alerts));
        m_probes.startAllDatasources();

        // Joins down type, method, column and row: the object Memory is the method, the counter is
        // the column, and the machine is the row.
        String values = "select count(*) from flex_double d, flex_event e, flex_row r, flex_col c, flex_method m, flex_type t "
            + "where d.event = e.pk and e.instance = ? and d.row_ = r.pk and r.col = c.pk and c.method = m.pk and m.type = t.pk "
            + "and t.data = 'Windows Performance Monitor' and m.data = 'Memory' and c.data = 'Available Bytes' and r.data = 'localhost' "
            + "and d.data > 0";
        long deadline = System.currentTimeMillis() + 15000;
        // Polls every 200 ms for up to 15 s until two positive samples of the memory counter
        // exist.
        while (TestDB.count(values, INSTANCE) < 2 && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(200);
        }
        assertTrue("two samples of \\Memory\\Available Bytes", TestDB.count(values, INSTANCE) >= 2);
        // Exactly one alert is expected, since only the Disk path is unknown to the machine.
        assertEquals(1, alerts.size());
        assertEquals(AlertLevelEnum.MEDIUM, alerts.get(0).getAlertLevel());
        // In the Java literal, the message must contain \\localhost\Disk\Spin Rate, which is the
        // path prefixed with its machine.
        assertTrue(alerts.get(0).getAlertMessage().contains("\\\\localhost\\Disk\\Spin Rate"));
        X_assertIdleTimePerProcessor(INSTANCE);

        // the same config under the server, which stores under instance -1; in this test, as
        // emptying the tables again would leave this JVM's cached flex type stale
        ServerHarness.enablePlugin(PerfMonDatasourceFactory.PLUGIN_ID, "PerfMonDatasource",
            "<PluginConfig><CoreConfig>" + DATASOURCE + "</CoreConfig></PluginConfig>");
        GHViewerServer server = ServerHarness.start(ServerHarness.writeConfig());
        try
        {
            X_assertIdleTimePerProcessor(-1);
        }
        finally
        {
            ServerHarness.shutdown(server);
        }
    }

    /** A sample of \Processor(.*)\% Idle Time for _Total and for each CPU, the instances the stand-in lists. */
    private static void X_assertIdleTimePerProcessor(final long instance) throws Exception
    {
        final List<String> cpus = new ArrayList<String>();
        // Discovery fills cpus with the Processor instances of localhost; the counter list it
        // fills is not used.
        DiscoveryUtils.populateCountersAndInstances("localhost", "Processor", cpus, new ArrayList<String>());
        assertTrue(cpus.toString(), cpus.contains("_Total") && cpus.contains("0"));
        // Each processor instance is stored as its own method named Processor(instance), so
        // distinct method names count the instances sampled.
        final String methods = "select count(distinct m.data) from flex_double d, flex_event e, flex_row r, flex_col c, flex_method m "
            + "where d.event = e.pk and e.instance = ? and d.row_ = r.pk and r.col = c.pk and c.method = m.pk "
            + "and c.data = '% Idle Time' and r.data = 'localhost' and m.data like 'Processor(%)'";
        // Waits until every discovered instance has at least one sample.
        TestDB.waitFor("a sample per Processor instance", () -> TestDB.count(methods, instance) == cpus.size());
        for (String cpu : cpus)
        {
            // Each instance, _Total included, must map to exactly one method name.
            assertEquals(cpu, 1, TestDB.count(methods + " and m.data = ?", instance, "Processor(" + cpu + ")"));
        }
    }
}
