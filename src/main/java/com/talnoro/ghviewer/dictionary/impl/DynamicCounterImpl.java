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
 * Builds one query that lists the counters referenced by any of the eight counter columns of a
 * datasource's time series table, for a given set of test runs.
 */
public class DynamicCounterImpl {
	private static Logger log = Logger.getLogger(DynamicCounterImpl.class.getName());

	/**
	 * Each table row in the database can reference a maximum of MAX_COUNTERS
	 * counters
	 */
	static private final int MAX_COUNTERS = 8;

	/**
	 * The base SQL for finding which counters contribute to a test run
	 * within a set of test runs
	 */
	static private final String SQL_SELECT_COUNTERS_TEMPLATE = "select distinct C.ID, C.NAME from COUNTER_DETAILS C WHERE C.ID IN %%TABLE_JOINS%%"; //$NON-NLS-1$

	static private final String SQL_SELECT_COUNTERS_SUBQUERY = "select distinct A.%%CTR_COL_NAME%% from %%TIME_SERIES_TABLE%% A  where A.execution_id in %%IN_STRING%%"; //$NON-NLS-1$

	/**
	 * The time series table is named after the schema's parent id, so parent id 5 gives "5_ts". A
	 * ConfigException is rethrown unchecked.
	 */
	private String getTableName(IDictionarySubsource subsource) {
		try {
			DefaultDatasourceSchema schema = (DefaultDatasourceSchema) subsource.getDatasource().getDatasource().createSchema();
			return new StringBuilder(String.valueOf(schema.getParentId())).append("_ts").toString(); //$NON-NLS-1$
		} catch (ConfigException e) {
			throw new RuntimeException(e);
		}
	}

	public Collection<IDictionaryCounter> getDynamicCounters(IDictionarySubsource subsource, Connection con, List<Long> testInstanceIds) {

		// Null or empty input returns an empty list without touching the database. This also
		// avoids building an empty "()" IN list.
		if (testInstanceIds == null || testInstanceIds.size() == 0) {
			return Collections.emptyList();
		}

		// Take the given set of test runs in a the array list and create an SQL
		// set for it
		// for example:
		// if given [42, 1213, 34, 21] it will create the string
		// (42, 1213, 34, 21)
		StringBuilder inString = new StringBuilder();
		inString.append("("); //$NON-NLS-1$

		boolean isFirstTime = true;
		for (Long testInstanceId : testInstanceIds) {
			if (!isFirstTime) {
				inString.append(", "); //$NON-NLS-1$
			}

			inString.append(testInstanceId);
			isFirstTime = false;

		}

		inString.append(")"); //$NON-NLS-1$

		// The stringbuilder to contain the in between SQL, i.e.
		// "select ...column name... from ... table .. ....". This will be made
		// up of multiple statements joined with an "OR"
		StringBuilder tableJoins = new StringBuilder();

		// For every possible counter column within a table row we find out if
		// that counter was used by the given set of test runs and if so
		// then add it to the result
		for (int i = 1; i <= MAX_COUNTERS; i++) {
			// Each pass adds one parenthesised subquery on column CTR_ID_i. With ids [42, 7] the
			// clause reads "C.ID IN (select distinct A.CTR_ID_1 ... in (42, 7) ) OR C.ID IN (...
			// CTR_ID_2 ...)", up to CTR_ID_8.
			int index = -1;
			// Beginning of the join query for a particular counter column
			tableJoins.append("("); //$NON-NLS-1$

			// The query that finds which counters the given test runs used at
			// position "i" in a table row
			StringBuilder tmp = new StringBuilder(SQL_SELECT_COUNTERS_SUBQUERY);

			index = tmp.indexOf("%%TIME_SERIES_TABLE%%"); //$NON-NLS-1$
			if (index > 0) {
				tmp.replace(index, index + "%%TIME_SERIES_TABLE%%".length(), getTableName(subsource)); //$NON-NLS-1$
			}
			index = tmp.indexOf("%%CTR_COL_NAME%%"); //$NON-NLS-1$
			tmp.replace(index, index + "%%CTR_COL_NAME%%".length(), new StringBuilder("CTR_ID_").append(i).toString()); //$NON-NLS-1$  //$NON-NLS-2$
			index = tmp.indexOf("%%IN_STRING%%"); //$NON-NLS-1$
			tmp.replace(index, index + "%%IN_STRING%%".length(), inString.toString()); //$NON-NLS-1$

			// Append the query to the other subqueries already in the
			// tableJoins string and make sure we set up the join clause
			// to the counters table
			tableJoins.append(tmp);
			tableJoins.append(" ) OR C.ID IN "); //$NON-NLS-1$
		}

		StringBuilder actualQuery = new StringBuilder(SQL_SELECT_COUNTERS_TEMPLATE);
		int joinIndex = actualQuery.indexOf("%%TABLE_JOINS%%"); //$NON-NLS-1$
		actualQuery.replace(joinIndex, joinIndex + "%%TABLE_JOINS%%".length(), tableJoins.toString()); //$NON-NLS-1$

		// Clear off the last "OR C.ID IN" clause
		actualQuery.delete(actualQuery.length() - "OR C.ID IN ".length(), actualQuery.length() - 1); //$NON-NLS-1$

		// Query the database
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(actualQuery.toString());
			ResultSet results = stmt.executeQuery();

			// The results are fully read here, before the finally block closes the statement,
			// which also closes its ResultSet.
			return processTimeSeriesResults(subsource, results);
		} catch (SQLException e) {
			// A failed query is logged and ends in an empty list, so callers cannot tell a failure
			// from having no counters.
			log.log(java.util.logging.Level.SEVERE, null, e);
		} finally {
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

	private List<IDictionaryCounter> processTimeSeriesResults(IDictionarySubsource subsource, ResultSet results) throws SQLException {
		List<IDictionaryCounter> counters = new ArrayList<IDictionaryCounter>();
		while (results.next()) {
			Object id = results.getObject(1);
			String name = results.getString(2);

			ICounter c = new Counter(String.valueOf(id), name, name, 1, -1, 1667);
			DictionaryCounterImpl counter = new DictionaryCounterImpl(subsource, c);
			counter.setPk(id);

			// Duplicates are dropped according to DictionaryCounterImpl's equality, keeping
			// first-seen order.
			if (!counters.contains(counter)) {
				counters.add(counter);
			}
		}
		return counters;
	}

}
