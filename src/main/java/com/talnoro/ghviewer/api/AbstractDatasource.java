package com.talnoro.ghviewer.api;

import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.SQLStrategy;
import com.talnoro.ghviewer.dictionary.impl.DictionarySubsourceImpl;
import com.talnoro.ghviewer.dictionary.impl.sqlstrategies.AvailableSeriesStrategy;
import com.talnoro.ghviewer.dictionary.impl.sqlstrategies.CompleteSeriesDataUpdateStrategy;
import com.talnoro.ghviewer.dictionary.impl.sqlstrategies.GetSeriesDataStrategy;
import com.talnoro.ghviewer.dictionary.impl.sqlstrategies.GetSeriesDataSummaryStrategy;
import com.talnoro.ghviewer.dictionary.impl.sqlstrategies.SummarySeriesDataUpdateStrategy;
import com.talnoro.ghviewer.dictionary.series.Series;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.Series2D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An abstract class for Datasources that provides default implementation of common functionality.
 */
public abstract class AbstractDatasource implements IDatasource, IDatasourceListener
{
    /**
     * A HashSet, so registering the same listener twice keeps one entry, and listeners are
     * notified in no set order.
     */
    private final Set<IDatasourceListener> m_updateListeners = new HashSet<IDatasourceListener>();
	private IDatasourceSchemaFactory        m_schemaFactory;
	private IDatasourceDataFactory            m_dataFactory;
	/**
	 * Named after the runtime subclass, not AbstractDatasource.
	 */
	private final Logger   LOG = Logger.getLogger(this.getClass().getName());

	/**
	 * Retrieves the IDatasourceDataFactory for this datasource.
	 * @return the <code>IDatasourceDataFactory</code> for this data source - or null if the
	 * {@link #setDatasourceDataFactory(IDatasourceDataFactory)} has not been called previously.
	 */
	public final IDatasourceDataFactory getDatasourceDataFactory() {
		return this.m_dataFactory;
	}

	/**
	 * Retrieves the IDatasourceSchemaFactory for this datasource.
	 * @return the <code>IDatasourceSchemaFactory</code> for this data source - or null if the
	 * {@link #setDatasourceSchemaFactory(IDatasourceSchemaFactory)} has not been called previously.
	 */
	public final IDatasourceSchemaFactory getDatasourceSchemaFactory() {
		return this.m_schemaFactory;
	}

	/**
	 * Default strategy; the connection is not used, and it gets an empty counter list.
	 */
	protected SQLStrategy<Series2D> getAvailableSeriesStrategy(Connection p_connection, IDictionarySubsource p_subsource, long p_testInstId) throws SQLHandlerException{
		return new AvailableSeriesStrategy(p_subsource, new ArrayList<IDictionaryCounter>(), p_testInstId);
	}

	/**
	 * A null p_data asks for a fresh read, with the counters copied into a new list. A non-null
	 * p_data selects the update strategy, which gets the collection as passed.
	 */
	protected SQLStrategy<List<TimeSeriesData>> getSeriesDataSummaryStrategy(Connection p_connection, IDictionarySubsource p_subsource, Collection<IDictionaryCounter> p_counters, Series1D p_series, long p_start, long p_end, long p_instanceId, long p_interval, TimeSeriesData p_data){
		if (p_data == null){
			return new GetSeriesDataSummaryStrategy(new ArrayList<IDictionaryCounter>(p_counters), p_series, p_subsource, p_start, p_end, p_instanceId, p_interval);
		} else {
			return new SummarySeriesDataUpdateStrategy(p_counters, p_series, p_subsource, p_start, p_end, p_instanceId, p_interval, p_data);
		}
	}
	protected SQLStrategy<List<TimeSeriesData>> getSeriesDataAllStrategy(Connection p_connection, IDictionarySubsource p_subsource, Collection<IDictionaryCounter> p_counters, Series1D p_series, long p_start, long p_end, long p_instanceId, TimeSeriesData p_data){
		if (p_data == null){
			return new GetSeriesDataStrategy(new ArrayList<IDictionaryCounter>(p_counters), p_series, p_subsource, p_start, p_end, p_instanceId);
		} else {
			return new CompleteSeriesDataUpdateStrategy(p_counters, p_series, p_subsource, p_start, p_end, p_instanceId, p_data);
		}
	}

	/**
	 * Sets values into a PreparedStatement using a set of series.
	 * @param values the set of series from which the values are to be gleaned
	 * @param stmt the statement to set the values upon
	 * @param index the 1 up index into which the first series should be applied.
	 * @return the next value of the index. If a null list of series is provided the same
	 * number of index will be returned (no exception thrown)
	 * @throws SQLException
	 */
	protected int setValues(Series1D values, PreparedStatement stmt, int index) throws SQLException {
		// Binds each series' fixed value in order from index. For example, index 1 with three
		// series binds positions 1 to 3 and returns 4.
		if (values != null){
			for (Series value : values.getSeries()){
				stmt.setObject(index ++, value.getFixedValue());
			}
			return index;
		} else {
			return index;
		}
	}

	/**
	 * Picks the strategy for all data when no interval is given, otherwise the summary strategy.
	 * @return The correct SQL strategy.
	 */
	private SQLStrategy<List<TimeSeriesData>> X_getSeriesDataStrategy(Connection p_connection, IDictionarySubsource p_subsource, Collection<IDictionaryCounter> p_counters, Series1D p_series, long p_start, long p_end, long p_instanceId, long p_interval, TimeSeriesData p_data) {
		// An interval of zero or less reads all data; a positive interval reads summaries.
		if(p_interval <= 0l){
			return getSeriesDataAllStrategy(p_connection, p_subsource, p_counters, p_series, p_start, p_end, p_instanceId, p_data);
		} else {
			return getSeriesDataSummaryStrategy(p_connection, p_subsource, p_counters, p_series, p_start, p_end, p_instanceId, p_interval, p_data);
		}
	}

