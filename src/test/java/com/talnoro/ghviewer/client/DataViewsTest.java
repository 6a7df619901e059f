/*
 * Tests the client's views end to end against a live server. Class setup starts the server with
 * two plug-ins on a fresh schema, starts the client, stores a database profile and waits for the
 * first update on the data port. Most tests build a WizardContext the way the wizard leaves it and
 * pass it through the component selector in X_create, which gives a registered ComponentSource and
 * its component. They then compare the component's dataset or table with rows read straight from
 * the database through TestDB. The server, selector and main sub-source are static and shared, and
 * sources are registered by name, so tests use distinct names and remove the components they make.
 * Rows arrive on the server's schedule, so checks poll with TestDB.waitFor, and Swing state is
 * read on the event dispatch thread through X_onEdt.
 */
package com.talnoro.ghviewer.client;

import static com.talnoro.ghviewer.SwingTestUtils.button;
import static com.talnoro.ghviewer.SwingTestUtils.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnoro.config.ConfigException;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.client.browser.Browser;
import com.talnoro.ghviewer.client.browser.TreeMouseHandler;
import com.talnoro.ghviewer.client.categorychart.BarChartSource;
import com.talnoro.ghviewer.client.categorychart.TopNBarChart;
import com.talnoro.ghviewer.client.plotting.Filter;
import com.talnoro.ghviewer.client.plotting.TimeBasedDataset;
import com.talnoro.ghviewer.client.plotting.chartvisual.TimeChart;
import com.talnoro.ghviewer.client.wizard.CounterItem;
import com.talnoro.ghviewer.client.wizard.MRVItem;
import com.talnoro.ghviewer.rules.GHRuleContext;
import com.talnoro.ghviewer.server.GHViewerServer;
import com.talnoro.ghviewer.server.ServerHarness;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.multiwaysplitpane.ComponentSource;
import com.talnoro.utils.TimeCellRenderer;
import com.talnoro.wizard.WizardContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.xy.XYDataset;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Charts and tables made from wizard contexts, as the client's component selector makes them, over
 * the rows the Test plug-in of a running server writes (one main row every 3 s) and the updates of
 * its data port, and the Browser over the SysStat plug-in's rows (java and mariadbd processes, one
 * row a second). Runs under a display.
 */
public class DataViewsTest
{
    /**
     * Name the test's database profile is stored under; it is also the pool name and the
     * DATABASE_ID of every context, which ties all the views to this profile's connections.
     */
    private static final String PROFILE = "viewsProfile";
    /**
     * allProcesses is off, so only the two named processes are watched, and the browser test
     * expects process nodes for just the names that reach the process table.
     */
    private static final String SYSSTAT_CONFIG = "<PluginConfig><CoreConfig><SysStatDatasource name=\"SysStatDatasource\" interval=\"1\" "
        + "allProcesses=\"false\"><process name=\"java\"/><process name=\"mariadbd\"/></SysStatDatasource></CoreConfig></PluginConfig>";

    private static GHViewerServer s_server;
    private static GHViewerClient.CustomComponentSelector s_selector;
    /**
     * Sub-source whose unique id ends in ".main"; if several match, the loop in setup keeps the
     * last. The chart, table and counter helpers all build on it.
     */
    private static SubSourceId s_main;

