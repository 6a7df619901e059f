/*
 * Value holder pairing a chart index with an axis index and an optional axis label. It has no
 * setters, and toString prints all three values, showing a missing label as null.
 */
package com.talnoro.ghviewer.client.plotting.chartvisual;

/**
 * Associates a chart index, an axis index and an axis label.
 *
 */
public class ChartAxisIndex {
	private int m_chartIndex;
	private int m_axisIndex;
	private String m_axisLabel;

	public ChartAxisIndex(int chartIndex, int axisIndex) {
		// Delegates with a null label, so getAxisLabel returns null and toString prints "Label:
		// null".
		this(chartIndex, axisIndex, null);
	}

	public ChartAxisIndex(int chartIndex, int axisIndex, String axisLabel) {
		this.m_chartIndex = chartIndex;
		this.m_axisIndex = axisIndex;
		this.m_axisLabel = axisLabel;
	}

	public int getChartIndex() {
		return this.m_chartIndex;
	}

	public String getAxisLabel() {
		return this.m_axisLabel;
	}

	public int getAxisIndex() {
		return this.m_axisIndex;
	}

	@Override
	public String toString() {
		return "[Chart: " + m_chartIndex + ", Axis: " + m_axisIndex + ", Label: " + m_axisLabel + "]";
	}
}