    @Override
	final public void setDatasourceDataFactory(IDatasourceDataFactory factory) {
		this.m_dataFactory = factory;
	}

    @Override
	final public void setDatasourceSchemaFactory(IDatasourceSchemaFactory factory) {
		this.m_schemaFactory = factory;
	}

    @Override
    final public void registerUpdateListener(IDatasourceListener p_listener) {
        m_updateListeners.add(p_listener);
    }

    @Override
    final public void unregisterUpdateListener(IDatasourceListener p_listener) {
        m_updateListeners.remove(p_listener);
    }

    final public Logger getLOG(){
    	return LOG;
    }

    /**
     * The default implementation of this method does nothing and returns null.
     * @see com.talnoro.ghviewer.api.IDatasource#createSchema()
     */
    @Override
    public IDatasourceSchema createSchema() throws ConfigException {
        return null;
    }

    @Override
    public Series2D getAvailableSeries(Connection p_connection, IDictionarySubsource p_subsource, long p_testInstId) throws SQLHandlerException {
		PreparedStatement stmt = null;
		String sql = null;
		try {
			SQLStrategy<Series2D> getAvailableSeriesStrategy = getAvailableSeriesStrategy(p_connection, p_subsource, p_testInstId);
			sql = getAvailableSeriesStrategy.getSQL();
			stmt = p_connection.prepareStatement(sql);
			// -1 means no instance filter, so the value is bound only otherwise. The strategy's
			// SQL must hold a placeholder for it in just that case.
			int inPos = 1;
			if (p_testInstId != -1){
				stmt.setLong(inPos ++, p_testInstId);
			}
	    	ResultSet rs = stmt.executeQuery();
	    	// The result set is closed here, before the statement is closed in the outer finally.
	    	try {
		    	return getAvailableSeriesStrategy.processResultSet(rs);
	    	} finally {
	    		rs.close();
	    	}
		} catch (SQLException e) {
			// sql stays null if getSQL itself fails. A SQLHandlerException from building the
			// strategy passes through unwrapped.
			throw new SQLHandlerException("Failed to retrieve available series: " + sql, e);
		} finally {
			if(stmt != null) {
				try {
					stmt.close();
				} catch (SQLException p_exception) {
					// A close failure is only logged, so it cannot replace the result or the
					// exception already being thrown.
					Logger.getLogger(DictionarySubsourceImpl.class.getName()).log(Level.SEVERE, null, p_exception);
				}
			}
		}
    }

    @Override
    public Collection<TimeSeriesData> getSeriesData(Connection p_connection, IDictionarySubsource p_subsource, Collection<IDictionaryCounter> p_counters, Series1D p_series, long p_start, long p_end, long p_instanceId, long p_interval, TimeSeriesData p_data) throws SQLHandlerException {
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	try {
			SQLStrategy<List<TimeSeriesData>> strategy = X_getSeriesDataStrategy(p_connection, p_subsource, p_counters, p_series, p_start, p_end, p_instanceId, p_interval, p_data);
			stmt = p_connection.prepareStatement(strategy.getSQL());
			// Binding order is the series values, then start, end and instance id, each skipped
			// when -1. Two series with start and end set and an instance of -1 fill positions 1 to
			// 4.
			int nextIndex = setValues(p_series, stmt, 1);
			if (p_start != -1){
				stmt.setLong(nextIndex ++, p_start);
			}
			if (p_end != -1){
				stmt.setLong(nextIndex ++, p_end);
			}
			if (p_instanceId != -1){
				stmt.setLong(nextIndex ++, p_instanceId);
			}
	    	rs = stmt.executeQuery();
			return strategy.processResultSet(rs);
		} catch (SQLException e) {
			throw new SQLHandlerException("Failed to retrieve series data", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					Logger.getLogger(AbstractDatasource.class.getName()).log(Level.SEVERE, null, e);
				}
			}
			if(stmt != null) {
				try {
					stmt.close();
				} catch (SQLException p_exception) {
					Logger.getLogger(AbstractDatasource.class.getName()).log(Level.SEVERE, null, p_exception);
				}
			}
		}
    }

	@Override
    public Series2D getAvailableSeries(Connection connection, IDictionaryCounter counter, long inst) throws SQLHandlerException {
		// Uses the counter's own subsource; a null counter throws NullPointerException.
		return getAvailableSeries(connection, counter.getSubsource(), inst);
    }

	/**
	 * This is the default implementation so you don't have to overide it if your schema is managed
	 * by GHViewer.
	 */
    @Override
    public boolean isSchemaManaged() {
        return true;
    }

    @Override
    public void onAlert(AlertLevelEnum p_alertLevel, String p_alertMsg) {
        // Runs on the caller's thread, and an exception from one listener stops the rest.
        // Registering or unregistering from inside a callback can throw
        // ConcurrentModificationException.
        for(IDatasourceListener l : m_updateListeners) {
            l.onAlert(p_alertLevel, p_alertMsg);
        }
    }

    @Override
    public void onError(String p_errorMsg) {
        for(IDatasourceListener l : m_updateListeners) {
            l.onError(p_errorMsg);
        }
    }

    @Override
    public void onData(IDatasourceRaw p_data) {
        for(IDatasourceListener l : m_updateListeners) {
            l.onData(p_data);
        }
    }
}