    @BeforeClass
    public static void startServerAndClient() throws Exception
    {
        // Tables are dropped before the plug-ins are enabled, so the tables hold only rows written
        // during this run.
        TestDB.freshSchema();
        TestDB.dropTables("test_");
        TestDB.dropTables("sysstat_");
        ServerHarness.enablePlugin("ghviewer.plugin.test", "TestDatasource", ServerHarness.TEST_CONFIG);
        ServerHarness.enablePlugin("plugin.custom.SysStat", "SysStatDatasource", SYSSTAT_CONFIG);
        s_server = ServerHarness.start(ServerHarness.writeConfig());
        // At least three rows exist before the client starts, so the first chart test can require
        // three loaded points.
        TestDB.waitFor("three main rows", () -> TestDB.count("select count(*) from test_main_ts") >= 3);

        GHViewerClient.main(new String[0]);
        // Waiting for an empty task on the event thread lets startup work already queued there
        // finish before INSTANCE is used.
        SwingUtilities.invokeAndWait(() -> { });
        DbConnectionPoolParameters params = TestDB.params("4");
        params.setPoolName(PROFILE);
        GHViewerClient.INSTANCE.getDbProfileRegistry().storeProfile(params);
        // The cast gives the client's custom selector, whose processChoices and removeComponent
        // the tests call directly.
        s_selector = (GHViewerClient.CustomComponentSelector)GHViewerClient.INSTANCE.getObjectFactoryMgr().getComponentSelector();
        for (SubSourceId ss : GHViewerClient.INSTANCE.getPlugins(PROFILE).getAllSubSources())
        {
            if (ss.getUniqueId().endsWith(".main"))
            {
                s_main = ss;
            }
        }

        // the client's data connection opens a few seconds after the profile asks for it; the
        // views wait for the first update it brings
        CountDownLatch heard = new CountDownLatch(1);
        // Counts only data updates; status updates are ignored.
        UpdateListener listener = new UpdateListener()
        {
            public void onStatusUpdate(StatusUpdateEvent evt)
            {
            }

            public void onDataUpdate(DataUpdateEvent evt)
            {
                heard.countDown();
            }
        };
        ServerConnectionMgr connections = GHViewerClient.INSTANCE.getServerConnectionMgr();
        connections.listenForUpdates(GHViewerClient.INSTANCE.getDbProfileRegistry().getServerInstance(PROFILE), listener);
        // If no update comes within 20 seconds, setup fails, and with it every test in the class.
        assertTrue("an update on the data port", heard.await(20, TimeUnit.SECONDS));
        // Removed again so this listener takes no part in the client's later updates.
        connections.stopUpdates(listener);
    }

    @AfterClass
    public static void stopServerAndClient() throws Exception
    {
        // The null guards cover a setup that failed before the client or the server existed; the
        // tables are dropped in either case.
        if (GHViewerClient.INSTANCE != null)
        {
            GHViewerClient.INSTANCE.getDbProfileRegistry().removeProfile(PROFILE);
        }
        if (s_server != null)
        {
            ServerHarness.shutdown(s_server);
        }
        TestDB.dropTables("test_");
        TestDB.dropTables("sysstat_");
    }

    @Test
    public void chartDrawsTheChosenCountersAndAddsAPointOnAnUpdate() throws Exception
    {
        // One hour back, so the chart loads every row of this run unless the run has lasted longer
        // than that.
        long start = System.currentTimeMillis() - 3600000;
        TimeChart chart = (TimeChart)X_create(X_chartContext("Dataset1", start, null, null));
        XYDataset ds = X_chartPanel(chart).getChart().getXYPlot().getDataset();
        XYItemRenderer renderer = X_chartPanel(chart).getChart().getXYPlot().getRenderer();
        // The source is registered under the DATASET_ID of the context, so it is found by the name
        // Dataset1.
        TimeBasedDataset tds = (TimeBasedDataset)X_source("Dataset1");

        // Two series, because X_chartContext without groups adds m4 and then m5 as primary
        // counters.
        assertEquals(2, ds.getSeriesCount());
        assertEquals("m4", ds.getSeriesKey(0));
        assertEquals("m5", ds.getSeriesKey(1));
        // each series keeps the colour and shape of its descriptor, and the two differ
        SeriesDesc m4 = (SeriesDesc)chart.getSeries().get(0);
        assertEquals(m4.getColor(), renderer.getSeriesPaint(0));
        assertEquals(m4.getShape(), renderer.getSeriesShape(0));
        assertFalse(m4.getColor().equals(renderer.getSeriesPaint(1)));

        // Setup waited for three rows, so at least three points are loaded here.
        int loaded = ds.getItemCount(0);
        assertTrue(loaded >= 3);
        X_assertPoints(ds, 0, "select time, m4 from test_main_ts where time >= ? order by idx", start);
        X_assertPoints(ds, 1, "select time, m5 from test_main_ts where time >= ? order by idx", start);

        // the next row the server announces on its data port becomes a new point, and the chart is told
        int[] changes = new int[1];
        ds.addChangeListener(e -> changes[0]++);
        // Requires both more points and a change event: the dataset must grow, and its listeners
        // must be told.
        TestDB.waitFor("a new point", () -> ds.getItemCount(0) > loaded && changes[0] > 0);
        X_assertPoints(ds, 0, "select time, m4 from test_main_ts where time >= ? order by idx", start);

        // the dataset stays registered while one of its charts is shown
        Component second = tds.createObject(TimeBasedDataset.CHART, null);
        s_selector.removeComponent(tds, chart);
        assertNotNull(X_source("Dataset1"));
        assertEquals(1, tds.getCreatedList().size());
        // Removing the last chart unregisters the source, so the lookup by name gives null and the
        // data store no longer reserves it.
        s_selector.removeComponent(tds, second);
        assertNull(X_source("Dataset1"));
        assertFalse(Arrays.asList(tds.getDataStore().getReservedDataViews()).contains(tds));
    }

