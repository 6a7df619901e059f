/*
 * Shared fixture for tests that run against a real MariaDB database. It builds pools or raw JDBC
 * connections with fixed credentials, runs queries into plain row arrays, and polls for
 * conditions. freshSchema replays the shipped schema script and empties every fixed table.
 * dropTables removes tables by name prefix. storingListener wires datasource events into
 * DBSchemaMgr the way production code does, so tests can follow data from an event into the tables
 * these helpers query.
 */
package com.talnoro.ghviewer;

import static org.junit.Assert.assertTrue;

import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.jdbc.DriverTemplate;
import com.talnoro.utils.password.Password;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the local MariaDB (127.0.0.1:3306, root, empty password). The database is "test",
 * or the one named by the system property ghviewer.test.db.
 */
public class TestDB
{
    /**
     * The property is read once when the class loads, so it must be set before any test touches
     * TestDB.
     */
    public static final String NAME = System.getProperty("ghviewer.test.db", "test");
    public static final String URL = "jdbc:mysql://127.0.0.1:3306/" + NAME;
    public static final String USER = "root";
    /**
     * Matches a whole line such as "DELIMITER $$", in any case and with surrounding spaces; group
     * 1 is the new delimiter.
     */
    private static final Pattern DELIMITER = Pattern.compile("(?i)\\s*delimiter\\s+(\\S+)\\s*");

    public static DbConnectionPoolParameters params(String poolSize) throws Exception
    {
        Password pw = new Password();
        pw.setPassword("");
        return new DbConnectionPoolParameters(DriverTemplate.MY_SQL.getDriverClass(), URL, USER, pw, poolSize);
    }

    public static ViewerDbConnectionPool pool(String name) throws Exception
    {
        // Pool size "3" for every named pool built here.
        return new ViewerDbConnectionPool(params("3"), new DbConnectionFactory(), name);
    }

    public static Connection connect() throws SQLException
    {
        // Opens a new connection that bypasses any pool; each caller must close it.
        return DriverManager.getConnection(URL, USER, "");
    }

    /**
     * The first column of the query's first row as a number, as of a select count(*); the values
     * are bound to the query's ? in their order.
     */
    public static long count(String sql, Object... values) throws SQLException
    {
        // An empty result makes get(0) throw. Casting to Number accepts any numeric type the
        // driver returns for the column.
        return ((Number)rows(sql, values).get(0)[0]).longValue();
    }

    /**
     * The rows of the query, each as its column values (getObject); the values are bound to the
     * query's ? in their order.
     */
    public static List<Object[]> rows(String sql, Object... values) throws SQLException
    {
        List<Object[]> rows = new ArrayList<Object[]>();
        try (Connection cn = connect(); PreparedStatement ps = cn.prepareStatement(sql))
        {
            for (int i = 0; i < values.length; i++)
            {
                // JDBC parameter indexes start at 1, so values[0] binds the first '?'.
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++)
                    {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Waits up to 20 s for the condition to hold, failing with "waited for " + what. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call())
        {
            // The condition is always evaluated at least once. The assertion fails only when the
            // condition is still false once 20 s have passed, with polls every 100 ms.
            assertTrue("waited for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    /**
     * A listener that stores each data event through the schema manager under the instance id
     * (null: none), as the server and the probe container do, and adds each alert to the list.
     */
    public static DatasourceEventListener storingListener(final DBSchemaMgr mgr, final Long instance,
        final List<DatasourceAlertEvent> alerts)
    {
        return new DatasourceEventListener()
        {
            @Override
            public void onDatasourceData(DatasourceDataEvent event)
            {
                try
                {
                    mgr.persistToDB(event, instance, null);
                }
                catch (Exception e)
                {
                    // onDatasourceData cannot throw checked exceptions, so failures are wrapped
                    // and thrown to whatever delivers the event.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onDatasourceError(DatasourceErrorEvent event)
            {
            }

            @Override
            public void onDatasourceAlert(DatasourceAlertEvent event)
            {
                alerts.add(event);
            }
        };
    }

    /** Creates the fixed tables from the shipped schema script and empties them. */
    public static void freshSchema() throws Exception
    {
        String script;
        try (InputStream in = TestDB.class.getResourceAsStream("/sql/ghviewer-mysql.sql"))
        {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection cn = connect(); Statement st = cn.createStatement())
        {
            // Statements end with the delimiter, ';' unless a "delimiter" line (as the mysql client
            // reads it) sets another, as around the flex procedures.
            String delimiter = ";";
            StringBuilder sql = new StringBuilder();
            // Splits on LF or CRLF, so the script may use either line ending.
            for (String line : script.split("\r?\n"))
            {
                Matcher m = DELIMITER.matcher(line);
                if (m.matches())
                {
                    delimiter = m.group(1);
                    // Delimiter lines set how later statements end and are never sent to the
                    // server.
                    continue;
                }
                // Only whole-line "--" comments are dropped; a comment after code on the same line
                // stays in the statement.
                if (line.trim().startsWith("--"))
                {
                    continue;
                }
                sql.append(line).append('\n');
                String text = sql.toString().trim();
                // The trimmed buffer is checked after each line. With delimiter "$$", a procedure
                // body with inner ';' lines keeps growing until a line ending in "$$", then runs
                // without that suffix. Text after the last delimiter is never executed.
                if (text.endsWith(delimiter))
                {
                    st.execute(text.substring(0, text.length() - delimiter.length()));
                    sql.setLength(0);
                }
            }
            for (String table : new String[] {"plugins", "datasources", "datasource_configs", "running_instance",
                "rulesconfig", "rulestriggerstatus", "rulesalertstatus", "rulesalertgroup", "rulesalertgrouplink",
                "flex_type", "flex_method", "flex_col", "flex_row", "flex_event", "flex_double", "flex_long", "COUNTER_DETAILS", "LOGMEASUREMENT_MRV", "LOGMEASUREMENT_TS"})
            {
                // Rows are deleted rather than tables dropped, so the schema from the script stays
                // in place for the test.
                st.execute("delete from " + table);
            }
        }
    }

    /** Drops the data tables whose names start with the prefix. */
    public static void dropTables(String prefix) throws SQLException
    {
        try (Connection cn = connect(); Statement st = cn.createStatement())
        {
            List<String> names = new ArrayList<String>();
            // The name is a JDBC pattern, so '_' in the prefix also matches any single character,
            // and '%' matches any tail.
            try (ResultSet rs = cn.getMetaData().getTables(NAME, null, prefix + "%", new String[] {"TABLE"}))
            {
                while (rs.next())
                {
                    names.add(rs.getString("TABLE_NAME"));
                }
            }
            // Checks are off on this same connection while dropping, so tables that refer to each
            // other can go in any order; they are turned back on afterwards.
            st.execute("set foreign_key_checks=0");
            for (String t : names)
            {
                st.execute("drop table if exists " + t);
            }
            st.execute("set foreign_key_checks=1");
        }
    }
}
