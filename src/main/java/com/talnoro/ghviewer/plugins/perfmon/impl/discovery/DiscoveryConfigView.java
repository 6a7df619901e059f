/*
 * Builds the counter discovery configuration screen and saves or restores its settings. buildPanel
 * creates the interval, machine, toolbar and table components and hands them to a
 * DiscoveryConfigController, which handles their commands; it then lays them out. It must run
 * before getPanel(String), saveToConfig or restoreState. The saved config holds the interval and
 * machine values plus a "counters" child with one entry per table row. Restoring adds every stored
 * counter back as not yet validated.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.ghviewer.plugins.perfmon.impl.IntervalComponent;
import com.talnoro.ghviewer.plugins.perfmon.impl.discovery.countertable.CounterTableComponent;
import com.talnoro.utils.genericGUI.EditNotifier;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

final class DiscoveryConfigView extends JPanel implements IDatasourceConfigPanel {

    private IntervalComponent m_intervalComp;
    private MachineSelectionComponent m_machineComp;
    private CounterTableComponent m_tableComp;
    private DiscoveryConfigController m_controller;

    @Override
    public void buildPanel(final Component ownerFrame, final IComponentFactory factory) {
        // The dialogs opened by the controller get this window as their parent.
        Window parent = SwingUtilities.windowForComponent(ownerFrame);

        m_intervalComp = new IntervalComponent(factory);
        m_machineComp = new MachineSelectionComponent(GHMessages.DiscoveryConfigView_collectDataForm, factory);

        ToolBarComponent toolBarComp = new ToolBarComponent(parent);
        m_tableComp = new CounterTableComponent();
        // Keeps the table's preferred width but limits its scroll viewport to 100 pixels high.
        m_tableComp.setPreferredScrollableViewportSize(new Dimension(m_tableComp.getPreferredSize().width, 100));

        m_controller = new DiscoveryConfigController(parent, factory, m_intervalComp, m_machineComp,
                toolBarComp, m_tableComp);

        // The rows are machine selection, toolbar and table, separated by 5-pixel gaps, with the
        // table taking the remaining height.
        JPanel configPanel = new JPanel(new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.FILL } }));
        configPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(GHMessages.DiscoveryConfigView_config), BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        configPanel.add(m_machineComp, "0,0");
        configPanel.add(toolBarComp, "0,2");
        configPanel.add(new JScrollPane(m_tableComp), "0,4");

        this.setLayout(new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED, 5, TableLayout.FILL } }));
        this.add(m_intervalComp, "0,0");
        this.add(configPanel, "0,2");
    }

    @Override
    public String getConfigSummary(final Config config) throws ConfigException {
        return GHMessages.DiscoveryConfigView_configSummary;
    }

    @Override
    public JPanel getPanel() {
        return this;
    }

    @Override
    public JPanel getPanel(final String changeProperty) {
        JPanel ret = getPanel();

        if (changeProperty != null){

            // Controller "update" events are passed on under the caller's property name with their
            // original old and new values.
            m_controller.addUpdatedPropertyChangeListener(new PropertyChangeListener(){

                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    DiscoveryConfigView.this.firePropertyChange(changeProperty, evt.getOldValue(), evt.getNewValue());
                }
            });

            EditNotifier.create(new EditNotifier.OnEditHandler() {
                public void onEdit() {
                    // Old false and new true always differ, so an edit reported through
                    // EditNotifier is never dropped as a no-change.
                    DiscoveryConfigView.this.firePropertyChange(changeProperty, false, true);
                }
            }, ret, true);
        }

        return ret;
    }

    @Override
    public void saveToConfig(final Config config) {
        config.set("interval", m_intervalComp.getInterval()); //$NON-NLS-1$
        config.set("machine", m_machineComp.getMachine()); //$NON-NLS-1$

        saveCountersState(config);
    }

    @Override
    public void restoreState(final Config config) {
        // A missing interval restores as "1", matching the basic editor.
        m_intervalComp.setInerval(config.getString("interval", "1")); //$NON-NLS-1$ //$NON-NLS-2$
        m_machineComp.setMachine(config.getString("machine")); //$NON-NLS-1$

        restoreCountersState(config);
    }

    private void saveCountersState(final Config cfg) {
        Config countersCfg = cfg.createNew("counters"); //$NON-NLS-1$

        // Each row stores its enabled, path and regex values. The validation state is not saved.
        for (CounterElement e : m_tableComp.getCounters()) {
            Config counterCfg = cfg.createNew("counter"); //$NON-NLS-1$

            counterCfg.set("enabled", e.isEnabled()); //$NON-NLS-1$
            counterCfg.set("path", e.getPath()); //$NON-NLS-1$
            counterCfg.set("regex", e.isRegex()); //$NON-NLS-1$

            countersCfg.addChild(counterCfg);
        }

        cfg.addChild(countersCfg);
    }

    private void restoreCountersState(final Config cfg) {

        Config countersCfg = cfg.getChild("counters"); //$NON-NLS-1$
        if (countersCfg == null) {
            return;
        }

        for (Iterator<Config> iterator = countersCfg.getChildren().iterator(); iterator.hasNext();) {
            Config counterCfg = iterator.next();
            // Absent flags default to enabled true and regex false.
            boolean enabled = counterCfg.getBoolean("enabled", true); //$NON-NLS-1$
            String path = counterCfg.getString("path"); //$NON-NLS-1$
            boolean regex = counterCfg.getBoolean("regex", false); //$NON-NLS-1$

            // Validation results are not stored, so each restored counter starts as NotValidated
            // and must be validated again.
            m_tableComp.addCounter(new CounterElement(CounterElement.ValidState.NotValidated, enabled, path, regex));
        }
    }
}