    @Test
    public void realTimeChartMadeAfterTheLastOneWentGetsUpdates() throws Exception
    {
        // the last real-time chart goes while one that is not real-time stays, which stops the
        // updates; the next real-time chart starts them again
        long start = System.currentTimeMillis() - 3600000;
        TimeChart first = (TimeChart)X_create(X_chartContext("Dataset6", start, null, null));
        WizardContext wc = X_chartContext("Dataset7", start, null, null);
        wc.setAttribute("REALTIME", Boolean.FALSE);
        TimeChart fixed = (TimeChart)X_create(wc);
        s_selector.removeComponent(X_source("Dataset6"), first);
        TimeChart next = (TimeChart)X_create(X_chartContext("Dataset8", start, null, null));
        try
        {
            XYDataset ds = X_chartPanel(next).getChart().getXYPlot().getDataset();
            int loaded = ds.getItemCount(0);
            // The new chart's series must grow past what it loaded, and only restarted updates can
            // bring that point.
            TestDB.waitFor("a new point", () -> ds.getItemCount(0) > loaded);
        }
        finally
        {
            // Cleanup runs in finally, so a timed-out wait still unregisters both sources;
            // Dataset6 was already removed above.
            s_selector.removeComponent(X_source("Dataset8"), next);
            s_selector.removeComponent(X_source("Dataset7"), fixed);
        }
    }

