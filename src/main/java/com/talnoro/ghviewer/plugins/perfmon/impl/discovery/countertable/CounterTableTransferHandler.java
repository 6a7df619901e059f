/*
 * Connects the counter table to copy and paste. It exports the selected counters as a
 * CounterElementTransferable, accepts only data offered in the counter element flavour, and adds
 * each imported element to the receiving table.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery.countertable;

import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.CounterElement;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

final class CounterTableTransferHandler extends TransferHandler {

	@Override
	public int getSourceActions(final JComponent c) {
		// Only copying is offered, so a drag never removes rows from the source table.
		return COPY;
	}

	@Override
	protected Transferable createTransferable(final JComponent c) {
		final CounterTableComponent table = (CounterTableComponent) c;
		return new CounterElementTransferable(table.getSelectedCounters());
	}

	@Override
	public boolean canImport(final TransferSupport support) {
		// Plain text is offered by the transferable but not accepted here, so only counter data
		// can be pasted.
		return support.isDataFlavorSupported(CounterElementTransferable.COUNTER_ELEMENT_FLAVOR);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean importData(final TransferSupport support) {
		try {
			final Set<CounterElement> elements = (Set<CounterElement>) support.getTransferable().getTransferData(CounterElementTransferable.COUNTER_ELEMENT_FLAVOR);

			final CounterTableComponent component = (CounterTableComponent) support.getComponent();
			// Each addCounter call replaces the selection, so after pasting only the last added
			// element is selected.
			for(final CounterElement e : elements) {
				component.addCounter(e);
			}

			return true;
		} catch(UnsupportedFlavorException | IOException e) {
			// A flavour or I/O failure reports the import as failed instead of throwing.
			return false;
		}

	}
}
