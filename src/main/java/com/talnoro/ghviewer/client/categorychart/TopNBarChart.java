/*
 * Shows a table model as a horizontal bar chart backed by one category dataset. The constructor
 * builds the chart, fills the dataset once, and only then registers as the table's listener. Each
 * table change schedules a full reload on the Swing event thread, which clears the dataset and
 * refills it in row order. All bars share one series named after the value column, and each row's
 * category key joins its non-value cells with "/".
 */
package com.talnoro.ghviewer.client.categorychart;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * The Top-N bar chart over a table whose last column holds the values and whose other columns
 * name the row: one bar per row, labelled with those names joined by "/", in the table's order.
 * The bars follow each change of the table.
 */
public class TopNBarChart extends JPanel implements TableModelListener
{
    private final TableModel m_model;
    private final DefaultCategoryDataset m_dataset = new DefaultCategoryDataset();

    /**
     * refresh is offered in the chart's popup menu.
     */
    public TopNBarChart(String title, TableModel model, Action refresh)
    {
        super(new BorderLayout());
        m_model = model;

        // The last column holds the value and the others name the categories. For example, columns
        // Host, Port, Count give the category axis label Host/Port and the value axis label Count.
        int valueCol = model.getColumnCount() - 1;
        StringBuilder keys = new StringBuilder();
        for (int c = 0; c < valueCol; c++)
        {
            keys.append(c > 0 ? "/" : "").append(model.getColumnName(c));
        }
        // The flags after the orientation turn the legend off, tooltips on and URLs off; a single
        // series needs no legend.
        JFreeChart chart = ChartFactory.createBarChart(title, keys.toString(), model.getColumnName(valueCol), m_dataset,
                                                       PlotOrientation.HORIZONTAL, false, true, false);
        ChartPanel panel = new ChartPanel(chart);
        panel.getPopupMenu().addSeparator();
        panel.getPopupMenu().add(refresh);
        // Zero minimum sizes let an enclosing split pane or layout shrink the chart freely.
        panel.setMinimumSize(new Dimension(0, 0));
        add(panel, BorderLayout.CENTER);
        setMinimumSize(new Dimension(0, 0));

        X_reload();
        model.addTableModelListener(this);
    }

    @Override
    public void tableChanged(TableModelEvent e)
    {
        // Deferred so the dataset, which the chart reads while painting on the event thread, is
        // changed only there, whatever thread fired the event.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                X_reload();
            }
        });
    }

    private void X_reload()
    {
        // Notification is paused while clearing and refilling, so the chart redraws once when it
        // is turned back on rather than once per row.
        m_dataset.setNotify(false);
        m_dataset.clear();
        int valueCol = m_model.getColumnCount() - 1;
        for (int r = 0; r < m_model.getRowCount(); r++)
        {
            StringBuilder key = new StringBuilder();
            for (int c = 0; c < valueCol; c++)
            {
                // A row with cells "srv1" and 8080 gets the key "srv1/8080". Rows with equal keys
                // share one bar, and the later row's value replaces the earlier one.
                key.append(c > 0 ? "/" : "").append(m_model.getValueAt(r, c));
            }
            // The value cell must hold a Number or null; otherwise the cast throws
            // ClassCastException.
            m_dataset.addValue((Number)m_model.getValueAt(r, valueCol), m_model.getColumnName(valueCol), key.toString());
        }
        m_dataset.setNotify(true);
    }
}
