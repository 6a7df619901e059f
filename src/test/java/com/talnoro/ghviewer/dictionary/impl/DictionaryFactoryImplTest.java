/*
 * Starts a server on a fresh schema with the Test, GH Tester and TestEngine plug-ins, then enables
 * LogValue and fills the LogValue and GH Tester tables with plain SQL. Setup waits until the Test
 * plug-in has written rows, then builds one dictionary over the same database, shared by all
 * tests. Each test compares what the dictionary's SQL handler returns with rows queried directly
 * through TestDB: available series, raw and per-interval points, incremental updates and dynamic
 * counters. Expectations for the Test plug-in therefore follow whatever the running server has
 * written, while the seeded tables give fixed numbers. The plug-in tables are dropped before and
 * after the whole class.
 */
package com.talnoro.ghviewer.dictionary.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.DBSchemaMgr;
import com.talnoro.ghviewer.Datasource;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.ViewerDbConnectionPool;
import com.talnoro.ghviewer.dictionary.IDictionary;
import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionaryPlugin;
import com.talnoro.ghviewer.dictionary.IDictionaryPluginCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.ISQLHandler;
import com.talnoro.ghviewer.dictionary.series.InvalidSlotException;
import com.talnoro.ghviewer.dictionary.series.Series;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.Series2D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;
import com.talnoro.ghviewer.dictionary.update.ITimeSeriesDataUpdateListener;
import com.talnoro.ghviewer.dictionary.update.TimeSeriesDataEvent;
import com.talnoro.ghviewer.server.GHViewerServer;
import com.talnoro.ghviewer.server.ServerHarness;
import com.talnoro.jdbc.DriverTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dictionary API over the database: the Test plug-in's data written by the running server,
 * GH Tester and TestEngine tables made by the server and filled with SQL as their outside tool
 * would, and the LogValue tables filled with SQL.
 */
public class DictionaryFactoryImplTest
{
    /**
     * The server is shared by the whole class; it is set once in setUp and shut down in tearDown.
     */
    private static GHViewerServer s_server;
    /**
     * The dictionary connects to the database with its own settings rather than through the
     * server.
     */
    private static IDictionary s_dictionary;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestDB.freshSchema();
        // The plug-in tables are dropped before the server starts, so the server must make them
        // again; the GH Tester test checks that it did.
        X_dropTables();
        ServerHarness.enablePlugin("ghviewer.plugin.test", "TestDatasource",
            "<PluginConfig><CoreConfig><TestDatasource name=\"TestDatasource\" updatePeriod=\"3000\"/></CoreConfig></PluginConfig>");
        ServerHarness.enablePlugin("ghviewer.plugin.ghtester", "GHTesterDatasource",
            "<PluginConfig><CoreConfig><GHTesterDatasource name=\"GHTesterDatasource\"/></CoreConfig></PluginConfig>");
        ServerHarness.enablePlugin("ghviewer.plugin.testengines", "TestEngineDatasource",
            "<PluginConfig><CoreConfig><TestEngineDatasource name=\"TestEngineDatasource\"/></CoreConfig></PluginConfig>");
        // The written config holds the plug-ins enabled so far; LogValue is enabled only after the
        // server has started.
        s_server = ServerHarness.start(ServerHarness.writeConfig());
        // LogValue has no runtime: only the dictionary reads it
        ServerHarness.enablePlugin("plugin.custom.LogValue", "LogValueDatasource",
            "<PluginConfig><CoreConfig><LogValueDatasource name=\"LogValueDatasource\"/></CoreConfig></PluginConfig>");
        X_fillLogMeasurements();
        // The tester_ tables are made by the server from the plug-in schema, so they can only be
        // filled once it has started.
        X_fillTester();
        // the Test plug-in writes rows to its tables every 3 s
        TestDB.waitFor("two main rows", () -> TestDB.count("select count(*) from test_main_ts") >= 2);

