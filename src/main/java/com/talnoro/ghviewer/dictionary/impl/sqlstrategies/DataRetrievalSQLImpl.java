/*
 * Holds the inputs the series query strategies share: the counters, the series filter, the
 * subsource and an id. Subclasses read them through the getters when they build SQL and results.
 */
package com.talnoro.ghviewer.dictionary.impl.sqlstrategies;

import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.series.Series1D;

import java.util.Collection;

public abstract class DataRetrievalSQLImpl<T> extends AbstractSQLStrategy<T> {

	/**
	 * The series strategies treat -1 as no execution_id filter; any other value adds an
	 * A.execution_id condition.
	 */
	private final long m_id;
	private final Collection<IDictionaryCounter> m_counters;
	private final Series1D m_seriesInfo;
	private final IDictionarySubsource m_subsource;
	
	public DataRetrievalSQLImpl(Collection<IDictionaryCounter> counters, Series1D seriesInfo, IDictionarySubsource subSource, long id ) {
		
		m_counters = counters;
		m_seriesInfo = seriesInfo;
		m_subsource = subSource;
		m_id = id;
	}

	public Collection<IDictionaryCounter> getCounters() {
		return m_counters;
	}


	public long getId() {
		return m_id;
	}


	public Series1D getSeriesInfo() {
		return m_seriesInfo;
	}


	public IDictionarySubsource getSubsource() {
		return m_subsource;
	}

	
	
	
}
