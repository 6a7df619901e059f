/*
 * A label plus a combo box of performance object names, disabled while it holds no items.
 * Selecting an item fires "performance_object_selected" with the previous and new name, which the
 * controller uses to load counters and instances. Every item event, both selections and
 * deselections, also fires "valid_state".
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery.counterselection;

import com.talnoro.ghviewer.nls.GHMessages;

import info.clearthought.layout.TableLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class PerformanceObjectSelectionComponent extends JPanel {

    private final JComboBox m_objectComboBox = new JComboBox();
    /**
     * Last selected name; it is not cleared on deselection, so the old value is always the
     * previously selected object.
     */
    private String m_previousSelection;

    public PerformanceObjectSelectionComponent() {
        setLayout(new TableLayout(new double[][]{{TableLayout.PREFERRED, 5, TableLayout.FILL}, {TableLayout.PREFERRED}}));

        add(new JLabel(GHMessages.PerformanceObjectSelectionComponent_permObject), "0,0");
        add(m_objectComboBox, "2,0");

        m_objectComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A change of selection produces a DESELECTED and then a SELECTED item event; only
                // the SELECTED one carries the new name.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    final String newValue = e.getItem().toString();
                    firePropertyChange("performance_object_selected", m_previousSelection, newValue);
                    m_previousSelection = newValue;
                }
                // Fired for deselections as well, so emptying the box through removeAllItems also
                // triggers a validity check.
                firePropertyChange("valid_state", null, null);
            }
        });

        X_buildState();
    }

    /**
     * Requires a selected item, which validState confirms before an element is built.
     */
    public String getSelectedPerformanceObject() {
        return m_objectComboBox.getSelectedItem().toString();
    }

    public void setPerformanceObjects(List<String> objects) {
        // Sorts the caller's list in place. Adding the first item to the emptied box selects it,
        // which fires the selection events above.
        Collections.sort(objects);
        m_objectComboBox.removeAllItems();
        for (String object : objects) {
            m_objectComboBox.addItem(object);
        }
        X_buildState();
    }

    public boolean validState() {
        // An empty box is always invalid; otherwise a selection must exist.
        if (m_objectComboBox.getModel().getSize() != 0) {
            return m_objectComboBox.getSelectedItem() != null;
        } else {
            return false;
        }
    }

    private void X_buildState() {
        m_objectComboBox.setEnabled(m_objectComboBox.getModel().getSize() != 0);
    }

}
