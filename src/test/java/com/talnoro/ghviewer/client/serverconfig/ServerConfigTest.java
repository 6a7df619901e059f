package com.talnoro.ghviewer.client.serverconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.DBSchemaMgr;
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
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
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
    private static final String TEST_PLUGIN = "ghviewer.plugin.test";
    private static final String PROFILE = "pluginMgrProfile";
    /** The database id the server gives its pool. */
    private static final String SERVER_DB_ID = "default";

    private static GHViewerServer s_server;
    private static ServerConfig s_serverConfig;
    private static boolean s_clientStarted;

    @BeforeClass
    public static void startServerAndClient() throws Exception
    {
        TestDB.freshSchema();
        TestDB.dropTables("test_");
        // A server of an earlier test class in this JVM leaves its schema manager behind, on its
        // closed pool, and keeps the harness ports bound.
        DBSchemaMgr.removeInstance(SERVER_DB_ID);
        s_server = ServerHarness.start(X_configWithOwnPorts());
        // The client of an earlier test class in this JVM is used when there is one.
        s_clientStarted = GHViewerClient.INSTANCE == null;
        if (s_clientStarted)
        {
            GHViewerClient.main(new String[0]);
        }
        SwingUtilities.invokeAndWait(() -> { });
        DbConnectionPoolParameters params = TestDB.params("3");
        params.setPoolName(PROFILE);
        GHViewerClient.INSTANCE.getDbProfileRegistry().storeProfile(params);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        if (s_serverConfig != null)
        {
            SwingUtilities.invokeAndWait(() -> s_serverConfig.dispose());
        }
        GHViewerClient.INSTANCE.getDbProfileRegistry().removeProfile(PROFILE);
        if (s_clientStarted)
        {
            // a later client in this JVM builds its window content afresh
            SwingUtilities.invokeAndWait(() -> GHViewerClient.s_mainWindow.getContentPane().removeAll());
        }
        if (s_server != null)
        {
            ServerHarness.shutdown(s_server);
        }
        DBSchemaMgr.removeInstance(SERVER_DB_ID);
        TestDB.dropTables("test_");
    }

    /**
     * The harness config on the next ports, since a server of an earlier test class in this JVM keeps
     * the harness ports bound.
     */
    private static File X_configWithOwnPorts() throws Exception
    {
        File cfg = ServerHarness.writeConfig();
        String text = Files.readString(cfg.toPath())
            .replace("port.cmd=" + ServerHarness.CMD_PORT + "\n", "port.cmd=" + (ServerHarness.CMD_PORT + 1) + "\n")
            .replace("port.data=" + ServerHarness.DATA_PORT + "\n", "port.data=" + (ServerHarness.DATA_PORT + 1) + "\n");
        Files.writeString(cfg.toPath(), text);
        return cfg;
    }

    @Test
    public void t1TestPluginSavedThroughPluginDialogAndEnabledGivesTheRowsTheServerReads() throws Exception
    {
        SwingUtilities.invokeLater(() -> X_fileMenuItem("Server Plug-in Manager...").doClick());
        s_serverConfig = X_waitForWindow(ServerConfig.class, null);
        SwingUtilities.invokeAndWait(() -> X_find(s_serverConfig, JComboBox.class).get(0).setSelectedItem(PROFILE));
        JTable table = X_find(s_serverConfig, JTable.class).get(0);
        int[] row = new int[1];
        SwingUtilities.invokeAndWait(() ->
        {
            assertTrue(s_serverConfig.isAdminUser());
            assertTrue(X_label(s_serverConfig, "Current Server Time: ").matches("Current Server Time: \\w{3} \\w{3} .*\\d{4}"));
            for (int i = 0; i < table.getRowCount(); i++)
            {
                if (TEST_PLUGIN.equals(table.getValueAt(i, 0)))
                {
                    row[0] = i;
                }
            }
            assertEquals("Not Configured", X_cellText(table, row[0], 5));
            table.setRowSelectionInterval(row[0], row[0]);
        });

        SwingUtilities.invokeLater(() -> X_button(s_serverConfig, "Edit").doClick());
        PluginDialog dialog = X_waitForWindow(PluginDialog.class, null);
        SwingUtilities.invokeAndWait(() ->
        {
            X_find(dialog, JFormattedTextField.class).get(0).setValue(Integer.valueOf(450));
            X_button(dialog, "Save Changes").doClick();
        });
        X_waitUntil(() -> "F".equals(X_active()));
        SwingUtilities.invokeAndWait(() ->
        {
            assertEquals("Disabled", X_cellText(table, row[0], 5));
            Rectangle cell = table.getCellRect(row[0], 4, true);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
            assertEquals("Active", X_cellText(table, row[0], 5));
        });
        assertEquals("T", X_active());

        // what the server reads at its start or restart
        ViewerDbConnectionPool pool = TestDB.pool("pluginMgrReader");
        try
        {
            Collection<Datasource> datasources = new DBPluginInstancesDetails(pool).getDatasources();
            assertEquals(1, datasources.size());
            Datasource ds = datasources.iterator().next();
            assertEquals("TestDatasource", ds.getName());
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
        assertTrue(ServerHarness.plugins(s_server).getDatasources().isEmpty());
        SwingUtilities.invokeLater(() -> X_button(s_serverConfig, "Restart Server").doClick());
        JDialog done = X_waitForWindow(JDialog.class, "Restart registered");
        SwingUtilities.invokeAndWait(() -> done.dispose());

        X_waitUntil(() -> ServerHarness.plugins(s_server).getDatasources().size() == 1);
        assertEquals("TestDatasource", ServerHarness.plugins(s_server).getDatasources().iterator().next().getName());
        // started: its rows arrive in its time series table
        X_waitUntil(() -> X_count("select count(*) from information_schema.tables where table_schema = '" + TestDB.NAME
            + "' and table_name like 'test\\_%\\_ts'") > 0);
        X_waitUntil(() -> X_countTsRows() > 0);
    }

    private interface Condition
    {
        boolean holds() throws Exception;
    }

    private static void X_waitUntil(Condition c) throws Exception
    {
        long deadline = System.currentTimeMillis() + 20000;
        while (!c.holds())
        {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    private static String X_active() throws Exception
    {
        try (Connection cn = TestDB.connect(); Statement st = cn.createStatement();
            ResultSet rs = st.executeQuery("select active from datasources where pluginid = '" + TEST_PLUGIN + "'"))
        {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static int X_count(String sql) throws Exception
    {
        try (Connection cn = TestDB.connect(); Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(sql))
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static int X_countTsRows() throws Exception
    {
        int rows = 0;
        try (Connection cn = TestDB.connect();
            ResultSet rs = cn.getMetaData().getTables(TestDB.NAME, null, "test\\_%\\_ts", new String[] {"TABLE"}))
        {
            while (rs.next())
            {
                rows += X_count("select count(*) from " + rs.getString("TABLE_NAME"));
            }
        }
        return rows;
    }

    private static String X_cellText(JTable table, int row, int col)
    {
        Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
        return ((JLabel)c).getText();
    }

    private static JMenuItem X_fileMenuItem(String text)
    {
        for (Component c : GHViewerClient.s_mainWindow.getJMenuBar().getMenu(0).getMenuComponents())
        {
            if (c instanceof JMenuItem && text.equals(((JMenuItem)c).getText()))
            {
                return (JMenuItem)c;
            }
        }
        throw new AssertionError("No menu item " + text);
    }

    private static <T extends Window> T X_waitForWindow(Class<T> type, String title) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            for (Window w : Window.getWindows())
            {
                if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(((JDialog)w).getTitle())))
                {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown");
    }

    private static String X_label(Container root, String prefix)
    {
        for (JLabel l : X_find(root, JLabel.class))
        {
            if (l.getText() != null && l.getText().startsWith(prefix))
            {
                return l.getText();
            }
        }
        return null;
    }

    private static AbstractButton X_button(Container root, String text)
    {
        for (AbstractButton b : X_find(root, AbstractButton.class))
        {
            if (text.equals(b.getText()))
            {
                return b;
            }
        }
        throw new AssertionError("No button " + text);
    }

    private static <T> List<T> X_find(Container root, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c))
            {
                found.add(type.cast(c));
            }
            if (c instanceof Container)
            {
                found.addAll(X_find((Container)c, type));
            }
        }
        return found;
    }
}
