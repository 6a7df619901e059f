/*
 * Creates SQLHandlerImpl instances over a viewer connection pool. That pool either wraps an
 * existing DbConnectionPool or is built from driver, URL, user, password and connection-limit
 * strings. Both entry points pass the pool to X_createSQLHandler. Failures to set up the pool or
 * the handler are rethrown as SQLHandlerFactoryException with a message naming the cause.
 */
package com.talnoro.ghviewer.dictionary.impl;

import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.ViewerDbConnectionPool;
import com.talnoro.ghviewer.ViewerDbConnectionPoolDelegate;
import com.talnoro.ghviewer.dictionary.ISQLHandlerFactory;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.SQLHandlerFactoryException;
import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.utils.password.InvalidPasswordException;
import com.talnoro.utils.password.Password;
import com.talnoro.utils.password.UnknownAlgorithmException;
import com.talnoro.utils.throwable.GHException;

import java.util.logging.Level;

public class SQLHandlerFactoryImpl
implements ISQLHandlerFactory
{
    /**
     * @param p_cnPool
     * @return A new SQLHandler instance based on the supplied connection pool.
     * @throws SQLHandlerFactoryException If we're unable to create a new SQLHandler instance.
     */
    public static SQLHandlerImpl createInstance( DbConnectionPool p_cnPool )
    throws SQLHandlerFactoryException
    {
        try
        {
            // The caller's pool is wrapped, not copied; a GHException at this point becomes a
            // SQLHandlerFactoryException that keeps the original message and cause.
            IViewerDbConnectionPool cnPool = new ViewerDbConnectionPoolDelegate(p_cnPool);
            return X_createSQLHandler(cnPool);
        }
        catch( GHException x )
        {
            throw new SQLHandlerFactoryException( 
                    "Failed to initialise dictionary from database. " + 
                    "Unable to create Database connection pool - " + x.getMessage(),
                    x );
        }
    }
    /**
     * @param p_driver
     * @param p_url
     * @param p_user
     * @param p_password
     * @param p_maxConnections
     * @return A new instance of a SQLHandler
     * @throws SQLHandlerFactoryException if unable to connect or configure database
     */

    public static SQLHandlerImpl createInstance( String p_driver, String p_url, String p_user, String p_password, String p_maxConnections )
    throws SQLHandlerFactoryException
    {
        // First tries to read p_password as an encrypted password; either parse failure is logged
        // as a warning, not thrown.
        Password pw = null;
        try {
            pw = new Password(p_password);
        } catch (final UnknownAlgorithmException e) {
            LOG.log(Level.WARNING, "Failed to create password as text does not appear to be encrytped, assuming password is not encrypted.");
        } catch (final InvalidPasswordException e) {
            LOG.log(Level.WARNING, "Failed to create password as text does not appear to be encrytped, assuming password is not encrypted.");
        }

        // pw is still null only when parsing failed, and then the same text is stored as a plain
        // password, so an unencrypted value still connects.
        if (pw == null) {
            pw = new Password();
            pw.setPassword(p_password);
        }
        // The connection limit is passed on as the raw string, without parsing or range checks
        // here.
        final DbConnectionPoolParameters params = new DbConnectionPoolParameters( p_driver,
                p_url,
                p_user,
                pw,
                null,
                p_maxConnections);

        try
        {
            // Builds a new pool with its own DbConnectionFactory, unlike the other overload, which
            // reuses the caller's pool.
            IViewerDbConnectionPool cnPool = new ViewerDbConnectionPool(
                                                            params,
                                                            new DbConnectionFactory());
            return X_createSQLHandler(cnPool);
        }
        catch( GHException x )
        {
            throw new SQLHandlerFactoryException( "Failed to initialise dictionary from database. Unable to create Database connection pool - " + x.getMessage(), x );
        }
    }

    /**
     * Shared final step for both factory methods: any SQLHandlerException from the handler
     * constructor is rethrown with the pool's database product name added to the message.
     */
    protected static SQLHandlerImpl X_createSQLHandler( IViewerDbConnectionPool p_cnPool )
    throws SQLHandlerFactoryException
    {
        SQLHandlerImpl result = null;

        try
        {
            result = new SQLHandlerImpl( p_cnPool );
        }
        catch( SQLHandlerException x )
        {
            throw new SQLHandlerFactoryException( 
                    "Failed to create SQLHandler for database type: " + p_cnPool.getDatabaseProductName() + 
                    ", reason - " + x.getMessage(), x );
        }

        return result;
    }
}