        // The dictionary points at the same database as TestDB, with at most 3 connections.
        SimpleXMLConfig cfg = new SimpleXMLConfig("dictionary");
        cfg.set(DictionaryImpl.CONFIG_DATABASE_URL, TestDB.URL);
        cfg.set(DictionaryImpl.CONFIG_DATABASE_DRIVER, DriverTemplate.MY_SQL.getDriverClass());
        cfg.set(DictionaryImpl.CONFIG_DATABASE_USER, TestDB.USER);
        cfg.set(DictionaryImpl.CONFIG_DATABASE_PASSWORD, "");
        cfg.set(DictionaryImpl.CONFIG_DATABASE_MAX_CONNECTIONS, "3");
        s_dictionary = new DictionaryFactoryImpl().createDictionaryInstance(cfg);
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        // s_server is null if setUp failed before the server started; the tables are then still
        // dropped.
        if (s_server != null)
        {
            ServerHarness.shutdown(s_server);
        }
        X_dropTables();
        TestDB.freshSchema();
    }

    @Test
    public void listsThePluginsSubsourcesAndCounters() throws Exception
    {
        // The plug-in repository comes from a new factory, not from s_dictionary. A TreeSet makes
        // the check independent of the order the counters come in.
        IDictionaryPlugin plugin = new DictionaryFactoryImpl().getPluginRepository().getPlugin("ghviewer.plugin.test");
        TreeSet<String> pluginCounters = new TreeSet<String>();
        for (IDictionaryPluginCounter c : plugin.getCounters())
        {
            pluginCounters.add(c.getFriendlyName());
        }
        assertEquals("[f4, f5, m4, m5, s4, s5]", pluginCounters.toString());

        Map<String, String> subsources = new TreeMap<String, String>();
        for (IDictionarySubsource ss : s_dictionary.getSubsources(Collections.singleton("ghviewer.plugin.test")))
        {
            // The key keeps only the text after the last dot, e.g. "TestDatasource.main" becomes
            // "main". The value joins the time-series and index counter names, e.g. "[m4, m5][m1,
            // m2, m3]".
            subsources.put(ss.getUniqueName().replaceFirst(".*\\.", ""), X_names(ss.getTimeSeriesCounters()) + X_names(ss.getIndexCounters()));
        }
        assertEquals("{first=[f4, f5][f1, f2, f3], main=[m4, m5][m1, m2, m3], second=[s4, s5][s1, s2]}", subsources.toString());
    }

    @Test
    public void returnsTheAvailableSeriesAndTheStoredPointsOfATimeRange() throws Exception
    {
        IDictionarySubsource main = X_subsource("TestDatasource.main");
        ISQLHandler sql = s_dictionary.getSQLHandler();
        // -1 is passed as the execution context here, where the LogValue test passes real
        // execution ids.
        Series2D available = sql.getAvailableSeries(main, -1);
        assertEquals(TestDB.count("select count(distinct test_main_mrv_id) from test_main_ts"), available.getSeries1D().size());
        Series1D series = null;
        for (Series1D s : available.getSeries1D())
        {
            assertEquals(TestDB.count("select count(*) from test_main_ts where test_main_mrv_id = " + s.getMrvId()), s.getDataCount());
            // The loop keeps the series with the earliest start time, which covers the longest
            // stretch of stored rows.
            if (series == null || s.getStartTime() < series.getStartTime())
            {
                series = s;
            }
        }

        long from = series.getStartTime();
        // to is set half a second before now, so the direct queries and the dictionary are
        // compared over the same rows while the server keeps writing.
        long to = System.currentTimeMillis() - 500;
        // range is the WHERE clause shared by the direct queries. The raw read is compared with
        // rows strictly before to, and the summary with rows up to and including to.
        String range = " from test_main_ts where test_main_mrv_id = " + series.getMrvId() + " and time >= " + from;
        // An interval of 0 asks for the raw stored points, one per row. The 1000 in the next call
        // asks for one-second buckets.
        TimeSeriesData raw = X_data(sql.getSeriesData(main.getTimeSeriesCounters(), series, from, to, -1, 0), "m4");
        assertEquals(X_column("select time" + range + " and time < " + to + " order by time"),
            X_times(raw));
        assertEquals(X_column("select m4" + range + " and time < " + to + " order by time"),
            raw.getXYLine(TimeSeriesData.DATA_SLOT_COMPLETE_SERIES).getYAxis());

        // summarised per second: the sample counts add up to the rows, the maxima to the maximum
        TimeSeriesData summary = X_data(sql.getSeriesData(main.getTimeSeriesCounters(), series, from, to, -1, 1000), "m5");
        double samples = 0;
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < summary.getXYLine(TimeSeriesData.DATA_SLOT_SAMPLE_SIZE).getDataCount(); i++)
        {
            samples += summary.getXYLine(TimeSeriesData.DATA_SLOT_SAMPLE_SIZE).getYAxis().get(i);
            max = Math.max(max, summary.getXYLine(TimeSeriesData.DATA_SLOT_MAXIMUM).getYAxis().get(i));
        }
        // The sample sizes come back as doubles, so their sum is cast to long before it is
        // compared with the row count.
        assertEquals(TestDB.count("select count(*)" + range + " and time <= " + to), (long)samples);
        // The maximum of the bucket maxima must equal the SQL max exactly, with a tolerance of 0.
        assertEquals(X_column("select max(m5)" + range + " and time <= " + to).get(0), max, 0);
    }

    @Test
    public void updateAddsTheNewPoints() throws Exception
    {
        IDictionarySubsource main = X_subsource("TestDatasource.main");
        ISQLHandler sql = s_dictionary.getSQLHandler();
        IDictionaryCounter m4 = X_counter(main, "m4");
        // every series requested up to the latest row, which the update then brings
        long to = X_column("select max(time) from test_main_ts").get(0).longValue();
        final Map<TimeSeriesData, List<Long>> events = new HashMap<TimeSeriesData, List<Long>>();
        for (Series1D series : sql.getAvailableSeries(main, -1).getSeries1D())
        {
            // Reading from 0 to to gets all stored points of m4. A series with none yet gets an
            // empty TimeSeriesData instead, so the update still has something to add to.
            Collection<TimeSeriesData> stored = sql.getSeriesData(Collections.singletonList(m4), series, 0, to, -1, 0);
            final TimeSeriesData data = stored.isEmpty() ? new TimeSeriesData(m4, series, to, -1) : stored.iterator().next();
            events.put(data, new ArrayList<Long>());
            // Each listener records the start index of every event fired for its own data object.
            data.addListener(new ITimeSeriesDataUpdateListener()
            {
                @Override
                public void onTimeSeriesDataEvent(TimeSeriesDataEvent p_event)
                {
                    events.get(data).add(p_event.getStartIndex());
                }
            });
        }
        int added = 0;
        // Two rounds, so that the second update starts from whatever the first one added.
        for (int update = 0; update < 2; update++)
        {
            // Sizes are taken and events cleared before each update, so every round is checked on
            // its own.
            Map<TimeSeriesData, Integer> sizes = new HashMap<TimeSeriesData, Integer>();
            for (TimeSeriesData data : events.keySet())
            {
                sizes.put(data, X_held(data).size());
                events.get(data).clear();
            }
            sql.getSeriesDataUpdate(events.keySet(), -1);
            for (TimeSeriesData data : events.keySet())
            {
                // the new points, each once, and an event telling where they begin
                List<Double> times = X_held(data);
                int size = sizes.get(data).intValue();
                added += times.size() - size;
                // Exactly one event is expected, starting at the old size, when points arrive;
                // e.g. 5 points held and 2 new gives one event at index 5. No event is expected
                // when nothing arrives.
                assertEquals(times.size() > size ? Arrays.asList(Long.valueOf(size)) : Collections.emptyList(), events.get(data));
                // The held times must equal the stored rows up to the last held time, with +1 to
                // include it, or up to to when nothing is held. That catches both repeated and
                // missing points.
                assertEquals(X_column("select time from test_main_ts where test_main_mrv_id = " + data.getSeries1D().getMrvId()
                    + " and time < " + (times.isEmpty() ? to : times.get(times.size() - 1).longValue() + 1) + " order by time"), times);
            }
        }
        // At least one series must have gained points over the two rounds, or the checks above
        // would have had nothing new to test.
        assertTrue(added > 0);
    }

    @Test
    public void logValueCountersAndSeriesComeFromTheRowsOfTheExecutions() throws Exception
    {
        IDictionarySubsource ss = X_subsource("LogValueDatasource.LOGMEASUREMENT");
        ISQLHandler sql = s_dictionary.getSQLHandler();
        // the execution asked for is the datasource's context: its series, then its counters
        for (long execution : new long[] {101L, 102L})
        {
            // The execution id passed here sets the datasource's context; each seeded execution
            // has one mrv row, so one series.
            Series2D available = sql.getAvailableSeries(ss, execution);
            assertEquals(1, available.getSeries1D().size());
            Series1D series = available.getSeries1D().iterator().next();
            Collection<IDictionaryCounter> counters = ss.getDatasource().getDynamicCounters(ss);
            // From the seed data, rows of execution 101 carry counters 11 and 12 (cpu, memory),
            // and rows of 102 carry 11 and 13 (cpu, threads).
            assertEquals(execution == 101L ? "[cpu, memory]" : "[cpu, threads]", X_names(counters));
            TreeMap<String, Object> keys = new TreeMap<String, Object>();
            for (Series key : series.getSeries())
            {
                // The series key maps each attribute name to its fixed value, taken from the mrv
                // row's ATTR columns.
                keys.put(key.getCounter().getFriendlyName(), key.getFixedValue());
            }
            List<IDictionaryCounter> cpu = new ArrayList<IDictionaryCounter>();
            for (IDictionaryCounter c : counters)
            {
                if (c.getFriendlyName().equals("cpu"))
                {
                    cpu.add(c);
                }
            }
            // Only cpu is requested, and the range 0 to 10000 covers every seeded time.
            TimeSeriesData data = X_data(sql.getSeriesData(cpu, series, 0, 10000, execution, 0), "cpu");
            if (execution == 101L)
            {
                assertEquals("{host=alpha, process=java}", keys.toString());
                assertEquals(3, series.getDataCount());
                assertEquals(Arrays.asList(1000.0, 2000.0, 3000.0), X_times(data));
                assertEquals(Arrays.asList(10.0, 20.0, 30.0), data.getXYLine(TimeSeriesData.DATA_SLOT_COMPLETE_SERIES).getYAxis());
                // per 2 s: 1000 and 2000 round to the bucket 2000, 3000 to 4000
                TimeSeriesData summary = X_data(sql.getSeriesData(cpu, series, 0, 10000, execution, 2000), "cpu");
                // Buckets hold 2 and 1 samples, with averages (10 + 20) / 2 = 15 and 30.
                assertEquals(Arrays.asList(2.0, 1.0), summary.getXYLine(TimeSeriesData.DATA_SLOT_SAMPLE_SIZE).getYAxis());
                assertEquals(Arrays.asList(2000.0, 4000.0), summary.getXYLine(TimeSeriesData.DATA_SLOT_AVERAGE).getXAxis());
                assertEquals(Arrays.asList(15.0, 30.0), summary.getXYLine(TimeSeriesData.DATA_SLOT_AVERAGE).getYAxis());
            }
            else
            {
                assertEquals("{host=beta, process=db}", keys.toString());
                assertEquals(2, series.getDataCount());
                assertEquals(Arrays.asList(1500.0, 2500.0), X_times(data));
                assertEquals(Arrays.asList(15.0, 25.0), data.getXYLine(TimeSeriesData.DATA_SLOT_COMPLETE_SERIES).getYAxis());
            }
        }
        // With both executions as context, the dynamic counters are the union of the two sets.
        ss.getDatasource().setContext(Arrays.asList(101L, 102L));
        assertEquals("[cpu, memory, threads]", X_names(ss.getDatasource().getDynamicCounters(ss)));
    }

    @Test
    public void ghTesterRowsInsertedBySqlAreSeries() throws Exception
    {
        // the server made the tables of both plug-ins from their schemas
        TreeSet<String> tables = new TreeSet<String>();
        // The pattern "test%\\_%" is a LIKE pattern with the underscore escaped, so it matches
        // names starting with "test" that contain a literal underscore. That covers both the
        // tester_ and testengine_ tables.
        try (Connection cn = TestDB.connect(); ResultSet rs = cn.getMetaData().getTables(TestDB.NAME, null, "test%\\_%", null))
        {
            while (rs.next())
            {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("testengine_engine_mrv", "testengine_trans_ts", "testengine_seq_ts",
            "tester_perf_mrv", "tester_trans_mrv", "tester_trans_ts", "tester_seq_end_ts")));

        IDictionarySubsource trans = X_subsource("GHTesterDatasource.trans");
        ISQLHandler sql = s_dictionary.getSQLHandler();
        Series2D available = sql.getAvailableSeries(trans, -1);
        TreeMap<String, Long> series = new TreeMap<String, Long>();
        Series1D login = null;
        // Each series is keyed by its sorted "counter=value" pairs and mapped to its data count.
        for (Series1D s : available.getSeries1D())
        {
            TreeSet<String> key = new TreeSet<String>();
            for (Series k : s.getSeries())
            {
                key.add(k.getCounter().getUniqueName() + "=" + k.getFixedValue());
            }
            series.put(key.toString(), s.getDataCount());
            if (key.contains("trans_name=login"))
            {
                login = s;
            }
        }
        // login (mrv 1) has ts rows 1 and 3, so 2 points; pay (mrv 2) has row 2, so 1 point. Both
        // sit under the test "checkout" with guid g-1.
        assertEquals("{[guid=g-1, name=checkout, trans_name=login]=2, [guid=g-1, name=checkout, trans_name=pay]=1}", series.toString());
        TimeSeriesData data = X_data(sql.getSeriesData(trans.getTimeSeriesCounters(), login, 0, 10000, -1, 0), "avg_duration");
        // login's rows are at times 1000 and 2000, with avg_duration 120 and 140.
        assertEquals(Arrays.asList(1000.0, 2000.0), X_times(data));
        assertEquals(Arrays.asList(120.0, 140.0), data.getXYLine(TimeSeriesData.DATA_SLOT_COMPLETE_SERIES).getYAxis());

        // the chart path reads the same rows
        Datasource ghTester = null;
        // The chart path starts from the server's own GHTesterDatasource and its ".trans"
        // sub-source detail, not from the dictionary.
        for (Datasource ds : ServerHarness.plugins(s_server).getDatasources())
        {
            if (ds.getName().equals("GHTesterDatasource"))
            {
                ghTester = ds;
            }
        }
        assertNotNull(ghTester);
        SubCoreDetail scd = null;
        for (SubCoreDetail d : ghTester.getAllSubCoreDetails())
        {
            if (d.uniqueId.endsWith(".trans"))
            {
                scd = d;
            }
        }
        ViewerDbConnectionPool pool = TestDB.pool("dictionaryChartPath");
        try
        {
            // Over 0 to 10000 the chart path gets all three tester_trans_ts rows, login's and
            // pay's together.
            assertEquals(3, DBSchemaMgr.createInstance(pool).retrieveFromDB(null, new SubSourceId(scd), 0, 10000).size());
        }
        finally
        {
            // The instance is removed by the same name the pool was made with, before the pool is
            // closed.
            DBSchemaMgr.removeInstance("dictionaryChartPath");
            pool.close();
        }
    }

    /** Two executions' measurements as the outside writer stores them. */
    private static void X_fillLogMeasurements() throws Exception
    {
        try (Connection cn = TestDB.connect(); Statement st = cn.createStatement())
        {
            // COUNTER_DETAILS maps ids to names: 1 and 2 are the attribute names, and 11 to 13 are
            // the counter names.
            st.execute("insert into COUNTER_DETAILS (ID, NAME) values (1, 'host'), (2, 'process'), (11, 'cpu'), (12, 'memory'), (13, 'threads')");
            // The two mrv rows fill attribute slots 1 and 2 with host and process values; mrv 1
            // belongs to execution 101 and mrv 2 to execution 102.
            st.execute("insert into LOGMEASUREMENT_MRV (ID, TIME, ATTR_ID_1, ATTR_VAL_1, ATTR_ID_2, ATTR_VAL_2) values "
                + "(1, 3000, 1, 'alpha', 2, 'java'), (2, 2500, 1, 'beta', 2, 'db')");
            // CTR_ID_1 is always 11 (cpu). The parameters are mrv id, execution, time, cpu value,
            // second counter id and its value.
            PreparedStatement ps = cn.prepareStatement("insert into LOGMEASUREMENT_TS "
                + "(LOGMEASUREMENT_MRV_ID, EXECUTION_ID, TIME, CTR_ID_1, CTR_VAL_1, CTR_ID_2, CTR_VAL_2) values (?, ?, ?, 11, ?, ?, ?)");
            // Rows of execution 101 use 12 (memory) as the second counter, and rows of 102 use 13
            // (threads).
            Object[][] rows = {{1, 101, 1000, 10, 12, 1}, {1, 101, 2000, 20, 12, 2}, {1, 101, 3000, 30, 12, 3},
                {2, 102, 1500, 15, 13, 7}, {2, 102, 2500, 25, 13, 8}};
            for (Object[] row : rows)
            {
                for (int i = 0; i < row.length; i++)
                {
                    ps.setObject(i + 1, row[i]);
                }
                ps.execute();
            }
        }
    }

    /** One GH Tester test with two sections, as the test tool writes them. */
    private static void X_fillTester() throws Exception
    {
        try (Connection cn = TestDB.connect(); Statement st = cn.createStatement())
        {
            st.execute("insert into tester_perf_mrv (id, name, guid, time) values (1, 'checkout', 'g-1', 2000)");
            // Both transactions belong to perf row 1, so they share its name and guid in the
            // series keys.
            st.execute("insert into tester_trans_mrv (id, tester_perf_mrv_id, trans_name, time) values (1, 1, 'login', 2000), (2, 1, 'pay', 1500)");
            // ts rows 1 and 3 belong to login (mrv 1) and row 2 to pay (mrv 2).
            st.execute("insert into tester_trans_ts (idx, tester_trans_mrv_id, time, avg_duration, max_duration, min_duration, "
                + "avg_duration_fail, max_duration_fail, min_duration_fail, rate_started, rate_passed, rate_failed, rate_timeout) values "
                + "(1, 1, 1000, 120, 150, 90, 0, 0, 0, 2, 2, 0, 0), (2, 2, 1500, 300, 300, 300, 0, 0, 0, 1, 1, 0, 0), "
                + "(3, 1, 2000, 140, 160, 100, 0, 0, 0, 3, 3, 0, 0)");
        }
    }

    private static void X_dropTables() throws Exception
    {
        TestDB.dropTables("test_");
        TestDB.dropTables("tester_");
        TestDB.dropTables("testengine_");
    }

    /**
     * Returns the first sub-source whose unique name ends with the suffix, so the order of
     * getSubsources decides if several match.
     */
    private static IDictionarySubsource X_subsource(String suffix)
    {
        for (IDictionarySubsource ss : s_dictionary.getSubsources())
        {
            if (ss.getUniqueName().endsWith(suffix))
            {
                return ss;
            }
        }
        throw new AssertionError("no subsource " + suffix);
    }

    /**
     * A counter matches on either its friendly or its unique name.
     */
    private static TimeSeriesData X_data(Collection<TimeSeriesData> all, String counter)
    {
        for (TimeSeriesData d : all)
        {
            if (d.getCounter().getFriendlyName().equals(counter) || d.getCounter().getUniqueName().equals(counter))
            {
                return d;
            }
        }
        throw new AssertionError("no data for " + counter);
    }

    private static IDictionaryCounter X_counter(IDictionarySubsource ss, String name)
    {
        for (IDictionaryCounter c : ss.getTimeSeriesCounters())
        {
            if (c.getFriendlyName().equals(name))
            {
                return c;
            }
        }
        throw new AssertionError("no counter " + name);
    }

    private static List<Double> X_times(TimeSeriesData data) throws Exception
    {
        // The X axis holds the point times, as doubles.
        return data.getXYLine(TimeSeriesData.DATA_SLOT_COMPLETE_SERIES).getXAxis();
    }

    /** The times of the points held, none before the first points came. */
    private static List<Double> X_held(TimeSeriesData data) throws Exception
    {
        try
        {
            // The list is copied, so the snapshot does not depend on whether the returned list
            // changes with later updates.
            return new ArrayList<Double>(X_times(data));
        }
        catch (InvalidSlotException e)
        {
            return Collections.emptyList();
        }
    }

    private static String X_names(Collection<IDictionaryCounter> counters)
    {
        // The names come out sorted, with duplicates merged, e.g. "[cpu, memory]".
        TreeSet<String> names = new TreeSet<String>();
        for (IDictionaryCounter c : counters)
        {
            names.add(c.getFriendlyName());
        }
        return names.toString();
    }

    /**
     * Reads the first column of every row as a double, in the query's own order.
     */
    private static List<Double> X_column(String sql) throws Exception
    {
        List<Double> values = new ArrayList<Double>();
        for (Object[] row : TestDB.rows(sql))
        {
            values.add(((Number)row[0]).doubleValue());
        }
        return values;
    }
}
