/*
 * Lets panels handle a text input through one interface, whether or not the component laid out is
 * the text component itself.
 */
package com.talnoro.utils.genericGUI;

import javax.swing.JComponent;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * A text input as seen by panels: the component to add to a layout plus its text.
 */
public interface GHTextComponent
{
    /**
     * The component to place in a layout (callers wrap text areas in their own scroll pane).
     */
    JComponent asComponent();

    String getText();

    void setText(String text);

    Document getDocument();

    JTextComponent getTextComponent();
}
