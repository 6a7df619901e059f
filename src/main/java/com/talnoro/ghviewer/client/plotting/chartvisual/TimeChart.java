/*
 * Renders a time-based dataset as a time-series chart through an inner AbstractXYDataset that
 * reads counts and values from the dataset on demand, indexed through m_series. Each added series
 * takes its list index as the renderer's series index, with paint and shape from its SeriesDesc,
 * so list order, renderer settings and legend stay in step. Listener callbacks may come from any
 * thread; both are deferred to the Swing event thread, where m_series is read and changed. The
 * constructor registers the listener last, after the initial series are in place.
 */
package com.talnoro.ghviewer.client.plotting.chartvisual;

import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.client.SeriesDesc;
import com.talnoro.ghviewer.client.SeriesDescItem;
import com.talnoro.ghviewer.client.plotting.TimeBasedDataset;
import com.talnoro.ghviewer.client.plotting.groupedseries.TimeSeriesUpdateListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.AbstractXYDataset;

/**
 * The chart of a TimeBasedDataset: one line of points per series, against time. The values are
 * read from the dataset whenever the chart is drawn, so its updates only repaint the chart, and a
 * grouped series that appears is added to it. A series keeps the colour and shape in its
 * SeriesDesc; one without them is given the next of the plot's and keeps those.
 */
public class TimeChart extends JPanel implements TimeSeriesUpdateListener
{
    private final TimeBasedDataset m_tds;
    /**
     * Each SeriesDesc's index in this list is the series index used by both the renderer and
     * SeriesDataset.
     */
    private final List m_series = new ArrayList(); // SeriesDesc, in drawing order
    private final SeriesDataset m_dataset = new SeriesDataset();
    /**
     * Draws both the connecting lines and a shape at each point.
     */
    private final XYLineAndShapeRenderer m_renderer = new XYLineAndShapeRenderer(true, true);
    private final JFreeChart m_chart;

    public TimeChart(TimeBasedDataset tds, String title)
    {
        super(new BorderLayout());
        m_tds = tds;

        // No value-axis label; legend and tooltips on, URLs off.
        m_chart = ChartFactory.createTimeSeriesChart(title, "Time", null, m_dataset, true, true, false);
        XYPlot plot = m_chart.getXYPlot();
        plot.setRenderer(m_renderer);
        // Only a real-time dataset with a sliding window fixes the time axis to the window length,
        // so the view follows the newest data.
        if (tds.isRealTime() && tds.isUseSlidingWindow())
        {
            plot.getDomainAxis().setFixedAutoRange(tds.getSlidingWindowPeriod());
        }

        // Series known at construction are added in the dataset's order; grouped series that
        // appear later arrive through onNewGroupedSeries.
        for (Iterator it = tds.getSupportedSeries().iterator(); it.hasNext(); )
        {
            X_addSeries(((SeriesDescItem)it.next()).sd);
        }

        ChartPanel panel = new ChartPanel(m_chart);
        panel.setMinimumSize(new Dimension(0, 0));
        add(panel, BorderLayout.CENTER);
        setMinimumSize(new Dimension(0, 0));

        tds.addUpdatesListener(this);
    }

    /**
     * The series drawn, in drawing order.
     */
    public List getSeries()
    {
        return Collections.unmodifiableList(m_series);
    }

    @Override
    public void onNewData(SubSourceId ssId)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Only a change event is fired, because the values already live in the dataset and
                // are read at the next repaint.
                m_dataset.changed();
            }
        });
    }

    @Override
    public void onNewGroupedSeries(final SeriesDesc sd)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Skips a series that is already drawn (compared with equals), so a repeated
                // notification adds no duplicate.
                if (!m_series.contains(sd))
                {
                    X_addSeries(sd);
                    m_dataset.changed();
                }
            }
        });
    }

    private void X_addSeries(SeriesDesc sd)
    {
        // Only a missing attribute is drawn from the plot's supplier, which advances it for the
        // next series. Both attributes are passed to setLegendAttributes, keeping whichever one
        // the SeriesDesc already had.
        if (sd.getColor() == null || sd.getShape() == null)
        {
            DrawingSupplier supplier = m_chart.getXYPlot().getDrawingSupplier();
            sd.setLegendAttributes(sd.getShape() != null ? sd.getShape() : supplier.getNextShape(),
                                   sd.getColor() != null ? sd.getColor() : supplier.getNextPaint());
        }
        // Read before the add, so the index equals the new series' position in m_series.
        int i = m_series.size();
        m_series.add(sd);
        m_renderer.setSeriesPaint(i, sd.getColor());
        m_renderer.setSeriesShape(i, sd.getShape());
    }

    /**
     * The series of the chart over the dataset's values.
     */
    private class SeriesDataset extends AbstractXYDataset
    {
        void changed()
        {
            fireDatasetChanged();
        }

        @Override
        public int getSeriesCount()
        {
            return m_series.size();
        }

        @Override
        public Comparable getSeriesKey(int series)
        {
            return ((SeriesDesc)m_series.get(series)).getLegendString();
        }

        @Override
        public int getItemCount(int series)
        {
            // Counts and values come straight from the dataset for each series, so every redraw
            // shows current data.
            return m_tds.getItemCount((SeriesDesc)m_series.get(series));
        }

        @Override
        public Number getX(int series, int item)
        {
            return m_tds.getTimeValue((SeriesDesc)m_series.get(series), item);
        }

        @Override
        public Number getY(int series, int item)
        {
            return m_tds.getYValue((SeriesDesc)m_series.get(series), item);
        }
    }
}
