package com.talnoro.ghviewer;

import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.jdbc.DriverTemplate;
import com.talnoro.utils.password.Password;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the local MariaDB (127.0.0.1:3306, root, empty password). The database is "test",
 * or the one named by the system property ghviewer.test.db.
 */
public class TestDB
{
    public static final String NAME = System.getProperty("ghviewer.test.db", "test");
    public static final String URL = "jdbc:mysql://127.0.0.1:3306/" + NAME;
    public static final String USER = "root";
    private static final Pattern DELIMITER = Pattern.compile("(?i)\\s*delimiter\\s+(\\S+)\\s*");

    public static DbConnectionPoolParameters params(String poolSize) throws Exception
    {
        Password pw = new Password();
        pw.setPassword("");
        return new DbConnectionPoolParameters(DriverTemplate.MY_SQL.getDriverClass(), URL, USER, pw, poolSize);
    }

    public static ViewerDbConnectionPool pool(String name) throws Exception
    {
        return new ViewerDbConnectionPool(params("3"), new DbConnectionFactory(), name);
    }

    public static Connection connect() throws SQLException
    {
        return DriverManager.getConnection(URL, USER, "");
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
            for (String line : script.split("\r?\n"))
            {
                Matcher m = DELIMITER.matcher(line);
                if (m.matches())
                {
                    delimiter = m.group(1);
                    continue;
                }
                if (line.trim().startsWith("--"))
                {
                    continue;
                }
                sql.append(line).append('\n');
                String text = sql.toString().trim();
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
                st.execute("delete from " + table);
            }
        }
    }

    /** Drops the data tables whose names start with the prefix. */
    public static void dropTables(String prefix) throws SQLException
    {
        try (Connection cn = connect(); Statement st = cn.createStatement())
        {
            java.util.List<String> names = new java.util.ArrayList<String>();
            try (java.sql.ResultSet rs = cn.getMetaData().getTables(NAME, null, prefix + "%", new String[] {"TABLE"}))
            {
                while (rs.next())
                {
                    names.add(rs.getString("TABLE_NAME"));
                }
            }
            st.execute("set foreign_key_checks=0");
            for (String t : names)
            {
                st.execute("drop table if exists " + t);
            }
            st.execute("set foreign_key_checks=1");
        }
    }
}
