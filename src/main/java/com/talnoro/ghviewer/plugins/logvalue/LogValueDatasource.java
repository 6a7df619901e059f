/*
 * Plugs the log value measurement tables into the viewer's datasource framework by supplying a
 * schema, counter lists and SQL strategies. The list passed to setContext holds the values used as
 * execution IDs in every query, and it must be set before any strategy or counter is requested.
 * Column counts come from getMetaData, which reads the database metadata once per instance and
 * caches the result for every later call. When that lookup fails, it falls back to fixed counts.
 */
package com.talnoro.ghviewer.plugins.logvalue;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.api.AbstractDatasource;
import com.talnoro.ghviewer.api.ContextAware;
import com.talnoro.ghviewer.api.DatasourceException;
import com.talnoro.ghviewer.api.DatasourceSchemaException;
import com.talnoro.ghviewer.api.IDatasourceSchema;
import com.talnoro.ghviewer.api.IDatasourceSchemaFactory;
import com.talnoro.ghviewer.dictionary.ICounterProvider;
import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.SQLStrategy;
import com.talnoro.ghviewer.dictionary.impl.DictionaryCounterImpl;
import com.talnoro.ghviewer.dictionary.impl.DynamicCounterFactory;
import com.talnoro.ghviewer.dictionary.impl.sqlstrategies.ContextAwareAvailableSeriesStrategy;
import com.talnoro.ghviewer.dictionary.impl.sqlstrategies.ContextAwareGetDataSummaryStrategy;
import com.talnoro.ghviewer.dictionary.impl.sqlstrategies.ContextAwareGetSeriesDataStrategy;
import com.talnoro.ghviewer.dictionary.impl.sqlstrategies.ContextAwareSeriesUpdateStrategy;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.Series2D;
import com.talnoro.ghviewer.dictionary.series.TimeSeriesData;
import com.talnoro.ghviewer.nls.GHMessages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the ghviewer datasource for the Log Value measurement.
 */
