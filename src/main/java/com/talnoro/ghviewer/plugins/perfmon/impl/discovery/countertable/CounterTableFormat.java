/*
 * Maps a counter element onto four table columns, in the order valid state, enabled flag, path and
 * regex flag, reading and writing them through the element's getters and setters.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery.countertable;

import ca.odell.glazedlists.gui.WritableTableFormat;

import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.CounterElement;

final class CounterTableFormat implements WritableTableFormat<CounterElement> {

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return GHMessages.CounterTableFormat_isValid;
		case 1:
			return GHMessages.CounterTableFormat_enable;
		case 2:
			return GHMessages.CounterTableFormat_counterPath;
		case 3:
			return GHMessages.CounterTableFormat_useRegex;
		}
		// Column numbers outside 0 to 3 yield null, both here and in getColumnValue.
		return null;
	}

	@Override
	public Object getColumnValue(CounterElement baseObject, int column) {
		switch(column){
		case 0:
			return baseObject.getValid();
		case 1:
			return baseObject.isEnabled();
		case 2:
			return baseObject.getPath();
		case 3:
			return baseObject.isRegex();
		}
		return null;
	}

	@Override
	public boolean isEditable(CounterElement baseObject, int column) {
		// Only the valid-state and regex columns are reported as editable.
		switch(column){
		case 0:
		case 3:
			return true;
		default:
			return false;
		}
	}

	@Override
	public CounterElement setColumnValue(CounterElement baseObject, Object editedValue, int column) {
		switch(column){
		case 0:
			baseObject.setValid((CounterElement.ValidState) editedValue);
			break;
		case 1:
			baseObject.setEnabled((Boolean) editedValue);
			break;
		case 2:
			baseObject.setPath(String.valueOf(editedValue));
			break;
		case 3:
			baseObject.setRegex((Boolean) editedValue);
			break;
		}
		return baseObject;
	}

}
