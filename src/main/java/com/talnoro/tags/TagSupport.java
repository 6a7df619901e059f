/*
 * Each factory method builds a text component and attaches one DocumentListener to its document.
 * Every insert, remove or attribute change reruns the same update. That update resolves the text
 * through a fresh TagDataStoreTagReplacer, so the tooltip and colour reflect the store's values at
 * that moment. The plain, integer and double variants differ only in the predicate passed to
 * X_install.
 */
package com.talnoro.tags;

import com.talnoro.utils.genericGUI.GHTextComponent;
import com.talnoro.utils.genericGUI.GHTextComponents;

import java.awt.Color;
import java.util.function.Predicate;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Creates text components that accept %%name%% tags. While the text holds tags, the tooltip
 * shows it with the tags replaced from the store. The integer and double fields show their
 * text in red when the replaced text has no tags left and is not a number of their kind.
 * A null store replaces nothing.
 */
public class TagSupport
{
    private final TagDataStore m_store;

    public TagSupport(TagDataStore store)
    {
        m_store = store;
    }

    public GHTextComponent createTagAwareTextField()
    {
        return GHTextComponents.create(X_install(new JTextField(), null));
    }

    public GHTextComponent createTagAwareIntegerTextField()
    {
        return GHTextComponents.create(X_install(new JTextField(), s -> X_parses(s, true)));
    }

    public GHTextComponent createTagAwareDoubleTextField()
    {
        return GHTextComponents.create(X_install(new JTextField(), s -> X_parses(s, false)));
    }

    public JTextComponent createTagAwareTextArea()
    {
        return X_install(new JTextArea(), null);
    }

    /**
     * @param valid the rule for the replaced text, or null for any text
     */
    private <T extends JTextComponent> T X_install(final T comp, final Predicate<String> valid)
    {
        // Captured once at install time, this is the colour the field returns to whenever its text
        // stops being flagged.
        final Color normal = comp.getForeground();
        comp.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                X_update();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                X_update();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                X_update();
            }

            private void X_update()
            {
                String text = comp.getText();
                String resolved = (m_store != null)
                    ? new TagDataStoreTagReplacer(m_store).processTaggedString(text).toString() : text;
                // A null tooltip removes it, so text without tags shows none.
                comp.setToolTipText(TagUtils.containsTags(text) ? resolved : null);
                // Empty text and text that still holds tags are never flagged, and the trim lets "
                // 42 " parse. Example: "%%n%%" with n = "1.5" resolves to "1.5", which fails the
                // integer check and turns the field red.
                boolean bad = valid != null && !resolved.trim().isEmpty() && !TagUtils.containsTags(resolved)
                    && !valid.test(resolved.trim());
                comp.setForeground(bad ? Color.RED : normal);
            }
        });
        return comp;
    }

    private static boolean X_parses(String text, boolean integer)
    {
        try
        {
            if (integer)
            {
                // The range is that of long, so "9223372036854775808" overflows, throws
                // NumberFormatException and counts as invalid.
                Long.parseLong(text);
            }
            else
            {
                Double.parseDouble(text);
            }
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
