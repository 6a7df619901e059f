package com.talnoro.ghviewer.dictionary.update;

import com.talnoro.ghviewer.dictionary.series.Series1D;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Event listing the series that a subsource update added.
 */
public class SubsourceSeriesInfoEvent {

	//
	// Instance members
	//

	private final Collection<Series1D> m_seriesAdded;

	//
	// Constructors
	//

	// Creates an instance of the event with the specified added series
	public SubsourceSeriesInfoEvent( Collection<Series1D> p_seriesAdded) {
		// The collection is stored as given, so later changes to it show through getAddedSeries.
		m_seriesAdded = p_seriesAdded;
	}

	// Creates an instance of the event with a single series added
	public SubsourceSeriesInfoEvent( Series1D p_seriesInfo) {
		// The single series is wrapped in a new one-element list. A null argument becomes a null
		// element.
		m_seriesAdded = new ArrayList<Series1D>();
		m_seriesAdded.add(p_seriesInfo);
	}

	//
	// Public properties
	//

	// access series
	public Collection<Series1D> getAddedSeries() {
		return m_seriesAdded;
	}
}
