/*
 * Builds the event list chain behind the counter table. The given elements are wrapped so that
 * list events reach listeners on the Swing event thread, and element property changes become list
 * updates. Equal elements are then reduced to one, and the result is sorted.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery.countertable;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.ObservableElementList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.UniqueList;
import ca.odell.glazedlists.swing.GlazedListsSwing;

import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.CounterElement;

import java.util.Set;

final class CounterTableEventListPipelineFactory {

	// Prevent instantiation of static class
	private CounterTableEventListPipelineFactory()
	{
	}

	public static SortedList<CounterElement> createPipeline(final Set<CounterElement> elements)
	{
		EventList<CounterElement> records = GlazedLists.eventList(elements);
		records = GlazedListsSwing.swingThreadProxyList(records);
		records = installObservable(records);
		records = new UniqueList<CounterElement>(records);

		return new SortedList<CounterElement>(records);
	}

	private static EventList<CounterElement> installObservable(EventList<CounterElement> records)
	{
		// The bean connector listens for property change events on each CounterElement and reports
		// them as updates of that element's row.
		final ObservableElementList.Connector<CounterElement> recordConnector = GlazedLists.beanConnector(CounterElement.class);
		return new ObservableElementList<CounterElement>(records, recordConnector);
	}
}
