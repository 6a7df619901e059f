package com.talnoro.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Prepares connections of a {@link IDbConnectionPool}. Once added to a pool,
 * {@link #initialiseDbPool(Connection)} runs once for the pool and
 * {@link #initialiseDbConnection(Connection)} once for each of its connections.
 */
public abstract class DbConnectionPoolInit
{
    /**
     * Called once for every connection of the pool, before the connection is first handed out with
     * this initialiser in place.
     */
    public abstract void initialiseDbConnection(Connection cn) throws SQLException;

    /**
     * Called once per pool, with the first connection handed out after this initialiser was added.
     */
    public abstract void initialiseDbPool(Connection cn) throws SQLException;
}
