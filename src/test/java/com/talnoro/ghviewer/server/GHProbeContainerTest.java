package com.talnoro.ghviewer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.nls.GHMessages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The probe container started from its main in a child JVM, as a user would, since its usage and
 * shutdown end the process.
 */
public class GHProbeContainerTest
{
    private static final long INSTANCE_ID = 4711;
    private static final String CONTAINER_URL = "http://localhost/probeContainer1";

    @Test
    public void standAloneRunStoresRowsWithTheInstanceId() throws Exception
    {
        TestDB.freshSchema();
        TestDB.dropTables("test_");
        File dir = Files.createTempDirectory("probe").toFile();
        File xml = new File(dir, "probe.xml");
        Files.writeString(xml.toPath(), "<performanceTest id=\"" + INSTANCE_ID + "\">"
            + "<database driverClass=\"com.mysql.cj.jdbc.Driver\" url=\"" + TestDB.URL + "\" user=\"" + TestDB.USER
            + "\" password=\"\"/><probeContainers><probeContainer url=\"" + CONTAINER_URL + "\">"
            + "<probeConfig id=\"ghviewer.plugin.test\"><TestDatasource name=\"TestDatasource\"/></probeConfig>"
            + "</probeContainer></probeContainers></performanceTest>", StandardCharsets.UTF_8);
        File cfg = new File(dir, "Probe.config");
        Files.writeString(cfg.toPath(), "server.eventmgr.threshold.time=5000\n", StandardCharsets.UTF_8);

        Process probe = X_start(dir, "-s", "-f", xml.getPath(), "-u", CONTAINER_URL, "-i", cfg.getPath());
        try
        {
            long end = System.currentTimeMillis() + 40000;
            while (X_count("test_main_ts", "") == 0 && probe.isAlive() && System.currentTimeMillis() < end)
            {
                Thread.sleep(500);
            }
            for (String table : new String[] {"test_main_ts", "test_first_ts", "test_second_ts"})
            {
                assertTrue(table + " has rows, output:\n" + X_output(dir), X_count(table, "") > 0);
                assertEquals(table + " rows of other instances", 0,
                    X_count(table, " where execution_id is null or execution_id <> " + INSTANCE_ID));
            }
        }
        finally
        {
            probe.destroy();
            probe.waitFor(10, TimeUnit.SECONDS);
            TestDB.dropTables("test_");
        }
    }

    @Test
    public void missingContainerUrlPrintsTheUsage() throws Exception
    {
        File dir = Files.createTempDirectory("probe").toFile();
        Process probe = X_start(dir, "-s", "-f", "probe.xml");
        assertTrue(probe.waitFor(30, TimeUnit.SECONDS));
        String out = X_output(dir);
        assertEquals(out, 1, probe.exitValue());
        assertTrue(out, out.contains(GHMessages.GHProbeContainer_reqUrlInsDef));
        assertTrue(out, out.contains("Usage: Probe [-help] [-c <"));
    }

    private static Process X_start(File p_dir, String... p_args) throws Exception
    {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "com.talnoro.ghviewer.server.GHProbeContainer"));
        cmd.addAll(Arrays.asList(p_args));
        return new ProcessBuilder(cmd).directory(p_dir).redirectErrorStream(true)
            .redirectOutput(new File(p_dir, "out.txt")).start();
    }

    private static String X_output(File p_dir) throws Exception
    {
        return Files.readString(new File(p_dir, "out.txt").toPath());
    }

    private static long X_count(String p_table, String p_where) throws Exception
    {
        try (Connection cn = TestDB.connect(); ResultSet rs = cn.getMetaData().getTables(TestDB.NAME, null, p_table, null))
        {
            if (!rs.next())
            {
                return 0;
            }
        }
        return TestDB.count("select count(*) from " + p_table + p_where);
    }
}
