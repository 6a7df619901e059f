/*
 * Lists the series available for one subsource. getSQL builds a grouped query that returns, for
 * each mrv row, its index key values, its id, and the count, earliest time and latest time of its
 * data rows. processResultSet turns each returned row into a Series1D held in one Series2D. Both
 * methods rely on the index counter list keeping a single order, which getQueryParts sets while
 * the query is built.
 */
package com.talnoro.ghviewer.dictionary.impl.sqlstrategies;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.series.Series;
import com.talnoro.ghviewer.dictionary.series.Series1D;
import com.talnoro.ghviewer.dictionary.series.Series2D;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class AvailableSeriesStrategy extends AbstractSQLStrategy<Series2D> {

	private final IDictionarySubsource m_viewer4Subsource;
	/**
	 * getQueryParts appends to this list during getSQL, and processResultSet reads one key column
	 * per entry in list order, so the list has to hold exactly the counters the query selected.
	 */
	private final List<IDictionaryCounter> m_indexCounters;
	private final long m_testId;
	
	
	public AvailableSeriesStrategy(IDictionarySubsource dictionarySubsource,
			List<IDictionaryCounter> indexCounters, long testId)
	{
		m_viewer4Subsource = dictionarySubsource;
		m_indexCounters = indexCounters;
		m_testId = testId;
	}
	
	@Override
	public String getSQL() {
		String query = "select distinct %MRV_KEYS%, B.id, count(A.time), min(A.time), max(A.time) from %TABLE_NAMES% where %TABLE_JOINS% group by %MRV_KEYS%, B.id";
		
		StringBuffer MRV_KEY_buffer = new StringBuffer();
        StringBuffer TABLE_NAMES_buffer = new StringBuffer();
        StringBuffer TABLE_JOINS_buffer = new StringBuffer();
        
		getQueryParts(m_viewer4Subsource, MRV_KEY_buffer, TABLE_NAMES_buffer, TABLE_JOINS_buffer, m_indexCounters);
        // A testId of -1 means no execution filter; otherwise the query gets its only bind
        // parameter.
        if (m_testId != -1) {
            TABLE_JOINS_buffer.append(" and A.execution_id = ?");
        }

        // replaceAll is used because %MRV_KEYS% occurs in both the select list and the group by.
        // The replacement string follows regex replacement rules, so a dollar sign or backslash in
        // a column name would be interpreted rather than copied.
        query = query.replaceAll("%MRV_KEYS%", MRV_KEY_buffer.toString());
        query = query.replaceFirst("%TABLE_NAMES%", TABLE_NAMES_buffer.toString());
        query = query.replaceFirst("%TABLE_JOINS%", TABLE_JOINS_buffer.toString());
        return query;
	}

	@Override
	public Series2D processResultSet(ResultSet results)
			throws SQLException {

		Series2D subsourceSummary = new Series2D(m_viewer4Subsource, -1, m_testId);
        Series1D seriesSummary = new Series1D();
        // now we need to process the result set and populate
        // the subsourceSummary object
        while (results.next()) {
            seriesSummary = new Series1D();
            int position = 1;

            for (IDictionaryCounter dictCtr : m_indexCounters) {

                Object columnValue = results.getObject(position);

                Series seriesKey = new Series(dictCtr, columnValue, dictCtr.getSubsource() != m_viewer4Subsource);

                seriesSummary.add(seriesKey);
                position++;
            }
            // The fixed columns follow the keys. For example, with one parent and two own index
            // counters, the keys are columns 1 to 3, the mrv id is column 4, the row count is
            // column 5, and the minimum and maximum times are columns 6 and 7.
            long mrvId = results.getLong(position++);
            long dataCount = results.getLong(position++);
            long startTime = results.getLong(position++);
            long endTime = results.getLong(position++);
            seriesSummary.initialise(mrvId, dataCount, startTime, endTime);
            subsourceSummary.add(seriesSummary);
        }

        return subsourceSummary;
	}

}
