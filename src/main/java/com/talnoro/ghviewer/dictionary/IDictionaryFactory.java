/*
 * Builds dictionaries either from a configuration alone or from a configuration plus a database
 * connection pool, and exposes the plugin repository they draw on.
 */
package com.talnoro.ghviewer.dictionary;

import com.talnoro.config.Config;
import com.talnoro.jdbc.DbConnectionPool;

public interface IDictionaryFactory {

	public abstract IDictionary createDictionaryInstance(Config config) throws DictionaryFactoryException;

	public abstract IDictionary createDictionaryInstance(Config config, DbConnectionPool connectionPool) throws DictionaryFactoryException;

	public abstract IDictionaryPluginRepository getPluginRepository();

}
