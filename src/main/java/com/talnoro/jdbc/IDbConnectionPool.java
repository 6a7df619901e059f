/*
 * Declares the contract of a JDBC connection pool for one database: connections are borrowed and
 * returned in pairs, broken ones are removed, initialisers are registered and the pool is closed
 * when done. It also carries the pool's parameters, connection factory, name and a settable
 * database product name.
 */
package com.talnoro.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pool of JDBC connections to one database. A connection taken with {@link #getConnection()} must be
 * handed back with {@link #releaseConnection(Connection)}.
 */
public interface IDbConnectionPool
{
    /**
     * Borrows a connection, opening a new one while the pool is below its maximum.
     *
     * @return the connection, or null when every connection stayed busy until the wait timed out.
     */
    Connection getConnection() throws ClassNotFoundException, SQLException;

    /**
     * Hands a connection back to the pool as it is: it is neither committed, rolled back nor closed.
     */
    void releaseConnection(Connection connection);

    /**
     * Closes a connection that no longer works and takes it out of the pool.
     */
    void removeDeadConnection(Connection connection);

    /**
     * Adds an initialiser; it runs once for the pool and once on every connection.
     */
    void addConnectionInitialiser(DbConnectionPoolInit init);

    /**
     * Closes every connection; the pool can not be used afterwards.
     */
    void close();

    DbConnectionPoolParameters getParameters();

    DbConnectionFactory getConnectionFactory();

    /** The name of the pool, which identifies the database in the application. */
    String getDatabaseId();

    /**
     * Stores the product name that getDatabaseProductName returns.
     */
    void setDatabaseProductName(String dbType);

    String getDatabaseProductName();
}
