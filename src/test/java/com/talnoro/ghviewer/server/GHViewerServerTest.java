/*
 * Integration tests that start one shared server with the Test plug-in before any test runs, then
 * check it through the database, the command port and the data port. Tests share s_server and the
 * TestDB helpers. stopServer shuts the shared server down and checks that its running_instance row
 * is gone. It then starts a second server in a child JVM, kills it, and checks that its shutdown
 * hook also cleared the row before the test_ tables are dropped.
 */
package com.talnoro.ghviewer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnoro.ghviewer.Datasource;
import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.api.AlertLevelEnum;
import com.talnoro.ghviewer.exception.GeneralApplicationError;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server run from behind its licence check with the Test plug-in enabled in the database.
 */
public class GHViewerServerTest
{
    /**
     * Shared by all tests; stays null if startup failed, which stopServer checks before its
     * shutdown assertions.
     */
    static GHViewerServer s_server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        s_server = ServerHarness.startWithTestPlugin();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        if (s_server != null)
        {
            ServerHarness.shutdown(s_server);
            // Zero rows means a clean shutdown removed this server's running_instance
            // registration.
            assertEquals(0, TestDB.count("select count(*) from running_instance"));

            // a started server in its own JVM stopped as by CTRL-C: its shutdown hook runs to the end
            File dir = Files.createTempDirectory("server").toFile();
            // The child uses the same test database but ports one above the harness ports, and
            // writes its output to dir so the test can poll it.
            Process server = ServerHarness.startJava(dir, "-Dghviewer.test.db=" + TestDB.NAME,
                "-Dghviewer.test.cmdport=" + (ServerHarness.CMD_PORT + 1), "-Dghviewer.test.dataport=" + (ServerHarness.DATA_PORT + 1),
                ServerHarness.class.getName());
            // Rows are counted only after the child prints STARTED, because registration happens
            // during start.
            TestDB.waitFor("the server's start", () -> ServerHarness.childOutput(dir).contains("STARTED"));
            assertEquals(1, TestDB.count("select count(*) from running_instance"));
            server.destroy();
            // The 30 second bound keeps the class from hanging if the shutdown hook never
            // finishes.
            assertTrue("the server's process ended", server.waitFor(30, TimeUnit.SECONDS));
            assertTrue(ServerHarness.childOutput(dir).contains("Shutdown completed"));
            assertEquals(0, TestDB.count("select count(*) from running_instance"));
        }
        // Runs even when the server never started, so leftover test_ tables are still removed.
        TestDB.dropTables("test_");
    }

    @Test
    public void testDatasourceFillsItsTables() throws Exception
    {
        String ts = null;
        String mrv = null;
        // Lists the tables matching test_% and keeps the first name ending in _ts and the first
        // ending in _mrv.
        try (Connection cn = TestDB.connect();
            ResultSet rs = cn.getMetaData().getTables(TestDB.NAME, null, "test_%", new String[] {"TABLE"}))
        {
            while (rs.next())
            {
                String t = rs.getString("TABLE_NAME");
                if (t.endsWith("_ts") && ts == null) ts = t;
                if (t.endsWith("_mrv") && mrv == null) mrv = t;
            }
        }
        assertTrue("data tables created", ts != null && mrv != null);
        // Effectively final copies, because the lambda below cannot capture ts and mrv, which are
        // reassigned in the loop.
        String tsTable = ts;
        String mrvTable = mrv;
        TestDB.waitFor("rows in both tables",
            () -> TestDB.count("select count(*) from " + tsTable) > 0 && TestDB.count("select count(*) from " + mrvTable) > 0);
        assertTrue(TestDB.count("select count(*) from " + ts) > 0);
        assertTrue(TestDB.count("select count(*) from " + mrv) > 0);
    }

    @Test
    public void commandPortAnswersTimeAndConnectionString() throws Exception
    {
        // Expects a three-letter day word and a three-letter month word, ending in a four-digit
        // year.
        assertTrue(command("CURR_TIME").matches("\\w{3} \\w{3} .*\\d{4}"));
        assertEquals(TestDB.URL + "/" + TestDB.USER, command("DB_CONN_STR"));
    }

    @Test
    public void dataPortSendsStatusAndUpdates() throws Exception
    {
        try (Socket s = new Socket(InetAddress.getLocalHost(), ServerHarness.DATA_PORT))
        {
            // The timeout makes readLine fail instead of blocking forever; a closed stream returns
            // null, and the match call on it fails the test.
            s.setSoTimeout(15000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            boolean status = false;
            boolean update = false;
            while (!(status && update))
            {
                String line = in.readLine();
                // The status line has the form STATUS:0:<digits>, and update lines have the form
                // <digits>~<digits>, such as 1~2.
                status |= line.matches("STATUS:0:\\d+");
                update |= line.matches("\\d+~\\d+");
            }
        }
    }

    @Test
    public void updateReachesTheOtherDataClientsWhenOneHasFailed() throws Exception
    {
        // A separate manager on ports two above the harness ports, so it does not clash with the
        // shared server.
        SocketCommsMgr comms = new SocketCommsMgr(ServerHarness.CMD_PORT + 2, ServerHarness.DATA_PORT + 2);
        // Reflection exposes the private map of accepted data channels; every read of it below
        // locks the map itself.
        Field field = SocketCommsMgr.class.getDeclaredField("m_dataSockets");
        field.setAccessible(true);
        Map<?, ?> clients = (Map<?, ?>)field.get(comms);
        try (Socket a = new Socket(InetAddress.getLocalHost(), ServerHarness.DATA_PORT + 2);
            Socket b = new Socket(InetAddress.getLocalHost(), ServerHarness.DATA_PORT + 2))
        {
            // Waits until the manager has accepted and registered both clients.
            TestDB.waitFor("both data clients", () -> X_size(clients) == 2);
            SocketChannel failed;
            synchronized (clients)
            {
                failed = (SocketChannel)clients.keySet().iterator().next();
            }
            // The server-side channel's remote port equals a client's local port, which identifies
            // the client on the other end.
            Socket other = failed.socket().getPort() == a.getLocalPort() ? b : a;
            failed.close();

            comms.sendUpdateNotifications("1~2\n");
            other.setSoTimeout(15000);
            assertEquals("1~2", new BufferedReader(new InputStreamReader(other.getInputStream())).readLine());
            // Only one entry remains, so the send removed the closed channel but still delivered
            // to the other client.
            assertEquals(1, X_size(clients));
        }
        finally
        {
            comms.shutdown();
        }
    }

    private static int X_size(Map<?, ?> clients)
    {
        synchronized (clients)
        {
            return clients.size();
        }
    }

    @Test
    public void datasourceAlertBecomesPluginAlertRow() throws Exception
    {
        Datasource ds = ServerHarness.plugins(s_server).getDatasources().iterator().next();
        ds.onAlert(AlertLevelEnum.MEDIUM, "disk nearly full");
        // A datasource alert is stored with a null triggerid, a lowercase level and acknowledged
        // set to N.
        TestDB.waitFor("the alert row", () -> TestDB.count("select count(*) from rulesalertstatus where triggerid is null "
            + "and message = 'disk nearly full' and alert_level = 'medium' and acknowledged = 'N'") > 0);
    }

    @Test
    public void secondInstanceIsRefusedWhileTheFirstAnswers() throws Exception
    {
        GHViewerServer second = ServerHarness.create(ServerHarness.writeConfig());
        try
        {
            // Must throw while the shared server is registered and answering.
            second.checkAndLogProcess();
            fail("a second instance was accepted");
        }
        catch (GeneralApplicationError e)
        {
            assertTrue(e.getMessage().contains("already running"));
        }
        // The refused instance added no running_instance row.
        assertEquals(1, TestDB.count("select count(*) from running_instance"));
    }

    static String command(String cmd) throws Exception
    {
        // Opens one connection per command and sends the command text with no line ending. It
        // returns the first reply line, or fails after 5 seconds.
        try (Socket s = new Socket(InetAddress.getLocalHost(), ServerHarness.CMD_PORT))
        {
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            out.write(cmd.getBytes());
            out.flush();
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }
}
