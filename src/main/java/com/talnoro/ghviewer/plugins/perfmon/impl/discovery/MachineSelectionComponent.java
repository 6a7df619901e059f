/*
 * A row with a label, a machine name text field and a refresh button, used to choose the target
 * host. Refreshing fires a PROPAGATE_MACHINE_SELECTED property change that carries the field's
 * current text, and listeners take that as the signal to rediscover objects on that machine.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery;

import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.tags.TagUtils;
import com.talnoro.utils.genericGUI.GHTextComponent;
import com.talnoro.utils.genericGUI.GHTextComponents;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel offering a way to define the target host.
 */
public final class MachineSelectionComponent extends JPanel {

    private final GHTextComponent m_nameField;
    private String m_oldValue;

    public MachineSelectionComponent(final String label, final IComponentFactory f) {
        // Three columns: the label at its preferred width, the field filling the rest, and the
        // button, with 5-pixel gaps between them.
        setLayout(new TableLayout(new double[][] { { TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED }, { TableLayout.PREFERRED } }));

        // The factory is optional; without it, a plain JTextField is wrapped.
        m_nameField = (f != null) ? f.getTextComponentFactory().createTextField() : GHTextComponents.create(new JTextField());

        add(new JLabel(label), "0, 0");
        add(m_nameField.asComponent(), "2, 0");
        add(new JButton(new RefreshAction()), "4, 0");
    }

    public String getMachine() {
        return m_nameField.getText();
    }

    public void setMachine(final String machine) {
        m_nameField.setText(machine);
    }

    public void refresh() {
        final String newValue = m_nameField.getText();
        // Component.firePropertyChange skips the event when old and new values are equal and
        // non-null. Tagged text therefore always fires, because its tag values may have changed,
        // while untagged text fires only when it differs from the last refresh. The first refresh
        // always fires, because m_oldValue starts as null.
        final String oldValue = TagUtils.containsTags(new String[] { newValue }) ? null : m_oldValue;
        firePropertyChange(UIConstants.PROPAGATE_MACHINE_SELECTED, oldValue, newValue);
        m_oldValue = newValue;
    }

    @Override
    public boolean requestFocusInWindow() {
        try {
            // The panel's own result is returned, but the finally block then moves focus to the
            // text field and selects its contents so typing replaces the name.
            return super.requestFocusInWindow();
        } finally {
            m_nameField.getTextComponent().requestFocusInWindow();
            m_nameField.getTextComponent().selectAll();
        }
    }

    private class RefreshAction extends AbstractAction {

        public RefreshAction() {
            super(GHMessages.MachineSelectionComponent_refresh);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            refresh();
        }
    }

}
