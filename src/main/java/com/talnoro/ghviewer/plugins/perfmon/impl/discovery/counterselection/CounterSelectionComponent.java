/*
 * Single-selection list of counter names that disables itself while empty. Once a selection
 * settles, it fires "counter_selected" with the previous and new name. It also fires "valid_state"
 * on every selection event.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery.counterselection;

import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class CounterSelectionComponent extends JList {

    /**
     * Last settled selection, used as the old value of the next counter_selected event.
     */
    private String m_previousSelection;

    public CounterSelectionComponent() {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if(!e.getValueIsAdjusting()) {
                    final String newValue = getSelectedCounter();
                    firePropertyChange("counter_selected", m_previousSelection, newValue);
                    m_previousSelection = newValue;
                }
                // Fired for adjusting events too, so validity is updated even in the middle of a
                // selection gesture.
                firePropertyChange("valid_state", null, null);
            }
        });
        X_buildState();
    }

    public boolean validState() {
        return !isSelectionEmpty();
    }

    public String getSelectedCounter() {
        return getSelectedValue() != null ? getSelectedValue().toString() : null;
    }

    public void setCounters(List<String> counters) {
        // Sorts the caller's list in place.
        Collections.sort(counters);
        DefaultListModel model = new DefaultListModel();
        for (String counter : counters) {
            model.addElement(counter);
        }
        // Replacing the model clears the selection, so the first entry is re-selected afterwards.
        // For example, ["b","a"] becomes the model [a, b] with "a" selected, which makes a
        // non-empty list valid immediately.
        setModel(model);
        X_buildState();
        if (!counters.isEmpty()) {
            setSelectedIndex(0);
        }
    }

    private void X_buildState() {
        this.setEnabled(getModel().getSize() != 0);
    }

}
