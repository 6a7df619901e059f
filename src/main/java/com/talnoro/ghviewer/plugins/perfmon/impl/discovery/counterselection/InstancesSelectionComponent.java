/*
 * Lets the user give an instance either by picking from a sorted single-selection list or, with
 * the regex box ticked, by typing a pattern in a text field obtained from the component factory.
 * X_buildState keeps the controls consistent: an empty list disables all three controls, and
 * otherwise the ticked box enables the field and disables the list, and vice versa. Every list
 * selection, box toggle and text edit fires "valid_state". getSelectedInstance and validState both
 * read whichever source the box currently picks.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery.counterselection;

import com.talnoro.ghviewer.api.gui.IComponentFactory;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.utils.genericGUI.GHTextComponent;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang.StringUtils;

final class InstancesSelectionComponent extends JPanel {

    private final JList m_instanceList = new JList();
    private final JCheckBox m_useRegex = new JCheckBox(GHMessages.InstancesSelectionComponent_useRegex);
    private final GHTextComponent m_regexField;
    /**
     * Last settled value reported as instance_selected, used as the next event's old value.
     */
    private String m_previousSelection;

    public InstancesSelectionComponent(IComponentFactory factory) {
        this.setLayout(new TableLayout(new double[][] { {TableLayout.FILL}, {TableLayout.FILL, 5, TableLayout.PREFERRED} }));
        m_instanceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The field must exist before the regex panel below adds it and before the listeners
        // attach to its document.
        m_regexField = factory.getTextComponentFactory().createTextField();

        this.add(X_createNamedComponent(), "0,0");
        this.add(X_createRegexComponent(), "0,2");

        X_setListeners();
        X_buildState();
    }

    /**
     * Sorts the caller's list in place, then selects the first entry when there is one. The regex
     * box's tick is not reset here, so a reload keeps the user's choice of source.
     */
    public void setInstances(List<String> instances) {
        Collections.sort(instances);
        DefaultListModel model = new DefaultListModel();
        for (String instance : instances) {
            model.addElement(instance);
        }
        m_instanceList.setModel(model);
        X_buildState();
        if (!instances.isEmpty()) {
            m_instanceList.setSelectedIndex(0);
        }
    }

    /**
     * setText also triggers the document listener, so valid_state fires as well as
     * regex_text_inputted.
     */
    public void setRegex(String regex) {
        final String oldValue = m_regexField.getText();
        m_regexField.setText(regex);
        firePropertyChange("regex_text_inputted", oldValue, regex);
    }

    /**
     * When the box is ticked, this returns the field text even if it is blank. With the list
     * source and nothing selected, it returns null.
     */
    public String getSelectedInstance() {
        if (m_useRegex.isSelected()) {
            return m_regexField.getText();
        }
        final Object selectedValue = m_instanceList.getSelectedValue();
        return selectedValue != null ? selectedValue.toString() : null;
    }

    public boolean isRegex() {
        return m_useRegex.isSelected();
    }

    public boolean validState() {
        // An empty list counts as valid whatever the box shows, so objects without instances can
        // still be added; the instance part of the path is then null or the regex text.
        if (m_instanceList.getModel().getSize() == 0) {
            return true;
        }
        if (m_useRegex.isSelected()) {
            // Whitespace-only text counts as empty, so "  " makes the state invalid, while ".*"
            // makes it valid.
            return StringUtils.isNotBlank(m_regexField.getText());
        }
        return !m_instanceList.isSelectionEmpty();
    }

    private void X_setListeners() {
        m_instanceList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if(!e.getValueIsAdjusting()) {
                    // With the box ticked, this reports the regex text rather than the list entry.
                    final String newValue = getSelectedInstance();
                    firePropertyChange("instance_selected", m_previousSelection, newValue);
                    m_previousSelection = newValue;
                }
                firePropertyChange("valid_state", null, null);
            }
        });

        m_useRegex.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final boolean newValue = m_useRegex.isSelected();
                // The old value is the negation of the new one, so the pair always differs and the
                // event is never suppressed as unchanged.
                firePropertyChange("regex_option_changed", !newValue, newValue);
                firePropertyChange("valid_state", null, null);
                // Re-run after the events so the field and list swap their enabled states to match
                // the new tick.
                X_buildState();
            }
        });

        // Every edit, down to each typed character, re-announces validity so the add button tracks
        // the text as it is typed.
        m_regexField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                firePropertyChange("valid_state", null, null);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                firePropertyChange("valid_state", null, null);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                firePropertyChange("valid_state", null, null);
            }
        });
    }

    private void X_buildState() {
        final boolean empty = m_instanceList.getModel().getSize() == 0;
        if (empty) {
            m_useRegex.setEnabled(false);
            m_regexField.asComponent().setEnabled(false);
            m_instanceList.setEnabled(false);
        } else {
            m_useRegex.setEnabled(true);
            // With a non-empty list, exactly one of the field and the list is enabled, chosen by
            // the box.
            boolean selected = m_useRegex.isSelected();
            m_regexField.asComponent().setEnabled(selected);
            m_instanceList.setEnabled(!selected);
        }
    }

    private JPanel X_createNamedComponent() {
        final JPanel namedPanel = new JPanel();
        namedPanel.setLayout(new BorderLayout());
        namedPanel.add(new JScrollPane(m_instanceList), BorderLayout.CENTER);
        return namedPanel;
    }

    private JPanel X_createRegexComponent() {
        final JPanel ret = new JPanel(new TableLayout(new double[][] {{TableLayout.PREFERRED, 5, TableLayout.FILL}, {TableLayout.PREFERRED}}));
        ret.add(m_useRegex, "0,0");
        ret.add(m_regexField.asComponent(), "2,0");
        return ret;
    }

}
