/*
 * Tests that ViewerDbConnectionPool reads the database product name and builds a mapping from
 * application type codes to JDBC types and database type names. The test connects with the same
 * local root credentials as TestDB. The pool is closed in finally even when an assertion fails.
 */
package com.talnoro.ghviewer;

import static org.junit.Assert.assertEquals;

import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.jdbc.DriverTemplate;
import com.talnoro.utils.password.Password;

import java.sql.Types;

import org.junit.Test;

public class ViewerDbConnectionPoolTest
{
    @Test
    public void buildsTypeMappingsAndSetsTheProductName() throws Exception
    {
        Password pw = new Password();
        pw.setPassword("");
        DbConnectionPoolParameters params = new DbConnectionPoolParameters(DriverTemplate.MY_SQL.getDriverClass(),
            "jdbc:mysql://127.0.0.1:3306/test", "root", pw, "1");
        ViewerDbConnectionPool pool = new ViewerDbConnectionPool(params, new DbConnectionFactory(), "mappings");
        try
        {
            ApplicationToSqlTypeMappings mappings = pool.getTypeMappings();
            // The product name must be exactly "MySQL", as read through the MySQL driver template.
            assertEquals("MySQL", pool.getDatabaseProductName());
            // Application codes 0, 2 and 4 must map to INTEGER, BIGINT and VARCHAR.
            assertEquals(Types.INTEGER, mappings.getJDBCType(0));
            assertEquals(Types.BIGINT, mappings.getJDBCType(2));
            // Upper-cased so the check does not depend on the case in which the database reports
            // its type names.
            assertEquals("BIGINT", mappings.getDBTypeString(2).toUpperCase());
            assertEquals(Types.VARCHAR, mappings.getJDBCType(4));
        }
        finally
        {
            pool.close();
        }
    }
}
