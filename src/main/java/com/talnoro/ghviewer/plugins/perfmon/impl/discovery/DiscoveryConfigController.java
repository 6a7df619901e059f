/*
 * Wires the discovery view's components together. Toolbar commands, host changes, interval edits
 * and table selection arrive as named property change events and are handled by the inner listener
 * classes. Commands act on the counter table, open the discovery or path editor dialogs, or run
 * validation through DiscoveryUtils against the chosen machine. Interval changes and table
 * "update" events are re-published from this controller under the single name "update", which is
 * what addUpdatedPropertyChangeListener subscribes to. All listeners are registered in the
 * constructor, so the components must exist before the controller is built.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery;

import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.plugins.perfmon.impl.IntervalComponent;
import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.counterselection.CounterDiscovery;
import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.countertable.CounterTableComponent;
import com.talnoro.tags.TagDataStore;
import com.talnoro.tags.TagUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.Set;

import javax.swing.TransferHandler;

final class DiscoveryConfigController {

    private final PropertyChangeSupport m_support = new PropertyChangeSupport(this);

    private final Window m_parent;
    private final IComponentFactory m_factory;
    private final MachineSelectionComponent m_machineComp;
    private final ToolBarComponent m_toolBarComp;
    private final CounterTableComponent m_tableComp;
    private final IntervalComponent m_intervalComp;

    public DiscoveryConfigController(
            final Window parent,
            final IComponentFactory factory,
            final IntervalComponent intervalComp,
            final MachineSelectionComponent machineComp,
            final ToolBarComponent toolBarComp,
            final CounterTableComponent tableComp) {
        super();

        m_parent = parent;
        m_factory = factory;
        m_intervalComp = intervalComp;
        m_machineComp = machineComp;
        m_toolBarComp = toolBarComp;
        m_tableComp = tableComp;

        // Each handler listens for one named property only, so these names must match what the
        // components fire.
        m_machineComp.addPropertyChangeListener("host_selected", new MachinePropertyHandler()); //$NON-NLS-1$

        m_toolBarComp.addPropertyChangeListener("discover_counters", new DiscoverCounterPropertyHandler()); //$NON-NLS-1$
        m_toolBarComp.addPropertyChangeListener("remove_selected", new RemovePropertyHandler()); //$NON-NLS-1$
        m_toolBarComp.addPropertyChangeListener("copy_selected", new CopyPropertyHandler()); //$NON-NLS-1$
        m_toolBarComp.addPropertyChangeListener("paste", new PastePropertyHandler()); //$NON-NLS-1$
        m_toolBarComp.addPropertyChangeListener("edit_selected", new EditPropertyHandler()); //$NON-NLS-1$
        m_toolBarComp.addPropertyChangeListener("enable_selected", new EnablePropertyHandler()); //$NON-NLS-1$
        m_toolBarComp.addPropertyChangeListener("validate_selected", new ValidatePropertyHandler()); //$NON-NLS-1$


        // One shared handler serves both sources because each only needs to be forwarded as
        // "update".
        UpdatePropertyHandler updatePropertyHandler = new UpdatePropertyHandler();
        m_intervalComp.addPropertyChangeListener("interval_changed", updatePropertyHandler); //$NON-NLS-1$
        m_tableComp.addPropertyChangeListener("update", updatePropertyHandler); //$NON-NLS-1$

        m_tableComp.addPropertyChangeListener("table_selection_changed", new TableSelectionPropertyHandler()); //$NON-NLS-1$
    }

    public void addUpdatedPropertyChangeListener(final PropertyChangeListener l) {
        m_support.addPropertyChangeListener("update", l); //$NON-NLS-1$
    }

    public void removeUpdatedPropertyChangeListener(final PropertyChangeListener l) {
        m_support.removePropertyChangeListener("update", l); //$NON-NLS-1$
    }

    /**
     * Re-validates only the counters that already have a Valid or Invalid result, against the
     * newly selected host. For example, given one Valid, one Invalid and one NotValidated counter,
     * the first two are checked again and the third is left as it is.
     */
    private final class MachinePropertyHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            String newHost = (String) evt.getNewValue();

            Set<CounterElement> validated = new HashSet<CounterElement>();
            for (CounterElement e : m_tableComp.getCounters()) {
                if (e.getValid() != CounterElement.ValidState.NotValidated) {
                    validated.add(e);
                }
            }

            DiscoveryUtils.validate(m_parent, m_factory.getStore(), newHost, validated);
        }
    }

    private final class DiscoverCounterPropertyHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {

            // Resolving text fields.
            String machine = m_machineComp.getMachine();
            // Tags found in the machine text are resolved against an edit-time store. A null store
            // ends the command without running discovery.
            TagDataStore editStore = DiscoveryUtils.getEditTimeStore(m_parent, m_factory.getStore(), TagUtils.extractTags2(new String[] {machine}));
            if (editStore == null) {
                return;
            }

            // The machine name passed to discovery is the text with its tags replaced by values
            // from that store.
            machine = DiscoveryUtils.tagReplace(machine, editStore);


            CounterDiscovery.discover(m_parent, m_factory, new CounterDiscovery.CounterDiscoveryCallback() {
                @Override
                public void userSelected(final CounterElement e) {
                    // Each counter the user picks in the discovery dialog is added to the table.
                    m_tableComp.addCounter(e);
                }
            }, machine);

        }
    }

    private final class RemovePropertyHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            m_tableComp.removeSelectedCounters();
        }
    }

    private final class EnablePropertyHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Each selected counter is flipped on its own. A selection of one enabled and one
            // disabled counter therefore swaps their states rather than making them match.
            for (CounterElement e : m_tableComp.getSelectedCounters()) {
                e.setEnabled(!e.isEnabled());
            }
        }
    }

    private final class EditPropertyHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            Set<CounterElement> selectedCounters = m_tableComp.getSelectedCounters();
            // Editing works on exactly one counter. With zero or several selected, nothing
            // happens.
            if (selectedCounters.size() == 1) {
                CounterPathEditor.edit(m_parent, m_factory, selectedCounters.iterator().next());
            }
        }
    }

    private final class CopyPropertyHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            ActionEvent e = (ActionEvent) evt.getNewValue();
            // The toolbar's ActionEvent is retargeted to the table because Swing's transfer
            // actions act on the TransferHandler of the event's source component.
            e.setSource(m_tableComp);
            TransferHandler.getCopyAction().actionPerformed(e);
        }
    }

    private final class PastePropertyHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            ActionEvent e = (ActionEvent) evt.getNewValue();
            e.setSource(m_tableComp);
            TransferHandler.getPasteAction().actionPerformed(e);
        }
    }

    private final class ValidatePropertyHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Unlike the host change, this validates every selected counter whatever its current
            // state, against the machine text as entered.
            DiscoveryUtils.validate(m_parent, m_factory.getStore(), m_machineComp.getMachine(), m_tableComp.getSelectedCounters());
        }
    }

    private final class UpdatePropertyHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // The original event is fired again under the update property name, keeping its source
            // and values.
            m_support.firePropertyChange(new PropertyChangeEvent(evt.getSource(), "update", evt.getOldValue(), evt.getNewValue())); //$NON-NLS-1$
        }
    }

    private final class TableSelectionPropertyHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // The event's new value is the selected row count as an Integer.
            m_toolBarComp.setSelectedRowCount(((Integer) evt.getNewValue()).intValue());
        }
    }

}
