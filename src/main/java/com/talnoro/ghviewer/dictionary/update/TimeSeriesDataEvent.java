package com.talnoro.ghviewer.dictionary.update;

/**
 * Immutable event carrying only the start index of updated data.
 */
public class TimeSeriesDataEvent {

	//
	// Instance members
	//

	private final long m_startIndex;

	//
	// Constructors
	//

	// Creates an instance of the event
	public TimeSeriesDataEvent( long p_startIndex) {
		m_startIndex = p_startIndex;
	}

	//
	// Public properties
	//

	// Access to the start index
	public long getStartIndex() {
		return m_startIndex;
	}
}
