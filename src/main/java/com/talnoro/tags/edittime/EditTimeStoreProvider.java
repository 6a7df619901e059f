/*
 * Splits the requested tags into those whose known values are kept and those the user is asked
 * for. For the asked tags it shows a modal option dialog with one labelled field per tag, then
 * copies the entered texts into a new DefaultTagDataStore. The base store is only read, never
 * changed, and the returned store is always a new one.
 */
package com.talnoro.tags.edittime;

import com.talnoro.tags.DefaultTagDataStore;
import com.talnoro.tags.TagDataStore;
import com.talnoro.tags.TagType;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Builds the store of tag values to use for one edit-time operation, asking the user for the
 * values that may be edited.
 */
public final class EditTimeStoreProvider
{
    private EditTimeStoreProvider()
    {
    }

    /**
     * Gives a store holding a value for each of the tags. A tag whose value the base store holds
     * under a type outside editableTypes keeps that value. The others (no value yet, or an
     * editable type) are shown in a dialog, pre-filled with any known value, and take what the
     * user enters there. With no such tag no dialog is shown.
     *
     * @param store the known values; may be null
     * @param props the dialog's parent and texts
     * @param editableTypes the types whose known values the user may change
     * @param icon shown next to each tag name in the dialog; may be null
     * @param tags the tag names to give values for
     * @return the new store, or null if the user cancelled the dialog
     */
    public static TagDataStore showEditTimeStore(TagDataStore store, UIProperties props, Set<TagType> editableTypes,
                                                 Icon icon, Collection<? extends String> tags)
    {
        TagDataStore result = new DefaultTagDataStore();
        List<String> asked = new ArrayList<String>();
        for (String tag : tags)
        {
            // A null store counts as holding no value and no type for every tag.
            String value = (store != null) ? store.getValue(tag) : null;
            TagType type = (store != null) ? store.getType(tag) : null;
            // Example: with editableTypes {USER}, a = "1" of type ENVIRONMENT is copied unchanged,
            // while b with no value and c of type USER are both asked.
            if (value != null && !editableTypes.contains(type))
            {
                result.newValue(tag, type, value);
            }
            else
            {
                asked.add(tag);
            }
        }
        // No dialog is needed when every tag came from the store or tags was empty; in the latter
        // case the result is an empty store.
        if (asked.isEmpty())
        {
            return result;
        }

        JPanel fieldPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridy = 0;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.anchor = GridBagConstraints.WEST;
        List<JTextField> fields = new ArrayList<JTextField>();
        // Each tag gets one GridBag row, with the label in column 0 and a field in column 1 that
        // takes the spare width. fields is kept in the same order as asked, so index i links them
        // again after the dialog closes.
        for (String tag : asked)
        {
            String value = (store != null) ? store.getValue(tag) : null;
            JTextField field = new JTextField(value != null ? value : "", 20);
            fields.add(field);
            gc.gridx = 0;
            gc.weightx = 0;
            gc.fill = GridBagConstraints.NONE;
            fieldPanel.add(new JLabel(tag, icon, JLabel.LEADING), gc);
            gc.gridx = 1;
            gc.weightx = 1;
            gc.fill = GridBagConstraints.HORIZONTAL;
            fieldPanel.add(field, gc);
            gc.gridy++;
        }
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        if (props.getDescription() != null)
        {
            panel.add(new JLabel(props.getDescription()), BorderLayout.NORTH);
        }
        panel.add(fieldPanel, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        // Custom options replace the OK_CANCEL buttons, and the cancel text comes from the look
        // and feel's resources.
        Object[] options = { props.getOkText(), UIManager.getString("OptionPane.cancelButtonText") };
        int choice = JOptionPane.showOptionDialog(props.getParent(), panel, props.getTitle(),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // Index 0 is the OK option. Cancel gives 1 and closing the window gives CLOSED_OPTION, and
        // both return null.
        if (choice != 0)
        {
            return null;
        }
        for (int i = 0; i < asked.size(); i++)
        {
            String tag = asked.get(i);
            TagType type = (store != null) ? store.getType(tag) : null;
            // An asked tag keeps its known type, or USER if it had none; a field left empty stores
            // the empty string, not null.
            result.newValue(tag, type != null ? type : TagType.USER, fields.get(i).getText());
        }
        return result;
    }
}
