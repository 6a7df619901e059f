package com.talnoro.a3.a3GUI;

import com.talnoro.utils.genericGUI.GHTextComponent;

import javax.swing.JComponent;

/**
 * Supplies the text components a panel is built from, so that the caller chooses their kind.
 */
public interface ComponentProvider
{
    /** A new text component for a panel's own fields. */
    GHTextComponent createJTextComponent();

    /** A new text component for a field that sits inside the given component. */
    GHTextComponent createInternalJTextComponent(JComponent parent);
}
