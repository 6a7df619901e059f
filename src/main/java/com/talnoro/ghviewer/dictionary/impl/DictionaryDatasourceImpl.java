/*
 * Wraps the low-level Datasource, which a plugin's factory creates from a configuration, in the
 * dictionary model. The constructor turns each sub-core detail into a subsource stored by its
 * unique id and links every later one to the first as its parent. Dynamic counters, context and
 * series data are delegated to the wrapped datasource; dynamic counter lookup borrows a connection
 * from the dictionary's SQL handler pool and hands it back in a finally block.
 */
package com.talnoro.ghviewer.dictionary.impl;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.Datasource;
import com.talnoro.ghviewer.DatasourceFactory;
import com.talnoro.ghviewer.FatalDatasourceException;
import com.talnoro.ghviewer.IViewerDbConnectionPool;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.api.ContextAware;
import com.talnoro.ghviewer.api.IDatasource;
import com.talnoro.ghviewer.dictionary.ICounterProvider;
import com.talnoro.ghviewer.dictionary.IDictionary;
import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionaryDatasource;
import com.talnoro.ghviewer.dictionary.IDictionaryPlugin;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DictionaryDatasourceImpl implements IDictionaryDatasource {

	private final Datasource m_datasource;
	/**
	 * Keyed by SubCoreDetail.uniqueId; a repeated id replaces the earlier entry, and being a
	 * HashMap, iteration order is not the detail order.
	 */
	private final Map<String, DictionarySubsourceImpl> m_subsources = new HashMap<String, DictionarySubsourceImpl>();
	private final IDictionaryPlugin m_plugin;
	private final IDictionary m_dictionary;

	public DictionaryDatasourceImpl(IDictionary dictionary, DictionaryPluginImpl plugin, DatasourceFactory datasourceFactory, Config config) throws DictionaryDatasourceException {
		m_dictionary = dictionary;
		m_plugin = plugin;
				
		try {
			m_datasource = datasourceFactory.createDatasource(config);
		} catch (FatalDatasourceException e) {
			// The flag is true only when the factory failure was caused by a NoClassDefFoundError.
			throw new DictionaryDatasourceException(e, e.getCause() instanceof java.lang.NoClassDefFoundError);
		}
		
		// the first subsource becomes the parent of all later ones
		DictionarySubsourceImpl parentSource = null;
		for (SubCoreDetail subCore : m_datasource.getAllSubCoreDetails()) {
			// Example: details A, B, C give A a null parent, and B and C the parent A; the first
			// subsource stays the parent even if its map entry is later replaced.
			DictionarySubsourceImpl dictionarySubsource = new DictionarySubsourceImpl(parentSource, dictionary, this, subCore);
			if (parentSource == null) {
				parentSource = dictionarySubsource;
			}
			m_subsources.put(subCore.uniqueId, dictionarySubsource);
		}
	}
	
	public Collection<IDictionarySubsource> getSubsources() {
		// Read-only view backed by the map, so it reflects the map's current content.
		return Collections.unmodifiableCollection(m_subsources.values());
	}

	public String getUniqueName() {
		return m_datasource.getName();
	}
	
	public Collection<IDictionaryCounter> getDynamicCounters(IDictionarySubsource subsource) {
		if (m_datasource.getWrappedDatasource() instanceof ICounterProvider) {
			ICounterProvider dynamicCounterProvider = (ICounterProvider) m_datasource.getWrappedDatasource();
			
			// The dictionary's handler must be an SQLHandlerImpl here, otherwise the cast throws
			// ClassCastException.
			SQLHandlerImpl sqlHandler = (SQLHandlerImpl) m_dictionary.getSQLHandler();
			IViewerDbConnectionPool pool = sqlHandler.getConnectionPool();
						
			Connection connection = null;
			try {
				connection = pool.getConnection();

				// Returning inside the try still runs the finally block, so the connection goes
				// back to the pool.
				return dynamicCounterProvider.getCounters(subsource, connection);
			} catch (ClassNotFoundException e) {
				// Failures are only logged and fall through to the empty list, so callers cannot
				// tell a failed lookup from having no dynamic counters.
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
			} catch (SQLException e) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
			} finally {
				// Null when getConnection itself failed, in which case there is nothing to
				// release.
				if (connection != null) {
					pool.releaseConnection(connection);
				}
			}
		} 
		
		return Collections.emptyList();
	}

	public void setContext(List<Long> context) {
		// When the wrapped datasource is not ContextAware, the context is silently ignored.
		if (m_datasource.getWrappedDatasource() instanceof ContextAware) {
			IDatasource dataSource = m_datasource.getWrappedDatasource();
			((ContextAware) dataSource).setContext(context);
		}
	}
	
	@Override
	public String toString() {
		return getClass().getName() + " datasource={" + m_datasource + "} subsources=" + m_subsources;
	}

	@Override
	public Datasource getDatasource() {
		return m_datasource;
	}

	@Override
	public IDictionaryPlugin getPlugin() {
		return m_plugin;
	}

	@Override
	public Collection<TimeSeriesData> getSeriesData(Connection conn,
			IDictionarySubsource src, Collection<IDictionaryCounter> counters,
			Series1D series, long start, long finish, long instanceId,
			long source, TimeSeriesData minTSDatapoints)
			throws SQLHandlerException {
		
		// The argument named source fills the interface's interval slot and is passed on
		// unchanged, as are all the others.
		return m_datasource.getSeriesData(conn, src, counters, series, start, finish, instanceId, source, minTSDatapoints);
	}
	
}
