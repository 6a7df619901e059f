/*
 * Checks that testConnection returns the fixed success sentence for a reachable database, and some
 * other non-empty text when the named database does not exist.
 */
package com.talnoro.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DbConnectionFactoryTest
{
    @Test
    public void testConnectionReportsSuccessOrTheDriversMessage()
    {
        DbConnectionFactory factory = new DbConnectionFactory();
        assertEquals("The database connection was made successfully.",
                     factory.testConnection(DbConnectionPoolTest.params(DbConnectionPoolTest.URL, "1")));

        String bad = factory.testConnection(DbConnectionPoolTest.params("jdbc:mysql://127.0.0.1:3306/h3_no_such_db", "1"));
        // Compared only against CONNECTION_OK, because the failure text comes from the driver.
        assertNotEquals(DbConnectionFactory.CONNECTION_OK, bad);
        assertFalse(bad.isEmpty());
    }
}