public class LogValueDatasource extends AbstractDatasource 
                                implements ContextAware< List<Long> >,ICounterProvider{

    /**
     * Set only by setContext, which stores the caller's list reference, so later changes by the
     * caller show up here; it is null until then.
     */
    private List< Long > ctx;
    
    /**
     * Null until the first getMetaData call and never reset afterwards, so a later connection to a
     * different database still sees the first result.
     */
    private LogMeasurementMetaData metaData;
    
    /**
     * Synchronized so that concurrent first calls run the lookup only once. On failure the
     * exception is logged as a warning and defaults of five attributes and eight counters are
     * used, while string counters stay at zero.
     */
    private synchronized LogMeasurementMetaData getMetaData(Connection conn) {
    	if( metaData == null ) {
    		try {
    			metaData = LogMeasurementDbUtils.getLogMeasurementMetaData( conn );
    		}
    		catch (LogMeasurementMetadataException e) {
    			// If there's a problem, fall back to default numbers of
    			// Attribute and Counter fields
    			Logger.getLogger(getClass().getName()).log(Level.WARNING, null, e );
    			
    			metaData = new LogMeasurementMetaData();
    			metaData.setDbSupportedAttributes(5);
    			metaData.setDbSupportedCounters(8);
    		}
    	}
   	
    	return metaData;
    }

	/**
	 * Registers one subsource with the LOGMEASUREMENT id and two message texts; a schema failure
	 * is logged at SEVERE and rethrown as a ConfigException with the same cause.
	 */
	@Override
	public IDatasourceSchema createSchema() throws ConfigException
    {
		try {
			IDatasourceSchemaFactory factory = getDatasourceSchemaFactory();
			return factory.createDatasourceSchema(SS_DYNAMIC_VALUES, GHMessages.LogValueDatasource_logValues, GHMessages.LogValueDatasource_specifiedinSchema);
		}
		catch (DatasourceSchemaException e) {
			String msg = "Failed to create LogValueDatasource schema";
			getLOG().log(Level.SEVERE, msg, e);
			throw new ConfigException(msg, e);
		}
    }
	
	@Override
	protected SQLStrategy< Series2D > getAvailableSeriesStrategy(
            final Connection p_connection,
            IDictionarySubsource ss,
            final long p_testInstId
        )
        throws SQLHandlerException
    {
        // Loads the counters referenced by the context's executions first, so a SQL failure stops
        // here before any strategy is built; ctx must already be a non-empty list, since its first
        // element is handed to the strategy.
        List<IDictionaryCounter> l = X_createContextIndexCounters( ctx, ss, p_connection);
            
        return  new ContextAwareAvailableSeriesStrategy(
            getMetaData(p_connection).getDbSupportedAttributes(),
        	ss, 
        	l,
            ctx.get(0).longValue() );
    }
	
    /** {@inheritDoc} */
    @Override
    public void prepareDatasource( Config p_config ) throws ConfigException 
    {
        // no config.
    }

    /** {@inheritDoc} */
    @Override
    @Deprecated
    public void setContext(List<Long> ctx )
    {
        this.ctx = ctx;
    }

    /** {@inheritDoc} */
    @Override
    public void shutdownDatasource() throws DatasourceException
    {
    }

    /** {@inheritDoc} */
    @Override
    public void startupDatasource() throws DatasourceException 
    {
    }
    
    /**
     * DynamicCounterFactory builds the list from the same context and the detected counter column
     * count, for example eight after the metadata fallback.
     */
    @Override
    public Collection<IDictionaryCounter> getCounters(IDictionarySubsource p_subsource, Connection conn ) 
    {
    	return DynamicCounterFactory.getDynamicCounters(p_subsource, conn, ctx, getMetaData(conn).getDbSupportedCounters() );
    }
    
    private static final String SS_DYNAMIC_VALUES = "LOGMEASUREMENT"; //$NON-NLS-1$ 
    
    /**
     * Runs two queries on one statement. The first gathers every non-null ATTR_ID value from the
     * MRV rows linked to the given executions, and the second fetches ID and NAME for those IDs
     * from COUNTER_DETAILS. Each named row becomes a counter keyed by its ID. SQL errors are
     * rethrown as SQLHandlerException carrying only the message text.
     */
    private List<IDictionaryCounter> X_createContextIndexCounters(
            List<Long> executionIds,
            IDictionarySubsource subSource,
            Connection con
        ) 
        throws SQLHandlerException
    {
        int maxAttributes = getMetaData(con).getDbSupportedAttributes();
        Statement stmt = null;
        ResultSet rs = null;
        
        try
        {                             
            // A set, so an ID that appears in several rows or several ATTR columns is queried only
            // once.
            Set< Long > counterIds = new HashSet< Long >();
            
            stmt = con.createStatement();
            stmt.execute( X_createCounterIdSelectSQL( executionIds, maxAttributes) );
            
            rs = stmt.getResultSet();
            
            while(rs.next())
            {                
                // Columns are read by position from 1 to maxAttributes, matching the ATTR_ID_1 to
                // ATTR_ID_n order built in X_createCounterIdSelectSQL; wasNull is needed because
                // getLong returns 0 for SQL NULL.
                for(int i = 1;i <= maxAttributes;i++) {
                	
                	long counterId = rs.getLong(i);
                	if(! rs.wasNull()) {
                        counterIds.add(counterId);
                    }
            	}
            }
                
            rs.close();
            rs = null;
                               
            // With no IDs the IN list would be empty, so an empty list is returned before the
            // second query is built.
            if (counterIds.isEmpty())
            {
                return new ArrayList<IDictionaryCounter>();
            }
            
            StringBuilder counterDetailSelect =
                new StringBuilder("select ID, NAME from COUNTER_DETAILS where ID in ("); //$NON-NLS-1$
                  
            boolean first = true;
            for(Long counterId: counterIds)
            {
                if (!first)
                {
                    counterDetailSelect.append(',');   
                }
                
                // IDs are written into the SQL as literal numbers; a HashSet has no fixed
                // iteration order, so the order inside the IN list can vary.
                counterDetailSelect.append(String.valueOf(counterId));
                
                first = false;                
            }
            counterDetailSelect.append(')');
            
            stmt.execute( counterDetailSelect.toString() );
            
            rs = stmt.getResultSet();
        
            List<IDictionaryCounter> indexCounterList = new ArrayList<IDictionaryCounter>();
           
            while(rs.next())
            {   
                Object id   = rs.getObject(1);
                String name = rs.getString(2);
                
                // Rows without a name are skipped, so the result may hold fewer counters than IDs
                // found.
                if ( (name == null) || name.equals("") ) { //$NON-NLS-1$
                    continue;
                }
                
                Counter c = 
                    new Counter( 
                        name, 
                        name,
                        "Dynamic Context Index Counter",
                        1,
                        -1,
                        5 );
                
                DictionaryCounterImpl counter = new DictionaryCounterImpl( subSource, c );
                counter.setPk( id );
                
                indexCounterList.add( counter );        
            }
            
            return indexCounterList;
        }
        catch (SQLException sqle)
        {
            throw new SQLHandlerException(sqle.getMessage());
        }
        finally
        {
            // Runs on every path, including the early return when no IDs are found; a failure
            // while closing is also rethrown as SQLHandlerException.
            try
            {
                if (stmt != null) stmt.close();
                if (rs   != null) rs.close();
            }
            catch (SQLException sqle)
            {
                throw new SQLHandlerException(sqle.getMessage());
            }
        }
    }
    
    /**
     * Builds the ID query from the attribute count and the context. For example, maxAttributes 2
     * and ctx [7, 9] give: select ATTR_ID_1,ATTR_ID_2 from LOGMEASUREMENT_MRV where ID in (select
     * distinct LOGMEASUREMENT_MRV_ID from LOGMEASUREMENT_TS where EXECUTION_ID in (7,9)).
     */
    private String X_createCounterIdSelectSQL(List<Long> ctx, int maxAttributes)
    {
        StringBuilder counterIdSelect =
            new StringBuilder("select "); //$NON-NLS-1$
        
        boolean first = true;
        for(int i = 1; i <= maxAttributes ; i++)
        {
            if (!first)
            {
                counterIdSelect.append(',');
            }
            
            counterIdSelect.append("ATTR_ID_"); //$NON-NLS-1$
            counterIdSelect.append(i);
            
            first = false;
        }
           
        counterIdSelect.
            append(" from LOGMEASUREMENT_MRV where ID in (select "); //$NON-NLS-1$
        counterIdSelect.
            append("distinct LOGMEASUREMENT_MRV_ID from LOGMEASUREMENT_TS "); //$NON-NLS-1$
        counterIdSelect.append("where EXECUTION_ID in ("); //$NON-NLS-1$
            
        for(int i=0; i < ctx.size(); i++)
        {
            if (i != 0)
            {
                counterIdSelect.append(',');
            }
            
            counterIdSelect.append(ctx.get(i));
        }
        
        counterIdSelect.append("))"); //$NON-NLS-1$
        
        return counterIdSelect.toString();
    }

    /**
     * Returns nextIndex unchanged, so nothing is bound and the caller's parameter position stays
     * where it was.
     */
    @Override
    protected int setValues(Series1D data, PreparedStatement stmt, int nextIndex)
    throws SQLException
    {
        // this plugin just doesn't have any context parameters
        return nextIndex;
    }

    @Override
    protected SQLStrategy<List<TimeSeriesData>> getSeriesDataSummaryStrategy(Connection conn,
    		IDictionarySubsource subSource,
    		Collection<IDictionaryCounter> counters,
    		Series1D series,
    		long p_start,
    		long p_end,
    		long p_instanceId,
    		long p_interval,
    		TimeSeriesData newData)
    {
    	// A null newData selects a fresh summary read, which gets a copy of the counters and no
    	// counter column count; otherwise the update strategy receives the detected counter count
    	// along with newData.
    	if (newData == null) {
    		return new ContextAwareGetDataSummaryStrategy(
    				new ArrayList<IDictionaryCounter>(counters), 
    				series, 
    				subSource,
    				p_start, 
    				p_end,
    				p_instanceId, 
    				p_interval);
    	} else {
    		return new ContextAwareSeriesUpdateStrategy(
    				getMetaData(conn).getDbSupportedCounters(), 
    				counters,
    				series,
    				subSource,
    				p_start,
    				p_end,
    				p_instanceId,
    				newData);
    	}
    }

    @Override
    protected SQLStrategy<List<TimeSeriesData>> getSeriesDataAllStrategy(Connection conn,
    		IDictionarySubsource subSource,
    		Collection<IDictionaryCounter> counters,
    		Series1D series,
    		long p_start,
    		long p_end,
    		long p_instanceId,
    		TimeSeriesData newData)
    {        
        // Makes the same choice as the summary getter: a fresh read builds
        // ContextAwareGetSeriesDataStrategy on a copy of the counters, and a non-null newData goes
        // to the update strategy; both get the counter column count here.
        if (newData == null) {
            return new ContextAwareGetSeriesDataStrategy(
            		getMetaData(conn).getDbSupportedCounters(), 
            		new ArrayList<IDictionaryCounter>(counters), 
            		series, 
            		subSource,
            		p_start, 
            		p_end,
            		p_instanceId);
        } else {
            return new ContextAwareSeriesUpdateStrategy(
            		getMetaData(conn).getDbSupportedCounters(), 
            		counters,
            		series,
            		subSource,
            		p_start,
            		p_end,
            		p_instanceId,
            		newData);
        }
    }

}
