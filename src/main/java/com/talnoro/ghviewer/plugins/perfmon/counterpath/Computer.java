package com.talnoro.ghviewer.plugins.perfmon.counterpath;

/**
 * A computer represents the last element in a counter path, i.e. the part at the beginning.
 *
 */
public class Computer extends AbstractCounterPathElement {

    public Computer(final String name) {
        super(name);
    }

    /**
     * A Computer is always the root. Because this always throws, its parent stays null and the
     * path walk in getCounterPath stops here.
     */
    @Override
    public final void setParent(final CounterPathElement parent) {
        throw new UnsupportedOperationException("A Computer is the last element of a counter path.");
    }
}
