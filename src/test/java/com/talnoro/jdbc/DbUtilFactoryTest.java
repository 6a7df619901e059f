/*
 * Checks the column map that the table utilities build from database metadata: column names in
 * table order, each mapped to its java.sql.Types code, and an empty map for a table that does not
 * exist. Both tables are created and dropped on one direct connection.
 */
package com.talnoro.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class DbUtilFactoryTest
{
    @Test
    public void columnMapIsInTableOrderAndEmptyForAMissingTable() throws Exception
    {
        try (Connection cn = new DbConnectionFactory().createConnection(DbConnectionPoolTest.params(DbConnectionPoolTest.URL, "1"));
             Statement st = cn.createStatement())
        {
            st.execute("create table h3_cols (zed int, name varchar(10), amount double)");
            // '_' in a table name is a pattern character; this table must not be mixed in.
            st.execute("create table h3xcols (other int)");
            try
            {
                DatabaseMetaData md = cn.getMetaData();
                // Asked for in upper case although created in lower case, so the lookup has to
                // find the table despite the difference in case.
                Map<String, Integer> cols = DbUtilFactory.getDbTableUtils(md).getColumnMap(md, "H3_COLS", null);
                assertEquals(Arrays.asList("zed", "name", "amount"), new ArrayList<String>(cols.keySet()));
                assertEquals(Arrays.asList(Types.INTEGER, Types.VARCHAR, Types.DOUBLE), new ArrayList<Integer>(cols.values()));

                // A missing table gives an empty map, not null and not an exception.
                assertTrue(DbUtilFactory.getDbTableUtils(md).getColumnMap(md, "h3_no_such_table", null).isEmpty());
            }
            finally
            {
                st.execute("drop table h3_cols");
                st.execute("drop table h3xcols");
            }
        }
    }
}
