/*
 * Couples the four selection components. A new machine loads its performance objects, and a new
 * performance object loads its counters and instances. Any component's "valid_state" change is
 * re-announced as the controller's own "valid_state" event. The DiscoveryUtils loading calls run
 * on the calling thread under a wait cursor on the cursor parent, and a finally block restores the
 * default cursor. validState is true only when the object, counter and instance components all
 * report valid.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery.counterselection;

import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.DiscoveryUtils;
import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.MachineSelectionComponent;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class CounterDiscoveryController {

    /**
     * Carries the controller's own valid_state listeners, kept separate from the listener lists of
     * the individual components.
     */
    private final PropertyChangeSupport m_support = new PropertyChangeSupport(this);
    private final MachineSelectionComponent m_machineComp;
    private final PerformanceObjectSelectionComponent m_perfObjComp;
    private final CounterSelectionComponent m_counterComp;
    private final InstancesSelectionComponent m_instancesComp;
    private final Component m_cursorParent;

    public CounterDiscoveryController(Component cursorParent, MachineSelectionComponent machineComp, PerformanceObjectSelectionComponent perfObjComp,
        CounterSelectionComponent counterComp, InstancesSelectionComponent instancesComp) {
        m_cursorParent = cursorParent;
        m_machineComp = machineComp;
        m_perfObjComp = perfObjComp;
        m_counterComp = counterComp;
        m_instancesComp = instancesComp;

        m_machineComp.addPropertyChangeListener("host_selected", new MachineNamePropertyHandler());
        m_perfObjComp.addPropertyChangeListener("performance_object_selected", new PerformanceObjectPropertyHandler());

        // One handler instance serves all three components because it ignores the event contents
        // and only re-fires.
        PropertyChangeListener canAddHandler = new CanAddPropertyHandler();
        m_perfObjComp.addPropertyChangeListener("valid_state", canAddHandler);
        m_counterComp.addPropertyChangeListener("valid_state", canAddHandler);
        m_instancesComp.addPropertyChangeListener("valid_state", canAddHandler);
    }

    public boolean validState() {
        // The machine component is not consulted; a machine counts only through the objects it
        // produced.
        if (m_perfObjComp.validState() && m_counterComp.validState() && m_instancesComp.validState()) {
            return true;
        } else {
            return false;
        }
    }

    public void addValidStatePropertyChangeListener(final PropertyChangeListener l) {
        m_support.addPropertyChangeListener("valid_state", l);
    }

    public void removeValidStatePropertyChangeListener(final PropertyChangeListener l) {
        m_support.removePropertyChangeListener("valid_state", l);
    }

    private final class MachineNamePropertyHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The list returned for this machine is passed to setPerformanceObjects, which sorts
            // it in place.
            String newMachineName = (String)evt.getNewValue();
            try {
                GeneralGUIUtils.installCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR), m_cursorParent);
                final List<String> performanceObjects = DiscoveryUtils.getPerformanceObjects(newMachineName);
                // Filling the emptied combo box selects its first item, which fires
                // "performance_object_selected". That event runs PerformanceObjectPropertyHandler
                // for the first object while this wait cursor is still shown.
                m_perfObjComp.setPerformanceObjects(performanceObjects);

                // With no objects nothing gets selected, so the second handler never runs; the
                // counter and instance lists are cleared here instead of keeping the previous
                // machine's entries.
                if (performanceObjects.isEmpty()) {
                    List<String> empty = Collections.emptyList();
                    m_instancesComp.setInstances(empty);
                    m_counterComp.setCounters(empty);
                }
            } finally {
                GeneralGUIUtils.installCursor(Cursor.getDefaultCursor(), m_cursorParent);
            }
        }

    }

    private final class PerformanceObjectPropertyHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            final String newPerformanceObject = (String)evt.getNewValue();
            // The machine is read from the machine component because this event carries only the
            // object name.
            final String machine = m_machineComp.getMachine();
            // DiscoveryUtils fills these two lists as out-parameters. If that call throws, the
            // finally block still restores the cursor, but the exception propagates past the
            // setters below, so the old lists stay in place.
            final List<String> instances = new ArrayList<>();
            final List<String> counters = new ArrayList<>();

            try {
                GeneralGUIUtils.installCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR), m_cursorParent);
                DiscoveryUtils.populateCountersAndInstances(machine, newPerformanceObject, instances, counters);
            } finally {
                GeneralGUIUtils.installCursor(Cursor.getDefaultCursor(), m_cursorParent);
            }

            // Each setter sorts its list and selects the first entry when there is one, which
            // triggers those components' own valid_state events.
            m_instancesComp.setInstances(instances);
            m_counterComp.setCounters(counters);
        }

    }

    private final class CanAddPropertyHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The event carries no state (null old and null new), so listeners must call
            // validState to learn the result.
            m_support.firePropertyChange("valid_state", null, null);
        }
    }

}
