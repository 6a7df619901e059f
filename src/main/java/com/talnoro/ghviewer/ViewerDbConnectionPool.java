/*
 * Connection pool that also builds the application-to-SQL type mappings once it is constructed.
 * Each constructor first lets the base pool set itself up, then calls X_createMappings. That
 * method builds the mappings from this pool and passes the database product name they report back
 * into the pool, and getTypeMappings returns those mappings afterwards.
 */
package com.talnoro.ghviewer;

import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.utils.throwable.GHException;

public class ViewerDbConnectionPool extends DbConnectionPool implements IViewerDbConnectionPool
{
    private ApplicationToSqlTypeMappings m_applicationMappings;

    public ViewerDbConnectionPool(DbConnectionPoolParameters params, DbConnectionFactory factory) throws GHException
    {
        super(params, factory);
        // Must follow the super call, because the mappings are built from this pool.
        X_createMappings();
    }

    public ViewerDbConnectionPool(DbConnectionPoolParameters params, DbConnectionFactory factory, String name) throws GHException
    {
        super(params, factory, name);
        X_createMappings();
    }

    public ViewerDbConnectionPool(DbConnectionPoolParameters params, DbConnectionFactory factory, boolean autoCommit) throws GHException
    {
        // Uses an empty pool name when only the auto-commit choice is given.
        super(params, factory, "", autoCommit);
        X_createMappings();
    }

    /**
     * The mappings get the pool itself, and the product name they report is then set on the pool;
     * a GHException here makes the constructor fail.
     */
    protected void X_createMappings() throws GHException
    {
        m_applicationMappings = new ApplicationToSqlTypeMappings(this);
        this.setDatabaseProductName(m_applicationMappings.getDatabaseProductName());
    }

    public ApplicationToSqlTypeMappings getTypeMappings()
    {
        return m_applicationMappings;
    }
}
