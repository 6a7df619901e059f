/*
 * Caps the document's length by checking each insert against the current length plus the inserted
 * text.
 */
package com.talnoro.ghviewer.client.rules.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field document that holds at most a given number of characters. An insert that would
 * go beyond the limit is dropped whole.
 */
public class JTextFieldLimit extends PlainDocument
{
    private final int m_limit;

    public JTextFieldLimit(int limit)
    {
        m_limit = limit;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
    {
        // Pasting five characters into a field of limit 10 that holds 7 drops the whole paste (7 +
        // 5 = 12) instead of cutting it to three. A null string is ignored.
        if (str != null && getLength() + str.length() <= m_limit)
        {
            super.insertString(offset, str, attr);
        }
    }
}
