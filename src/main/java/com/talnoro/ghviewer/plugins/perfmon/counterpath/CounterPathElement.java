package com.talnoro.ghviewer.plugins.perfmon.counterpath;

/**
 * Elements form a chain from child to parent, with Counter at the bottom and Computer at the top.
 * The path is rendered from the top of that chain down.
 */
public interface CounterPathElement {

    /**
     * Returns the name of the element. This will be in the format as it would appear in a counter path.
     */
    public String getName();

    /**
     * Returns the text this element contributes to the counter path.
     */
    public String getElementDisplay();

    /**
     * Creates the full path, from top to bottom, using the names of the elements provided. The result should be formatted in the format required for the Windows API
     *
     * @return the resultant counter path in the accepted format
     */
    public String getCounterPath();

    /**
     * Returns the parent of this element. Null if no parent exists.
     *
     * @return the parent element, or null if none exists.
     */
    public CounterPathElement getParent();

    /**
     * Sets the parent of this element. This is used to link this element into an element chain.
     */
    public void setParent(CounterPathElement parent);
}
