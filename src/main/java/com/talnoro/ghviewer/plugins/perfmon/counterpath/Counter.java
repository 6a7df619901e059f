package com.talnoro.ghviewer.plugins.perfmon.counterpath;

/**
 * A counter represents the counter that is being monitored, and would be the last element in the given path.
 *
 */
public class Counter extends AbstractCounterPathElement {

    /**
     * Defaults to 0.0 until set. It is never part of the counter path text.
     */
    private double m_counterValue;

    public Counter(final String name) {
        super(name);
    }

    public double getCounterValue() {
        return this.m_counterValue;
    }

    public void setCounterValue(final double counterValue) {
        this.m_counterValue = counterValue;
    }

}