    @Test
    public void topNBarChartShowsTheTopRows() throws Exception
    {
        WizardContext wc = X_context("Top-N Bar Chart", "TopN1");
        wc.setAttribute("SUBSOURCE_ID", s_main);
        wc.setAttribute("BAR_COUNTER", X_counter("m4"));
        wc.setAttribute("BAR_PERIOD", Integer.valueOf(600));
        wc.setAttribute("BAR_CALC_PERIOD", Integer.valueOf(3600));
        // Two bars at most, matched by the Math.min(2, ...) on the expected values below.
        wc.setAttribute("BAR_MAX_ROWS", Integer.valueOf(2));
        TopNBarChart chart = (TopNBarChart)X_create(wc);
        CategoryDataset ds = X_chartPanel(chart).getChart().getCategoryPlot().getDataset();
        try
        {
            // Column count is read on the event thread, where the chart's dataset is touched.
            TestDB.waitFor("the first bars", () -> X_onEdt(() -> ds.getColumnCount() > 0));
            // a row written between the chart's query and the one here may differ: the forced
            // refresh then reads again
            for (int attempt = 0; ; attempt++)
            {
                // Groups the time-series rows by the MRV key m1/m2/m3, built in the same slash
                // form the bars use as column keys, and takes each group's largest positive m4,
                // highest first.
                List<Object[]> rows = TestDB.rows("select concat(B.m1, '/', B.m2, '/', B.m3), max(A.m4) from test_main_ts A,"
                    + " test_main_mrv B where A.m4 > 0 and A.test_main_mrv_id = B.id group by B.m1, B.m2, B.m3 order by 2 desc");
                // each bar has its row's value, and the bars have the top values in order (tied
                // rows in either order)
                List<Object> top = X_column(rows.subList(0, Math.min(2, rows.size())), 1);
                List<Object> values = new ArrayList<Object>();
                List<Object> rowValues = new ArrayList<Object>();
                X_onEdt(() ->
                {
                    for (int i = 0; i < ds.getColumnCount(); i++)
                    {
                        values.add(ds.getValue(0, i));
                        // The database value for the bar's key, or null when the key is not among
                        // the rows, which then makes the two lists differ.
                        rowValues.add(X_valueOf(rows, ds.getColumnKey(i)));
                    }
                    return null;
                });
                // Values are compared rather than keys, so tied bars may come in either order: two
                // groups both at 7 give [7, 7] either way.
                if (values.equals(top) && rowValues.equals(top) || attempt == 3)
                {
                    assertEquals(top, values);
                    assertEquals(top, rowValues);
                    break;
                }
                SwingUtilities.invokeAndWait(
                    () -> button(X_chartPanel(chart).getPopupMenu(), "Force Refresh").getAction().actionPerformed(null));
                SwingUtilities.invokeAndWait(() -> { });
            }
        }
        finally
        {
            s_selector.removeComponent(X_source("TopN1"), chart);
        }
    }

    @Test
    public void topNBarChartOfAnUnknownCounterIsAConfigError() throws Exception
    {
        // Builds the config directly, without the wizard, and names a counter the main sub-source
        // does not have.
        SimpleXMLConfig cfg = new SimpleXMLConfig("dataset");
        cfg.set("name", "TopN2");
        cfg.set("subSourceId", s_main.getUniqueId());
        cfg.set("databaseId", PROFILE);
        cfg.set("counterId", "nosuch");
        try
        {
            new BarChartSource(cfg);
            // fail() throws AssertionError, which the catch below does not take, so a constructor
            // that returns normally fails the test.
            fail();
        }
        catch (ConfigException e)
        {
            // The message must name the unknown counter.
            assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
        }
    }

    @Test
    public void mrvTableShowsTheCurrentRowsAndUpdates() throws Exception
    {
        WizardContext wc = X_context("MRV Table", "MRV1");
        wc.setAttribute("MRV_ITEM", new MRVItem(s_main));
        Component comp = X_create(wc);
        // The view wraps its JTable, so it is searched for inside the component.
        TableModel tm = find((Container)comp, JTable.class).getModel();
        try
        {
            // Rows are compared as sets of strings, so their order does not matter; the wait ends
            // once the table matches the current MRV rows.
            TestDB.waitFor("the current rows", () -> X_onEdt(() -> X_tableRows(tm)).equals(X_mrvRows()));

            // an update on the data port brings a newer row into the table
            long last = ((Number)TestDB.rows("select max(time) from test_main_mrv").get(0)[0]).longValue();
            // Passes only once a row newer than the earlier maximum exists and the table matches
            // again, which shows the table took in the update.
            TestDB.waitFor("the table after an update", () -> TestDB.rows("select id from test_main_mrv where time > ?", last).size() > 0
                && X_onEdt(() -> X_tableRows(tm)).equals(X_mrvRows()));
        }
        finally
        {
            s_selector.removeComponent(X_source("MRV1"), comp);
        }
    }

