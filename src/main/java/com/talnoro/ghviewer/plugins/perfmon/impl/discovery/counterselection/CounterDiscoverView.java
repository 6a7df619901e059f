/*
 * Lays out the counter-picking panel with a machine chooser on top, a performance-object chooser
 * below it, and a bottom row holding the counter list beside the instances panel. The constructor
 * hands all four components to a CounterDiscoveryController, which reloads the lower lists when
 * the machine or object changes. The controller's "valid_state" events are re-fired from this
 * panel, so outside code only needs to listen to the view. getCounterElement reads the current
 * selections and joins them into a counter path.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery.counterselection;

import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.CounterPathUtils;
import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.CounterElement;
import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.MachineSelectionComponent;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

final class CounterDiscoverView extends JPanel {

    private final MachineSelectionComponent m_machineComp =
        new MachineSelectionComponent(GHMessages.CounterDiscoverView_obtainCounterName, null);
    private final PerformanceObjectSelectionComponent m_perfObjComp =
        new PerformanceObjectSelectionComponent();
    private final CounterSelectionComponent m_counterComp = new CounterSelectionComponent();
    /**
     * Assigned in the constructor because it is built from the factory argument.
     */
    private final InstancesSelectionComponent m_instancesComp;
    private final CounterDiscoveryController m_controller;

    public CounterDiscoverView(Window parent, IComponentFactory factory) {
        m_instancesComp = new InstancesSelectionComponent(factory);
        // The controller attaches its own listeners to the four components when it is built, so
        // the machine-to-object-to-counter loading chain works from here on.
        m_controller = new CounterDiscoveryController(this, m_machineComp, m_perfObjComp, m_counterComp, m_instancesComp);

        m_controller.addValidStatePropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The controller fires with null old and new values, and Swing's change support
                // drops an event only when both values are non-null and equal, so every controller
                // event reaches listeners of this view.
                firePropertyChange("valid_state", evt.getOldValue(), evt.getNewValue());
            };
        });

        // One column that fills the width; the machine and object rows keep their preferred
        // heights with 5-pixel gaps, and the bottom panel takes all remaining height.
        this.setLayout(new TableLayout(new double[][] { {TableLayout.FILL}, {TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.FILL} }));
        this.add(m_machineComp, "0,0");
        this.add(m_perfObjComp, "0,2");
        this.add(X_createBottomPanel(m_counterComp, m_instancesComp), "0,4");
    }

    public boolean validState() {
        return m_controller.validState();
    }

    /**
     * CounterDiscovery calls this after the dialog is packed and sized, and before it computes the
     * OK button's first enabled state.
     */
    public void setDefaultMachine( String machine ) {
        m_machineComp.setMachine(machine);
        m_machineComp.refresh();
        m_machineComp.requestFocusInWindow();
    }

    /**
     * Always builds a new element marked NotValidated, so this never returns null. The instance is
     * the regex text when the regex box is ticked, otherwise the selected list entry, and it is
     * null when the list has nothing selected. The regex flag travels with the path so consumers
     * can tell which kind of instance it holds.
     */
    public CounterElement getCounterElement() {
        String performanceObject = m_perfObjComp.getSelectedPerformanceObject();
        String counter = m_counterComp.getSelectedCounter();
        String instance = m_instancesComp.getSelectedInstance();
        final boolean regex = m_instancesComp.isRegex();

        String path = CounterPathUtils.createCounterPath(performanceObject, counter, instance);

        return new CounterElement(CounterElement.ValidState.NotValidated, true, path, regex);
    }

    /**
     * Only the counter list is wrapped in a scroll pane here, because the instances panel already
     * scrolls its own list internally; each side gets a titled border.
     */
    private Component X_createBottomPanel(JComponent counterSelectionComponent, JComponent instancesComponent) {
        // The two columns split the width equally either side of a 5-pixel gap.
        JPanel ret = new JPanel(new TableLayout(new double[][] {{TableLayout.FILL, 5, TableLayout.FILL}, {TableLayout.FILL}}));
        JComponent counterPane = new JScrollPane(counterSelectionComponent);
        counterPane.setBorder(BorderFactory.createTitledBorder(GHMessages.CounterDiscoverView_counter));
        instancesComponent.setBorder(BorderFactory.createTitledBorder(GHMessages.CounterDiscoverView_instance));
        ret.add(counterPane, "0,0");
        ret.add(instancesComponent, "2,0");
        return ret;
    }

}
