/*
 * Drives the client's server plug-in manager against a server started by the harness, and checks
 * the results both in the database and in the running server. The tests run in name order and
 * share state. t1 opens the manager window, which the later tests reuse. The table row selected in
 * t1 is the one t3 toggles. The datasources row's active flag is set by t1 and cleared by t3. t2
 * and t3 restart the server through the manager and watch its datasources start and stop. t4
 * closes the profile's pool and expects an error dialog instead of the manager.
 */
package com.talnoro.ghviewer.client.serverconfig;

import static com.talnoro.ghviewer.SwingTestUtils.button;
import static com.talnoro.ghviewer.SwingTestUtils.find;
import static com.talnoro.ghviewer.SwingTestUtils.findAll;
import static com.talnoro.ghviewer.SwingTestUtils.waitForWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.Datasource;
import com.talnoro.ghviewer.OldStyleConfigProcessor;
import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.ViewerDbConnectionPool;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.server.GHViewerServer;
import com.talnoro.ghviewer.server.ServerHarness;
import com.talnoro.jdbc.DbConnectionPoolParameters;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The plug-in manager opened from the client's File menu against a running server (from behind its
 * licence check) that has no plug-in enabled yet. Runs under a display.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerConfigTest
{
    /**
     * Plug-in id looked up in column 0 of the manager's table and in the pluginid column of the
     * datasources table.
     */
    private static final String TEST_PLUGIN = "ghviewer.plugin.test";
    /**
     * Name of the database profile stored in the client's registry at setup, picked in the
     * manager's combo box, and removed at teardown.
     */
    private static final String PROFILE = "pluginMgrProfile";

    private static GHViewerServer s_server;
    /**
     * Manager window opened by t1 and used by t2 to t4; teardown disposes it again if it was ever
     * set.
     */
    private static ServerConfig s_serverConfig;

    @BeforeClass
    public static void startServerAndClient() throws Exception
    {
        // A fresh schema and no test_ tables mean that t2's checks for test_..._ts tables and rows
        // can only pass on what this run's datasource writes.
        TestDB.freshSchema();
        TestDB.dropTables("test_");
        s_server = ServerHarness.start(ServerHarness.writeConfig());
        GHViewerClient.main(new String[0]);
        // Running an empty task and waiting for it drains the event queue, so anything main queued
        // on the event thread has run before the profile is stored.
        SwingUtilities.invokeAndWait(() -> { });
        DbConnectionPoolParameters params = TestDB.params("3");
        params.setPoolName(PROFILE);
        GHViewerClient.INSTANCE.getDbProfileRegistry().storeProfile(params);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // Stays null if t1 never got as far as opening the manager, so teardown skips disposing
        // it.
        if (s_serverConfig != null)
        {
            SwingUtilities.invokeAndWait(() -> s_serverConfig.dispose());
        }
        // Removing the profile keeps it out of the client's registry after this class.
        GHViewerClient.INSTANCE.getDbProfileRegistry().removeProfile(PROFILE);
        if (s_server != null)
        {
            ServerHarness.shutdown(s_server);
        }
        TestDB.dropTables("test_");
    }

    @Test
    public void t1TestPluginSavedThroughPluginDialogAndEnabledGivesTheRowsTheServerReads() throws Exception
    {
        // The click is posted and not awaited, so the test thread stays free to wait for the
        // window that the click opens.
        SwingUtilities.invokeLater(
            () -> button(GHViewerClient.s_mainWindow.getJMenuBar().getMenu(0).getPopupMenu(), "Server Plug-in Manager...").doClick());
        s_serverConfig = waitForWindow(ServerConfig.class);
        SwingUtilities.invokeAndWait(() -> find(s_serverConfig, JComboBox.class).setSelectedItem(PROFILE));
        JTable table = find(s_serverConfig, JTable.class);
        // A one-element array lets the event-thread lambda hand the found row index back to the
        // later tasks.
        int[] row = new int[1];
        SwingUtilities.invokeAndWait(() ->
        {
            assertTrue(s_serverConfig.isAdminUser());
            // The server time must look like Date.toString output: two three-letter words, then
            // anything, then a four-digit year.
            assertTrue(X_label(s_serverConfig, "Current Server Time: ").matches("Current Server Time: \\w{3} \\w{3} .*\\d{4}"));
            // Keeps the last row whose column 0 is the test plug-in; if none matches, the row
            // stays 0.
            for (int i = 0; i < table.getRowCount(); i++)
            {
                if (TEST_PLUGIN.equals(table.getValueAt(i, 0)))
                {
                    row[0] = i;
                }
            }
            // Column 5 is read as rendered text; the plug-in has no datasources row yet, so it
            // shows "Not Configured".
            assertEquals("Not Configured", X_cellText(table, row[0], 5));
            table.setRowSelectionInterval(row[0], row[0]);
        });

        SwingUtilities.invokeLater(() -> button(s_serverConfig, "Edit").doClick());
        PluginDialog dialog = waitForWindow(PluginDialog.class);
        SwingUtilities.invokeAndWait(() ->
        {
            // 450 goes into the dialog's formatted field and must come back as updatePeriod in the
            // saved core config.
            find(dialog, JFormattedTextField.class).setValue(Integer.valueOf(450));
            button(dialog, "Save Changes").doClick();
        });
        // Saving stores the plug-in disabled, so the test polls until the datasources row reads
        // 'F'.
        TestDB.waitFor("the plug-in saved disabled", () -> "F".equals(X_active()));
        SwingUtilities.invokeAndWait(() ->
        {
            assertEquals("Disabled", X_cellText(table, row[0], 5));
            // A click two pixels inside the cell in column 4 toggles the active flag; dispatching
            // on the event thread runs the listener before the status check that follows in the
            // same task.
            Rectangle cell = table.getCellRect(row[0], 4, true);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
            assertEquals("Active", X_cellText(table, row[0], 5));
        });
        // Read straight after the click with no polling: the toggle has already written 'T'.
        assertEquals("T", X_active());

        // what the server reads at its start or restart
        ViewerDbConnectionPool pool = TestDB.pool("pluginMgrReader");
        try
        {
            // Reads the enabled datasources from a separate pool in the same way the server does;
            // only the test datasource is enabled.
            Collection<Datasource> datasources = new DBPluginInstancesDetails(pool).getDatasources();
            assertEquals(1, datasources.size());
            Datasource ds = datasources.iterator().next();
            assertEquals("TestDatasource", ds.getName());
            // The core part of the saved state holds the value entered in the dialog; a missing
            // key would read as the default 0.
            Config core = OldStyleConfigProcessor.saveCoreState(ds.saveState(), true);
            assertEquals(450, core.getInt("updatePeriod", 0));
        }
        finally
        {
            pool.close();
        }
    }

    @Test
    public void t2RestartServerMakesTheServerStartTheEnabledDatasource() throws Exception
    {
        // The server started before the plug-in was enabled, so it runs no datasource until it is
        // restarted.
        assertTrue(ServerHarness.plugins(s_server).getDatasources().isEmpty());
        SwingUtilities.invokeLater(() -> button(s_serverConfig, "Restart Server").doClick());
        // The restart is acknowledged by a dialog titled "Restart registered"; it is disposed so
        // that a later wait for a JDialog cannot find it.
        JDialog done = waitForWindow(JDialog.class, "Restart registered");
        SwingUtilities.invokeAndWait(() -> done.dispose());

        // The restart completes asynchronously, so the datasource count is polled until it reaches
        // one.
        TestDB.waitFor("the datasource started", () -> ServerHarness.plugins(s_server).getDatasources().size() == 1);
        assertEquals("TestDatasource", ServerHarness.plugins(s_server).getDatasources().iterator().next().getName());
        // started: its rows arrive in its time series table
        TestDB.waitFor("its time series table", () -> TestDB.count("select count(*) from information_schema.tables where table_schema = '" + TestDB.NAME
            + "' and table_name like 'test\\_%\\_ts'") > 0);
        // Rows prove that the datasource is running and storing samples, not merely registered.
        TestDB.waitFor("rows in its time series table", () -> X_countTsRows() > 0);
    }

    @Test
    public void t3RestartAfterDisablingStopsTheDatasource() throws Exception
    {
        JTable table = find(s_serverConfig, JTable.class);
        SwingUtilities.invokeAndWait(() ->
        {
            // Relies on the row selection that t1 made still being in place.
            int row = table.getSelectedRow();
            Rectangle cell = table.getCellRect(row, 4, true);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
        });
        // The click clears the flag at once, so the database already reads 'F'.
        assertEquals("F", X_active());
        SwingUtilities.invokeLater(() -> button(s_serverConfig, "Restart Server").doClick());
        JDialog done = waitForWindow(JDialog.class, "Restart registered");
        SwingUtilities.invokeAndWait(() -> done.dispose());

        // After this restart the server must be running no datasource at all.
        TestDB.waitFor("the datasource stopped", () -> ServerHarness.plugins(s_server).getDatasources().isEmpty());
    }

    @Test
    public void t4ManagerOfAProfileWhoseDatabaseFailsSaysSoInsteadOfOpening() throws Exception
    {
        // The old manager is disposed so that the menu opens a new one, and the profile's pool is
        // closed so that loading its plug-ins fails.
        SwingUtilities.invokeAndWait(() -> s_serverConfig.dispose());
        GHViewerClient.INSTANCE.getDbProfileRegistry().getDbPool(PROFILE).close();
        SwingUtilities.invokeLater(
            () -> button(GHViewerClient.s_mainWindow.getJMenuBar().getMenu(0).getPopupMenu(), "Server Plug-in Manager...").doClick());
        // Instead of the manager, an error dialog titled "Failed to load plugins" must appear.
        JDialog error = waitForWindow(JDialog.class, "Failed to load plugins");
        SwingUtilities.invokeAndWait(() -> error.dispose());
    }

    private static String X_active() throws Exception
    {
        List<Object[]> rows = TestDB.rows("select active from datasources where pluginid = ?", TEST_PLUGIN);
        // Null when the plug-in has no datasources row; callers compare with "F".equals or
        // assertEquals, which both handle null.
        return rows.isEmpty() ? null : (String)rows.get(0)[0];
    }

    private static long X_countTsRows() throws Exception
    {
        long rows = 0;
        // The pattern escapes each underscore with a backslash so that it matches literally, as
        // the information_schema query in t2 does.
        try (Connection cn = TestDB.connect();
            ResultSet rs = cn.getMetaData().getTables(TestDB.NAME, null, "test\\_%\\_ts", new String[] {"TABLE"}))
        {
            while (rs.next())
            {
                // Sums the row counts of every matching time series table.
                rows += TestDB.count("select count(*) from " + rs.getString("TABLE_NAME"));
            }
        }
        return rows;
    }

    private static String X_cellText(JTable table, int row, int col)
    {
        // prepareRenderer returns the component as it would be drawn, so the test reads the shown
        // status text rather than the model value; the cast expects a JLabel renderer.
        Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
        return ((JLabel)c).getText();
    }

    private static String X_label(Container root, String prefix)
    {
        // Returns the text of the first label that starts with the prefix, or null if no label
        // does.
        for (JLabel l : findAll(root, JLabel.class))
        {
            if (l.getText() != null && l.getText().startsWith(prefix))
            {
                return l.getText();
            }
        }
        return null;
    }
}
