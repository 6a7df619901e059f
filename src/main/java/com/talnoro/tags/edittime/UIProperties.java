/*
 * Immutable holder of the dialog's parent window and texts, read by
 * EditTimeStoreProvider.showEditTimeStore.
 */
package com.talnoro.tags.edittime;

import java.awt.Window;

/**
 * The parent window and texts of the dialog that asks for tag values.
 */
public class UIProperties
{
    /**
     * With a null parent, JOptionPane places the dialog on its default frame.
     */
    private final Window m_parent;
    private final String m_title;
    private final String m_okText;
    /**
     * May be null, in which case the dialog shows no description label.
     */
    private final String m_description;

    public UIProperties(Window parent, String title, String okText, String description)
    {
        m_parent = parent;
        m_title = title;
        m_okText = okText;
        m_description = description;
    }

    public Window getParent()
    {
        return m_parent;
    }

    public String getTitle()
    {
        return m_title;
    }

    public String getOkText()
    {
        return m_okText;
    }

    public String getDescription()
    {
        return m_description;
    }
}