    @Test
    public void rawDataTableShowsTheRowsAChartLoaded() throws Exception
    {
        long start = System.currentTimeMillis() - 3600000;
        // The chart comes first, so its dataset holds the loaded rows that the raw table is
        // compared with.
        TimeChart chart = (TimeChart)X_create(X_chartContext("Dataset2", start, null, null));
        WizardContext wc = X_context("Raw Data Table", "Raw1");
        wc.setAttribute("SUBSOURCE_ID", s_main);
        Component comp = X_create(wc);
        JTable table = find((Container)comp, JTable.class);
        try
        {
            // Compares series 0 (m4) with the table row by row: the same count, the time column as
            // a Date against x, and m4 against y.
            X_onEdt(() ->
            {
                XYDataset ds = X_chartPanel(chart).getChart().getXYPlot().getDataset();
                int time = table.getColumnModel().getColumnIndex("time");
                int m4 = table.getColumnModel().getColumnIndex("m4");
                assertTrue(table.getColumnModel().getColumn(time).getCellRenderer() instanceof TimeCellRenderer);
                // A null column renderer makes the table use its default renderer for the column's
                // class; only the time column gets a TimeCellRenderer.
                assertNull(table.getColumnModel().getColumn(m4).getCellRenderer());
                assertEquals(ds.getItemCount(0), table.getRowCount());
                for (int i = 0; i < table.getRowCount(); i++)
                {
                    assertEquals(ds.getX(0, i).longValue(), ((Date)table.getValueAt(i, time)).getTime());
                    assertEquals(ds.getY(0, i).longValue(), ((Number)table.getValueAt(i, m4)).longValue());
                }
                return null;
            });
        }
        finally
        {
            s_selector.removeComponent(X_source("Raw1"), comp);
            s_selector.removeComponent(X_source("Dataset2"), chart);
        }
    }

    @Test
    public void filteredChartKeepsOnlyTheMatchingSeriesAlsoWhenEarlierRowsAreDropped() throws Exception
    {
        // rows of two m1 values after the second row
        TestDB.waitFor("two m1 values", () -> TestDB.count("select count(distinct m1) from test_main_ts where idx > 1") > 1);
        long start = System.currentTimeMillis() - 3600000;
        // Time of the row with idx 2; the filtered and grouped charts start there, so the first
        // row lies before them.
        long mid = (Long)TestDB.rows("select time from test_main_ts where idx = 2").get(0)[0];
        // The m1 of the newest row, so the filter matches at least one row from mid on.
        String value = (String)TestDB.rows("select m1 from test_main_ts where idx > 1 order by idx desc").get(0)[0];
        List<Object> groups = Arrays.asList(new CounterItem(X_counter("m1"), s_main));
        List<Object> filters = Arrays.asList(new Filter(new GHRuleContext("m1", "==", value, false), "/Test/Main/" + value));

        // whole covers every row from start, while the filtered and grouped charts read from mid
        // on.
        TimeChart whole = (TimeChart)X_create(X_chartContext("Dataset3", start, null, null));
        TimeChart filtered = (TimeChart)X_create(X_chartContext("Dataset4", mid, groups, filters));
        TimeChart grouped = (TimeChart)X_create(X_chartContext("Dataset5", mid, groups, new ArrayList<Object>()));
        try
        {
            XYDataset fds = X_chartPanel(filtered).getChart().getXYPlot().getDataset();
            XYDataset gds = X_chartPanel(grouped).getChart().getXYPlot().getDataset();
            X_onEdt(() ->
            {
                assertEquals(1, fds.getSeriesCount());
                // The series key is the counter name, " - " and the group value; X_assertGroups
                // strips that prefix.
                assertEquals("m4 - " + value, fds.getSeriesKey(0));
                assertTrue(gds.getSeriesCount() > 1);
                return null;
            });
            X_assertGroups(fds, mid);
            X_assertGroups(gds, mid);

            // the rows before the middle go with the chart that covered them; the others keep theirs
            s_selector.removeComponent(X_source("Dataset3"), whole);
            // Set to null so that the finally block does not remove it a second time.
            whole = null;
            // Fewer stored main rows than in the table shows that rows needed only by whole were
            // dropped.
            assertTrue(((TimeBasedDataset)X_source("Dataset4")).getDataStore().getCount(s_main.getUniqueId())
                < TestDB.count("select count(*) from test_main_ts"));
            X_assertGroups(fds, mid);
            X_assertGroups(gds, mid);
        }
        finally
        {
            if (whole != null)
            {
                s_selector.removeComponent(X_source("Dataset3"), whole);
            }
            s_selector.removeComponent(X_source("Dataset4"), filtered);
            s_selector.removeComponent(X_source("Dataset5"), grouped);
        }
    }

