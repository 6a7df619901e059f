package com.talnoro.ghviewer.plugins.perfmon.counterpath;

/**
 * This implementation provides the counter path from the Parent relative to the parent. i.e. if the parent provides the path \ABC then the child will resolve as \ABC\CHILD.
 */
public abstract class AbstractCounterPathElement implements CounterPathElement {

    /**
     * The parent under which this object exists.
     */
    private CounterPathElement m_parent;

    /**
     * The name of the element, do not provide any invalid characters here or else the path will be invalid.
     */
    private final String m_name;

    public AbstractCounterPathElement(final String name) {
        this.m_name = name;
    }

    @Override
    public String getElementDisplay() {
        return getName();
    }

    @Override
    public void setParent(final CounterPathElement parent) {
        this.m_parent = parent;
    }

    @Override
    public final CounterPathElement getParent() {
        return this.m_parent;
    }

    @Override
    public final String getName() {
        return this.m_name;
    }

    /**
     * Builds the path by walking up the parent chain to the root and prepending each element's
     * display text, with a separator only between elements. For example, Counter "X" under
     * PerformanceObject "P" under Computer "M" gives "M\P\X", with no leading separator. The
     * parent chain must end; a cycle would loop forever.
     */
    @Override
    public final String getCounterPath() {
        final StringBuilder b = new StringBuilder();

        CounterPathElement current = this;
        while (current != null) {
            // Inserting at index 0 puts the root first even though the walk starts at this
            // element.
            b.insert(0, current.getElementDisplay());

            if ((current = current.getParent()) != null) {
                b.insert(0, CounterPathElementConstants.GENERIC_SEPARATOR);
            }
        }

        return b.toString();
    }

    @Override
    public final String toString() {
        return getCounterPath();
    }
}
