/*
 * Presents a map as a labelled drop-down and reports selections as bound property changes on the
 * panel itself. The combo holds the optional prompt string, then one Entry per map key in the
 * map's iteration order. X_selectionChanged turns the selected item into an Entry or null and
 * fires it together with the previous one.
 */
package com.talnoro.utils.genericGUI;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A label and a combo box listing the keys of a map. Choosing a key fires the property
 * SELECTED_VALUE_CHANGED_PROP with the chosen Entry as new value (null for the prompt).
 */
public class MapSelectorPanel extends JPanel
{
    public static final String SELECTED_VALUE_CHANGED_PROP = "selectedValueChanged";

    /**
     * One key of the map with its value; shown by its key.
     */
    public static final class Entry
    {
        private final String m_key;
        private final Object m_value;

        Entry(String key, Object value)
        {
            m_key = key;
            m_value = value;
        }

        public String getKey()
        {
            return m_key;
        }

        public Object getValue()
        {
            return m_value;
        }

        @Override
        public String toString()
        {
            return m_key;
        }
    }

    /**
     * Typed Object because it holds the prompt String alongside Entry items.
     */
    private final JComboBox<Object> m_combo = new JComboBox<>();
    private final boolean m_hasPrompt;
    private Entry m_selected;

    /**
     * @param prompt first item, standing for "nothing chosen"; null for none (the first key is
     *        then shown, without an event)
     */
    public MapSelectorPanel(Map<String, ?> map, String label, String prompt)
    {
        super(new BorderLayout(5, 0));
        m_hasPrompt = prompt != null;
        if (m_hasPrompt)
        {
            m_combo.addItem(prompt);
        }
        for (Map.Entry<String, ?> e : map.entrySet())
        {
            m_combo.addItem(new Entry(e.getKey(), e.getValue()));
        }
        // Added after the items, so filling the combo fires no event.
        m_combo.addActionListener(e -> X_selectionChanged());
        add(new JLabel(label), BorderLayout.WEST);
        add(m_combo, BorderLayout.CENTER);
    }

    /**
     * Selects the index-th key of the map (the prompt is not counted).
     */
    public void setSelectedIndex(int index)
    {
        // JComboBox fires its action event even when the index is already selected.
        m_combo.setSelectedIndex(m_hasPrompt ? index + 1 : index);
    }

    private void X_selectionChanged()
    {
        Object item = m_combo.getSelectedItem();
        Entry old = m_selected;
        // Example: with a prompt, setSelectedIndex(-1) maps to combo index 0, which is the prompt,
        // so m_selected becomes null.
        m_selected = item instanceof Entry ? (Entry)item : null;
        // Entry compares by identity, so selecting the same Entry again gives old equal to new and
        // no property change is fired.
        firePropertyChange(SELECTED_VALUE_CHANGED_PROP, old, m_selected);
    }
}