    @Test
    public void browserShowsTheSysStatNodesAndChartsOfAProcessAndOfProcessesDrawTheirRows() throws Exception
    {
        // Waits until rows of two processes exist, so both process nodes can appear.
        TestDB.waitFor("rows of two processes", () -> TestDB.count("select count(distinct process_name) from sysstat_proc_stats_mrv") > 1);
        // The Browser is built and searched on the event thread, and find takes its JTree.
        JTree tree = X_onEdt(() -> find((Container)new Browser("Browser1", GHViewerClient.INSTANCE.getDbConnectionPool(PROFILE))
            .createObject(Browser.BROWSER, null), JTree.class));
        DefaultMutableTreeNode sysStat = X_child((DefaultMutableTreeNode)tree.getModel().getRoot(), "SysStatDatasource");
        DefaultMutableTreeNode processes = X_child(sysStat, "Processes");
        // a node per host, then Processes with a node per process name
        List<Object> hosts = X_column(TestDB.rows("select distinct hostname from sysstat_sys_stats_mrv order by 1"), 0);
        // Host nodes come first in sorted order, with the single Processes node last.
        hosts.add("Processes");
        assertEquals(hosts, X_titles(sysStat));
        // One node for each distinct process name, in sorted order.
        assertEquals(X_column(TestDB.rows("select distinct process_name from sysstat_proc_stats_mrv order by 1"), 0), X_titles(processes));

        // "Create new chart" on the mariadbd node: a quick chart of its rows only, on Processes one of
        // every process's rows; each follows the updates
        String rows = "select A.time, A.process_mem from sysstat_proc_stats_ts A, sysstat_proc_stats_mrv B"
            + " where A.sysstat_proc_stats_mrv_id = B.id";
        X_assertQuickChart(tree, X_child(processes, "mariadbd"), rows + " and B.process_name = 'mariadbd' order by A.idx");
        X_assertQuickChart(tree, processes, rows + " order by A.idx");
    }

    /** "Create new chart" on the node draws the rows the query gives (process_mem) and follows the updates. */
    private static void X_assertQuickChart(JTree tree, DefaultMutableTreeNode node, String rows) throws Exception
    {
        // later, so that an error dialog does not hold the test
        SwingUtilities.invokeLater(() ->
        {
            tree.setSelectionPath(new TreePath(node.getPath()));
            // The popup belongs to the tree's TreeMouseHandler, found among its mouse listeners;
            // get() throws if none is installed.
            TreeMouseHandler handler = (TreeMouseHandler)Arrays.stream(tree.getMouseListeners()).filter(l -> l instanceof TreeMouseHandler).findFirst().get();
            button(handler.getPopupMenu(), "Create new chart").getAction().actionPerformed(null);
        });
        // The quick chart opens in a frame named "Chart"; the wait ends when one is showing.
        TestDB.waitFor("the chart", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> "Chart".equals(w.getName()) && w.isShowing()));
        JFrame frame = (JFrame)Arrays.stream(Window.getWindows()).filter(w -> "Chart".equals(w.getName()) && w.isShowing()).findFirst().get();
        XYDataset ds = X_chartPanel(frame.getContentPane()).getChart().getXYPlot().getDataset();
        try
        {
            // Series 1 is checked against the query, which gives time and then process_mem.
            X_assertPoints(ds, 1, rows);
            int loaded = ds.getItemCount(1);
            TestDB.waitFor("a new point", () -> ds.getItemCount(1) > loaded);
            X_assertPoints(ds, 1, rows);
        }
        finally
        {
            // Disposing the frame leaves no showing "Chart" window, so the next call finds its own
            // frame.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    private static DefaultMutableTreeNode X_child(DefaultMutableTreeNode parent, String title)
    {
        // Looks the child up by its displayed title; a missing title gives index -1, and
        // getChildAt then throws.
        return (DefaultMutableTreeNode)parent.getChildAt(X_titles(parent).indexOf(title));
    }

    private static List<Object> X_titles(DefaultMutableTreeNode parent)
    {
        List<Object> titles = new ArrayList<Object>();
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            // The node's toString, which gives its user object's text.
            titles.add(parent.getChildAt(i).toString());
        }
        return titles;
    }

