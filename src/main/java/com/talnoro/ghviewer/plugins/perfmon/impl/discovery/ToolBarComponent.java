/*
 * A toolbar of icon buttons for the counter list: add, remove, toggle enable, edit, copy, paste
 * and validate. The buttons perform no action themselves; each one fires a property change on the
 * toolbar, named by a PROPAGATE_ constant, and registered listeners carry out the work. The owner
 * must call setSelectedRowCount whenever the table selection changes to keep the buttons' enabled
 * state in step.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery;

import com.talnoro.ghviewer.nls.GHMessages;
import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideButton;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ToolBarComponent extends CommandBar {

    /**
     * Each button is built from an inner action whose only job is to fire the property change for
     * its command.
     */
    private final JideButton m_add = new JideButton(new AddAction());
    private final JideButton m_remove = new JideButton(new RemoveAction());
    private final JideButton m_enable = new JideButton(new EnableAction());
    private final JideButton m_edit = new JideButton(new EditAction());
    private final JideButton m_copy = new JideButton(new CopyAction());
    private final JideButton m_paste = new JideButton(new PasteAction());
    private final JideButton m_validate = new JideButton(new ValidateAction());

    public ToolBarComponent(final Window parent) {
        m_add.setToolTipText(GHMessages.ToolBarComponent_addCounter);
        m_remove.setToolTipText(GHMessages.ToolBarComponent_removeSelectedCounter);
        m_enable.setToolTipText(GHMessages.ToolBarComponent_enbaleSelectedCounter);
        m_edit.setToolTipText(GHMessages.ToolBarComponent_editSelectedCounter);
        m_copy.setToolTipText(GHMessages.ToolBarComponent_copySelectedCounter);
        m_paste.setToolTipText(GHMessages.ToolBarComponent_pasteCounter);
        m_validate.setToolTipText(GHMessages.ToolBarComponent_ValidateSelectedCounter);

        // Separators split the buttons into groups: add and remove, enable and edit, copy and
        // paste, then validate.
        add(m_add);
        add(m_remove);
        addSeparator();
        add(m_enable);
        add(m_edit);
        addSeparator();
        add(m_copy);
        add(m_paste);
        addSeparator();
        add(m_validate);
        // Starts as if nothing were selected, so only add and paste can be used at first.
        setSelectedRowCount(0);
    }

    /**
     * Add and paste are never disabled here. Edit needs exactly one row, and the other buttons
     * need at least one; for example, a count of 2 enables remove, enable, copy and validate but
     * disables edit.
     */
    public void setSelectedRowCount(final int count) {
        m_edit.setEnabled(count == 1);
        m_remove.setEnabled(count > 0);
        m_enable.setEnabled(count > 0);
        m_copy.setEnabled(count > 0);
        m_validate.setEnabled(count > 0);
    }

    private final class AddAction extends AbstractAction {

        public AddAction() {
            super(null, UIConstants.ICON_ADD);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Old false and new true always differ, so Component.firePropertyChange delivers this
            // event on every click; the boolean values themselves carry no meaning.
            ToolBarComponent.this.firePropertyChange(UIConstants.PROPAGATE_DISCOVER_COUNTERS, false, true);
        }
    }

    private final class RemoveAction extends AbstractAction {

        public RemoveAction() {
            super(null, UIConstants.ICON_REMOVE);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            ToolBarComponent.this.firePropertyChange(UIConstants.PROPAGATE_REMOVE_SELECTED, false, true);
        }
    }

    private final class CopyAction extends AbstractAction {

        public CopyAction() {
            super(null, UIConstants.ICON_COPY);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The old value is null, so the event always fires, and the ActionEvent is passed on
            // as the new value for the listener to read.
            ToolBarComponent.this.firePropertyChange(UIConstants.PROPAGATE_COPY_SELECTED, null, e);
        }

    }

    private final class PasteAction extends AbstractAction {

        public PasteAction() {
            super(null, UIConstants.ICON_PASTE);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Works the same way as copy: the event always fires and carries the ActionEvent.
            ToolBarComponent.this.firePropertyChange(UIConstants.PROPAGATE_PASTE, null, e);
        }
    }

    private final class EnableAction extends AbstractAction {

        public EnableAction() {
            super(null, UIConstants.ICON_ENABLE);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // One event toggles every selected row; whether rows turn on or off is left to the
            // listener.
            ToolBarComponent.this.firePropertyChange(UIConstants.PROPAGATE_TOGGLE_ENABLE_SELECTED, false, true);
        }
    }

    private final class EditAction extends AbstractAction {

        public EditAction() {
            super(null, UIConstants.ICON_EDIT);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The listener decides which row to edit, and the button is enabled only when exactly
            // one row is selected.
            ToolBarComponent.this.firePropertyChange(UIConstants.PROPAGATE_EDIT_SELECTED, false, true);
        }
    }

    private final class ValidateAction extends AbstractAction {

        public ValidateAction() {
            super(null, UIConstants.ICON_VALID);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The listener is expected to run validation on the selected rows.
            ToolBarComponent.this.firePropertyChange(UIConstants.PROPAGATE_VALIDATE_SELECTED, false, true);
        }
    }
}
