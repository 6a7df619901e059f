package com.talnoro.ghviewer.dictionary.impl;

import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.api.impl.DefaultDatasourceSchema;
import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory to create dictionary time series counters from data in the database.
 */
public class DynamicCounterFactory
{
    private static Logger log = Logger.getLogger(DynamicCounterFactory.class.getName());

    /**
     * Only static methods; no instances are made.
     */
    private DynamicCounterFactory(){
        // do nothing
    }

    // SQL template queries
    private static final String SQL_SELECT_COUNTERS_TEMPLATE =
        "select distinct C.ID, C.NAME from COUNTER_DETAILS C WHERE C.ID IN %%TABLE_JOINS%%";
    /**
     * Instantiated once for each column CTR_ID_1 to CTR_ID_maxCounters, each time against the same
     * execution id list.
     */
    private static final String SQL_SELECT_COUNTERS_SUBQUERY =
        "select distinct A.%%CTR_COL_NAME%% from %%TIME_SERIES_TABLE%% A  where A.execution_id in %%IN_STRING%%";

    /**
     * Gets the dynamic counters from the database. These are currently the extra columns in the individual time series
     * tables.
     *
     * @param subsource	used to identify which dictionary owns the counters
     * @param con 		the connection to the database that the time series is generated from
     * @param testInstanceIds the tests from which to generate the list of dynamic counters
     * @param maxCounters the maximum number of counters in the timeseries table
     * @return the list of counters from the time series tables
     */
    public static Collection<IDictionaryCounter> getDynamicCounters(IDictionarySubsource subsource,
            Connection con, List<Long> testInstanceIds, int maxCounters)
    {
        //Return nothing if there are no previous execution instances.
        if (testInstanceIds == null  || testInstanceIds.size() == 0 )
            return Collections.emptyList();

        // Builds a parenthesised, comma-separated id list; for example, ids 5 and 7 give "(5, 7)".
        final StringBuilder inString = new StringBuilder();
        inString.append("(");
        boolean isFirstTime = true;
        for(Long testInstanceId : testInstanceIds) {
            if (!isFirstTime) inString.append(", ");
            inString.append(testInstanceId);
            isFirstTime = false;
        }
        inString.append(")");

        final StringBuilder tableJoins = new StringBuilder();
        // Each pass appends "(subquery ) OR C.ID IN ". With maxCounters 2, the final condition
        // reads C.ID IN (…CTR_ID_1…) OR C.ID IN (…CTR_ID_2… ) once the last 10 characters "OR C.ID
        // IN" are cut below.
        for (int i = 1; i <= maxCounters; i++)
        {
            int index = -1;
            tableJoins.append("(");
            // build the subquery
            final StringBuilder tmp = new StringBuilder(DynamicCounterFactory.SQL_SELECT_COUNTERS_SUBQUERY);
            // Adjust the table name
            index = tmp.indexOf("%%TIME_SERIES_TABLE%%");
            if (index > 0)
            {
                // The table name is the schema's parent id with "_TS" appended; see getTableName.
                tmp.replace(index, index + "%%TIME_SERIES_TABLE%%".length(), getTableName(subsource));
            }
            // Adjust the counter for this subquery
            index = tmp.indexOf("%%CTR_COL_NAME%%");
            tmp.replace(index, index + "%%CTR_COL_NAME%%".length(), new StringBuilder("CTR_ID_").append(i).toString());

            // Adjust the execution ids
            index = tmp.indexOf("%%IN_STRING%%");
            tmp.replace(index, index + "%%IN_STRING%%".length(), inString.toString());

            //Add the subquery to the table joins.
            tableJoins.append(tmp);

            tableJoins.append(" ) OR C.ID IN ");
        }

        final StringBuilder actualQuery = new StringBuilder(SQL_SELECT_COUNTERS_TEMPLATE);
        // Compose the full select query.
        int joinIndex = actualQuery.indexOf("%%TABLE_JOINS%%");
        actualQuery.replace(
                joinIndex, 
                joinIndex + "%%TABLE_JOINS%%".length(),
                tableJoins.toString());

        // Remove the trailing "OR C.ID IN", keeping the final space.
        actualQuery.delete(actualQuery.length() - 11, actualQuery.length() - 1);

        // The statement is closed in finally whether or not the query succeeds. Under JDBC,
        // closing it also closes its ResultSet, so the rows must be read before leaving the try.
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(actualQuery.toString());

            final ResultSet results = stmt.executeQuery();

            return processTimeSeriesResults(subsource, results);
        }
        catch (final SQLException e) {
            // SQL failures are logged and end in an empty list, so callers cannot tell a failed
            // query from one with no counters.
            log.log(Level.SEVERE, null, e);
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    log.log(Level.SEVERE, null, e);
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * A ConfigException from schema creation is rethrown unchecked. The cast requires the schema
     * to be a DefaultDatasourceSchema.
     */
    private static String getTableName(IDictionarySubsource subsource){
        try {
            final DefaultDatasourceSchema schema = (DefaultDatasourceSchema) subsource.getDatasource().getDatasource().createSchema();
            return new StringBuilder().append(schema.getParentId()).append("_TS").toString();
        } catch (final ConfigException exception) {
            throw new RuntimeException(exception);
        }
    }

    /*
     * Parses the result of the time series part of the query and returns a list of counters.
     */
    private static List<IDictionaryCounter> processTimeSeriesResults(IDictionarySubsource subsource, ResultSet results)
    throws SQLException{
        final List<IDictionaryCounter> counters = new ArrayList<IDictionaryCounter>();
        while(results.next()){
            // The raw id serves both as the counter's string id and as its primary key.
            final Object id = results.getObject(1);
            final String name = results.getString(2);

            final ICounter c = new Counter(String.valueOf(id), name, name, 1, -1, 1667);
            final DictionaryCounterImpl counter = new DictionaryCounterImpl(subsource, c);

            //Set the PK and add if we don't already have this counter.
            counter.setPk(id);
            // SELECT DISTINCT already drops repeated (ID, NAME) rows. Whether rows sharing an id
            // but differing in name merge here depends on DictionaryCounterImpl.equals. contains()
            // is linear, so this pass grows quadratically with the row count.
            if(!counters.contains(counter)){
                counters.add(counter);
            }
        }
        return counters;
    }
}