    /**
     * Each series of a grouped chart holds, in order, the m4 values of the rows of its m1 value
     * from the start on.
     */
    private static void X_assertGroups(XYDataset ds, long start) throws Exception
    {
        X_onEdt(() ->
        {
            for (int s = 0; s < ds.getSeriesCount(); s++)
            {
                // A key "m4 - a" selects the rows where m1 = 'a' from start on.
                String group = ((String)ds.getSeriesKey(s)).substring("m4 - ".length());
                X_assertPoints(ds, s, "select time, m4 from test_main_ts where time >= ? and m1 = ? order by idx", start, group);
            }
            return null;
        });
    }

    /**
     * The series' points are the first of the rows the query gives, as (time, value).
     */
    private static void X_assertPoints(XYDataset ds, int series, String sql, Object... params) throws Exception
    {
        // A series can lag the table when rows were written after it loaded, so only its first
        // count points are compared. count must lie between 1 and the number of rows: a series of
        // 5 points against 6 rows compares 5.
        int count = ds.getItemCount(series);
        List<Object[]> rows = TestDB.rows(sql, params);
        assertTrue(count > 0 && count <= rows.size());
        for (int i = 0; i < count; i++)
        {
            // Compared as longs, so database and dataset numbers of different types match by
            // value.
            assertEquals(((Number)rows.get(i)[0]).longValue(), ds.getX(series, i).longValue());
            assertEquals(((Number)rows.get(i)[1]).longValue(), ds.getY(series, i).longValue());
        }
    }

    /**
     * A real-time chart of m4 and m5 of the main sub-source, as the chart wizard leaves its context.
     */
    private static WizardContext X_chartContext(String dataset, long start, List<Object> groups, List<Object> filters)
    {
        WizardContext wc = X_context("Chart", "Chart");
        wc.setAttribute("DATASET_ID", dataset);
        wc.setAttribute("CHART_TITLE", dataset);
        wc.setAttribute("START_INTERVAL", new Date(start));
        wc.setAttribute("END_INTERVAL", new Date());
        wc.setAttribute("REALTIME", Boolean.TRUE);
        wc.setAttribute("DELTA", Long.valueOf(0));
        // The lists are copied, so the context does not share the caller's lists.
        wc.setAttribute("FILTERS", filters != null ? new ArrayList<Object>(filters) : new ArrayList<Object>());
        List<Object> counters = new ArrayList<Object>();
        counters.add(new CounterItem(X_counter("m4"), s_main));
        // Without groups, m5 is a second primary counter; with groups only m4 is charted, split by
        // the grouping counters.
        if (groups == null)
        {
            counters.add(new CounterItem(X_counter("m5"), s_main));
        }
        else
        {
            wc.setAttribute("GROUP_COUNTERS", new ArrayList<Object>(groups));
        }
        wc.setAttribute("PRIMARY_COUNTERS", counters);
        return wc;
    }

    private static WizardContext X_context(String chosen, String name)
    {
        // CHOSEN_COMPONENT picks the kind of view, and COMPONENT_NAME the name its source is
        // registered under.
        WizardContext wc = new WizardContext();
        wc.setAttribute("CHOSEN_COMPONENT", chosen);
        wc.setAttribute("COMPONENT_NAME", name);
        wc.setAttribute("DATABASE_ID", PROFILE);
        return wc;
    }

