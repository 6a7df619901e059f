package com.talnoro.ghviewer.api;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.Series2D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;

import java.sql.Connection;
import java.util.Collection;

/**
 * Lifecycle and query contract for one datasource. AbstractDatasource supplies defaults for the
 * factories, listeners, schema and series queries.
 */
public interface IDatasource {

    public void prepareDatasource(Config p_config) throws ConfigException;

    public IDatasourceSchema createSchema() throws ConfigException;

    public void startupDatasource() throws DatasourceException;

    public void shutdownDatasource() throws DatasourceException;

    public void registerUpdateListener(IDatasourceListener p_listener);

    public void unregisterUpdateListener(IDatasourceListener p_listener);

    /**
     * Injects a datasource data factory - this is a utility factory
     * which is responsible for creating datasource specific IDatasourceData objects.
     * @param p_factory a factory that will generate IDatasourceData objects appropriately.
     */
    public abstract void setDatasourceDataFactory(IDatasourceDataFactory p_factory);

    /**
     * Injects a factory that is capable of producing a datasource schema representation.
     * @param p_factory a factory that will generate IDatasourceSchema objects appropriately.
     */
    public abstract void setDatasourceSchemaFactory(IDatasourceSchemaFactory p_factory);

    /**
     * In AbstractDatasource, a p_testInstId of -1 means no instance filter is bound.
     */
    Series2D getAvailableSeries(Connection p_connection, IDictionarySubsource p_subsource, long p_testInstId) throws SQLHandlerException;

    /**
     * In AbstractDatasource, -1 for start, end or instance leaves that value unbound, and an
     * interval of zero or less reads all data. A non-null p_data selects an update strategy for
     * that existing data.
     */
    Collection<TimeSeriesData> getSeriesData(Connection p_connection, IDictionarySubsource p_subsource, Collection<IDictionaryCounter> p_counters, Series1D p_series, long p_start, long p_end, long p_instanceId, long p_interval, TimeSeriesData p_data) throws SQLHandlerException;

    Series2D getAvailableSeries(Connection p_connection, IDictionaryCounter p_counter, long p_testInstId) throws SQLHandlerException;

    /**
     * AbstractDatasource returns true.
     */
    boolean isSchemaManaged();

}
