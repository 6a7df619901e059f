/*
 * Supplies the one GHTextComponent implementation, an adapter that forwards every call to a plain
 * JTextComponent.
 */
package com.talnoro.utils.genericGUI;

import javax.swing.JComponent;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Factory of GHTextComponent wrappers.
 */
public final class GHTextComponents
{
    /**
     * No instances; the class exists only to hold the factory method.
     */
    private GHTextComponents()
    {
    }

    /**
     * Wraps the text component; asComponent returns the text component itself.
     */
    public static GHTextComponent create(final JTextComponent text)
    {
        // The wrapper keeps no state of its own, so a change made through either the wrapper or
        // the component is seen through both.
        return new GHTextComponent()
        {
            @Override
            public JComponent asComponent()
            {
                return text;
            }

            @Override
            public String getText()
            {
                return text.getText();
            }

            @Override
            public void setText(String s)
            {
                text.setText(s);
            }

            @Override
            public Document getDocument()
            {
                return text.getDocument();
            }

            @Override
            public JTextComponent getTextComponent()
            {
                return text;
            }
        };
    }
}
