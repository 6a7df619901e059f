/*
 * Wraps an integer text field in an interval panel and republishes each text change as an
 * "interval_changed" property change on this panel, so listeners can follow the interval without
 * watching the field.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl;

import com.talnoro.ghviewer.api.gui.ComponentFactory;
import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.utils.genericGUI.GHTextComponent;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class IntervalComponent extends JPanel {

    private final GHTextComponent m_intervalField;

    public IntervalComponent(final IComponentFactory f) {

        this.m_intervalField = f.getTextComponentFactory().createIntegerTextField();

        setLayout(new BorderLayout());
        add(ComponentFactory.createIntervalPanel(this.m_intervalField.asComponent()), BorderLayout.CENTER);

        this.m_intervalField.getDocument().addDocumentListener(new DocumentListener() {

            // Last text sent; null before the first event, so the first change reports null as the
            // old value.
            private String oldValue;

            @Override
            public void removeUpdate(final DocumentEvent e) {
                propagate();
            }

            @Override
            public void insertUpdate(final DocumentEvent e) {
                propagate();

            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                propagate();
            }

            // firePropertyChange resolves to the enclosing panel's method, which fires nothing
            // when old and new values are equal and non-null.
            private void propagate() {
                final String newValue = IntervalComponent.this.m_intervalField.getText();
                firePropertyChange("interval_changed", oldValue, newValue);
                this.oldValue = newValue;
            }
        });
    }

    /**
     * @return the current value in the interval text component
     */
    public String getInterval() {
        return this.m_intervalField.getText();
    }

    public void setInerval(final String interval) {
        this.m_intervalField.setText(interval);
    }

}
