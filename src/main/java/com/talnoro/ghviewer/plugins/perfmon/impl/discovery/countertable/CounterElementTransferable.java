/*
 * Packages a set of counter elements for clipboard and drag-and-drop transfer, offering them both
 * as the elements themselves and as newline-separated path text. The constructor copies each
 * incoming element with X_clone, so the transferred elements are new objects whose validation
 * state is reset. getTransferData then hands out that same frozen set, or a string built from it,
 * on each request.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery.countertable;

import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.CounterElement;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

final class CounterElementTransferable implements Transferable
{
	/**
	 * Flavour whose representation class is CounterElement; the transfer handler checks for it
	 * before accepting a paste.
	 */
	public static final DataFlavor COUNTER_ELEMENT_FLAVOR = new DataFlavor(CounterElement.class, "Counter Elements");
	private static final DataFlavor[] FLAVORS = { COUNTER_ELEMENT_FLAVOR, DataFlavor.stringFlavor };

	/*
	 * Set of counter elements is unmodifiable.
	 */
	private final Set<CounterElement> m_transferElements;

	/**
	 * The LinkedHashSet keeps the caller's iteration order, and the unmodifiable wrapper stops any
	 * importer from changing the shared set.
	 */
	public CounterElementTransferable(final Set<CounterElement> elements)
	{
		final Set<CounterElement> temp = new LinkedHashSet<>();

		for(final CounterElement e : elements) {
			temp.add(X_clone(e));
		}
		m_transferElements = Collections.unmodifiableSet(temp);

	}

	// Copies the element with its validation state reset
	public static CounterElement X_clone(CounterElement element) {
		return new CounterElement(CounterElement.ValidState.NotValidated, element.isEnabled(), element.getPath(), element
				.isRegex());
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return FLAVORS;
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor)
	{
		for(final DataFlavor f : FLAVORS) {
			if(f.equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		if(COUNTER_ELEMENT_FLAVOR.equals(flavor)) {
			return m_transferElements;
		} else if(DataFlavor.stringFlavor.equals(flavor)) {
			return createStringData();
		}

		return null;
	}

	private String createStringData()
	{
		// Paths are joined with a newline only between entries, so paths "a" and "b" give "a\nb"
		// with no trailing newline, and an empty set gives an empty string.
		final StringBuilder b = new StringBuilder();
		final Iterator<CounterElement> it = this.m_transferElements.iterator();
		while(it.hasNext()) {
			b.append(it.next().getPath());
			if(it.hasNext()) {
				b.append('\n');
			}
		}
		return b.toString();
	}
}
