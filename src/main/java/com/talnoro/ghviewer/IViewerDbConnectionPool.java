/*
 * Connection pool contract that also hands out the application-to-SQL type mappings.
 */
package com.talnoro.ghviewer;

import com.talnoro.jdbc.IDbConnectionPool;

public interface IViewerDbConnectionPool extends IDbConnectionPool
{
    ApplicationToSqlTypeMappings getTypeMappings();
}
