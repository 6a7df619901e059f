/*
 * Wraps an IDbConnectionPool and forwards each pool method to it unchanged, adding only an
 * ApplicationToSqlTypeMappings built from the wrapped pool. The constructor builds the mappings
 * first, then passes their database product name to the wrapped pool's setDatabaseProductName.
 * Callers can therefore use this object anywhere a pool is expected and also get type mappings.
 */
package com.talnoro.ghviewer;

import com.talnoro.jdbc.DbConnectionFactory;
import com.talnoro.jdbc.DbConnectionPoolInit;
import com.talnoro.jdbc.DbConnectionPoolParameters;
import com.talnoro.jdbc.IDbConnectionPool;
import com.talnoro.utils.throwable.GHException;

import java.sql.Connection;
import java.sql.SQLException;

public class ViewerDbConnectionPoolDelegate implements IViewerDbConnectionPool
{
	private final IDbConnectionPool        delegate;

	private final ApplicationToSqlTypeMappings typeMappings;

	public ViewerDbConnectionPoolDelegate(IDbConnectionPool delegate) throws GHException {
		this.delegate = delegate;
		// The mappings must exist before the next line, which reads the product name from them. A
		// GHException raised while building them propagates out of the constructor.
		this.typeMappings = new ApplicationToSqlTypeMappings(this.delegate);
		this.setDatabaseProductName(this.typeMappings.getDatabaseProductName());
	}

	@Override
	public void addConnectionInitialiser(DbConnectionPoolInit init) {
		this.delegate.addConnectionInitialiser(init);
	}

	@Override
	public void removeDeadConnection(Connection connection) {
		this.delegate.removeDeadConnection(connection);
	}

	@Override
	public void releaseConnection(Connection connection) {
		this.delegate.releaseConnection(connection);
	}

	@Override
	public void close() {
		this.delegate.close();
	}

	@Override
	public DbConnectionPoolParameters getParameters() {
		return this.delegate.getParameters();
	}

	@Override
	public String getDatabaseId() {
		return this.delegate.getDatabaseId();
	}

	@Override
	public void setDatabaseProductName(String dbType) {
		this.delegate.setDatabaseProductName(dbType);
	}

	@Override
	public String getDatabaseProductName() {
		return this.delegate.getDatabaseProductName();
	}

	@Override
	public DbConnectionFactory getConnectionFactory() {
		return this.delegate.getConnectionFactory();
	}

	@Override
	public ApplicationToSqlTypeMappings getTypeMappings() {
		// Returns the one instance built in the constructor, not a new one per call.
		return this.typeMappings;
	}

	@Override
	public Connection getConnection() throws ClassNotFoundException, SQLException {
		return this.delegate.getConnection();
	}

}
