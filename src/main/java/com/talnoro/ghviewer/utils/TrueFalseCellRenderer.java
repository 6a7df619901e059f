/*
 * Renders Boolean cells with the localised true and false texts and leaves every other value to
 * the default renderer.
 */
package com.talnoro.ghviewer.utils;

import com.talnoro.ghviewer.nls.GHMessages;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer for Boolean values, showing the localised true/false text.
 * A null value shows an empty cell.
 */
public class TrueFalseCellRenderer extends DefaultTableCellRenderer
{
    @Override
    protected void setValue(Object value)
    {
        if (value instanceof Boolean)
        {
            // Only the text changes; colours, font and alignment stay those the default renderer
            // set for the cell.
            setText(((Boolean) value).booleanValue() ? GHMessages.TrueFalseCellRenderer_true
                                                     : GHMessages.TrueFalseCellRenderer_false);
        }
        else
        {
            // Non-Boolean values, null included, get the default handling, which shows toString,
            // or nothing for null.
            super.setValue(value);
        }
    }
}