    /**
     * What the selector does for a wizard's context: the source built from it, then its component.
     */
    private static Component X_create(WizardContext wc) throws Exception
    {
        // The selector's answer is split at the first " -> ": the part before names the registered
        // source, and the part after is the component type passed to createObject.
        String[] choice = s_selector.processChoices(wc, null).split(" -> ", 2);
        return X_source(choice[0]).createObject(choice[1], null);
    }

    private static ComponentSource X_source(String name)
    {
        // Null when no source of that name is registered.
        return (ComponentSource)GHViewerClient.INSTANCE.getObjectFactoryMgr().getComponentSources().get(name);
    }

    private static Counter X_counter(String id)
    {
        // The counter is matched by id among the main sub-source's time-series counters.
        return (Counter)Counter.getMatchingCounter(id, s_main.getSubCoreDetail().getTimeSeries());
    }

    private static ChartPanel X_chartPanel(Container chart)
    {
        return find(chart, ChartPanel.class);
    }

    /** The value of the row whose name is key, or null. */
    private static Object X_valueOf(List<Object[]> rows, Comparable key)
    {
        for (Object[] r : rows)
        {
            // r[0] is the group key from the top-N query, and r[1] is its maximum.
            if (r[0].equals(key))
            {
                return r[1];
            }
        }
        return null;
    }

    /** The MRV rows of the main sub-source as "m1/m2/m3@time,m4,m5". */
    private static Set<String> X_mrvRows() throws Exception
    {
        Set<String> rows = new HashSet<String>();
        for (Object[] r : TestDB.rows("select m1, m2, m3, time, m4, m5 from test_main_mrv"))
        {
            rows.add(r[0] + "/" + r[1] + "/" + r[2] + "@" + r[3] + "," + r[4] + "," + r[5]);
        }
        return rows;
    }

    /** The table's rows in the form of X_mrvRows. */
    private static Set<String> X_tableRows(TableModel tm)
    {
        Set<String> rows = new HashSet<String>();
        // col[i] holds the table column of names[i], so the output order follows names whatever
        // the table's order.
        int[] col = new int[6];
        String[] names = {"m1", "m2", "m3", "time", "m4", "m5"};
        for (int c = 0; c < tm.getColumnCount(); c++)
        {
            int i = Arrays.asList(names).indexOf(tm.getColumnName(c));
            if (i >= 0)
            {
                col[i] = c;
            }
        }
        for (int r = 0; r < tm.getRowCount(); r++)
        {
            rows.add(tm.getValueAt(r, col[0]) + "/" + tm.getValueAt(r, col[1]) + "/" + tm.getValueAt(r, col[2]) + "@"
                + ((Date)tm.getValueAt(r, col[3])).getTime() + "," + tm.getValueAt(r, col[4]) + "," + tm.getValueAt(r, col[5]));
        }
        return rows;
    }

    private static List<Object> X_column(List<Object[]> rows, int col)
    {
        List<Object> values = new ArrayList<Object>();
        for (Object[] r : rows)
        {
            values.add(r[col]);
        }
        return values;
    }

    /**
     * Runs the call on the event thread, waits for it, then rethrows on the calling thread
     * whatever it threw. Errors such as AssertionError are kept apart from Exceptions, so a failed
     * assertion inside reaches JUnit as itself and not wrapped by invokeAndWait. The result comes
     * back through a one-element array, since the lambda cannot assign a local.
     */
    private static <T> T X_onEdt(Callable<T> call) throws Exception
    {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        Error[] error = new Error[1];
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                result[0] = call.call();
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
            catch (Error e)
            {
                error[0] = e;
            }
        });
        if (error[0] != null)
        {
            throw error[0];
        }
        if (failure[0] != null)
        {
            throw failure[0];
        }
        // Unchecked, because the array holds Object and the caller's type is only known from the
        // Callable.
        @SuppressWarnings("unchecked")
        T t = (T)result[0];
        return t;
    }
}
