/*
 * Splits a counter path into performance object, counter and instance, and shows each part in its
 * own text field on one row. A path is rebuilt from the edited fields on request. The constructor
 * parses the element's path with CounterPathUtils and throws if that fails. getPath joins the
 * three current field texts through CounterPathUtils.createCounterPath.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery;

import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.Counter;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.CounterPathUtils;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.PerformanceObject;
import com.talnoro.utils.genericGUI.GHTextComponent;

import info.clearthought.layout.TableLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class CounterPathEditorPanel extends JPanel {

    private final JTextField m_poField;
    private final JTextField m_counterField;
    private final GHTextComponent m_instanceField;

    public CounterPathEditorPanel(final IComponentFactory factory, final CounterElement e) throws Exception {
        super();

        Counter counter = CounterPathUtils.parsePath(e.getPath());
        // The eleven columns alternate label, 5-pixel gap and filling field. Labels sit in columns
        // 0, 4 and 8, and their fields in columns 2, 6 and 10.
        setLayout(new TableLayout(new double[][] { { TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.FILL }, { TableLayout.PREFERRED } }));

        m_poField = new JTextField(17);
        m_counterField = new JTextField(17);
        m_instanceField = factory.getTextComponentFactory().createTextField();

        add(new JLabel(GHMessages.CounterPathEditorPanel_perfObject), "0,0");
        add(m_poField, "2,0");

        add(new JLabel(GHMessages.CounterPathEditorPanel_counter), "4,0");
        add(m_counterField, "6,0");

        add(new JLabel(GHMessages.CounterPathEditorPanel_instance), "8,0");
        add(m_instanceField.asComponent(), "10,0");

        // The counter's parent is cast to PerformanceObject, which supplies both the object name
        // and the instance text.
        final PerformanceObject po = (PerformanceObject) counter.getParent();
        m_poField.setText(po.getName());
        m_counterField.setText(counter.getName());
        m_instanceField.setText(po.buildInstanceString(false));
        // A path with no instance part gives empty text here, so the instance field is disabled.
        m_instanceField.asComponent().setEnabled(!m_instanceField.getText().isEmpty());
    }

    public String getPath() {
        return CounterPathUtils.createCounterPath(m_poField.getText(), m_counterField.getText(), m_instanceField.getText());
    }

}
