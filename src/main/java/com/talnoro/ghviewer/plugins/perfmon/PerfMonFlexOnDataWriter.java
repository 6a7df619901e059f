/*
 * Stores one PerfMonEvent in the flex tables. It parses the event's counter path into a counter,
 * its performance object and its computer, then maps these onto the flex type, method, column and
 * row levels.
 */
package com.talnoro.ghviewer.plugins.perfmon;

import com.talnoro.ghviewer.api.IDatasourceRaw;
import com.talnoro.ghviewer.plugins.flex.dao.Column;
import com.talnoro.ghviewer.plugins.flex.dao.DataFactory;
import com.talnoro.ghviewer.plugins.flex.dao.Event;
import com.talnoro.ghviewer.plugins.flex.dao.Method;
import com.talnoro.ghviewer.plugins.flex.dao.Row;
import com.talnoro.ghviewer.plugins.flex.dao.Type;
import com.talnoro.ghviewer.plugins.flex.datasource.FlexOnDataWriter;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.Computer;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.Counter;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.PerformanceObject;

import java.sql.Connection;
import java.util.logging.Level;

final class PerfMonFlexOnDataWriter implements FlexOnDataWriter {

	@Override
	public void write(IDatasourceRaw raw, Connection c, Long instanceId) throws Exception {
		try {
			final PerfMonEvent pme = (PerfMonEvent) raw;
			PerfMonDatasource.LOG.log(Level.FINE, "[" + pme.getCounterPath() + "][" + pme.getCounterValue() + "]");

			// retrieve the counter entity
			final Counter counter = pme.createCounter();
			final PerformanceObject po = (PerformanceObject) counter.getParent();
			final Computer comp = (Computer) po.getParent();

			// The event timestamp is the time of writing, not the time the sample was read.
			final Event event = Event.flushEvent(c, System.currentTimeMillis(), instanceId);

			// The performance object names the method, the counter names the column and the
			// computer names the row, all under the one perfmon flex type.
			final Type type = Type.fetchType(c, PerfMonDatasource.FLEX_TYPE);
			final Method method = type.fetchMethod(c, po.getElementDisplay());
			final Column column = method.fetchColumn(c, counter.getElementDisplay());

			final Row row = column.fetchRow(c, comp.getElementDisplay());

			DataFactory.flushDouble(c, row, event, counter.getCounterValue());
		}
		catch (Exception e) {
			// Failures are logged here and rethrown, so the caller still sees them.
			PerfMonDatasource.LOG.log(Level.SEVERE, "Failed to write statistics into the database.", e);
			throw e;
		}
	}
	
}
