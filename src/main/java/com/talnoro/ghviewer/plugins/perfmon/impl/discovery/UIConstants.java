/*
 * Collects the string keys and icons used across the discovery UI. There are property names, keys
 * into the saved datasource config, and event names that the toolbar and machine selector pass to
 * listeners through firePropertyChange. There are also icons that are loaded once when this class
 * is initialized.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery;

import com.talnoro.utils.genericGUI.GeneralGUIUtils;
import com.talnoro.utils.genericGUI.ImageRegistry;
import com.talnoro.utils.genericGUI.SharedImages;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class UIConstants {

    /**
     * These property names hold the same strings as the matching CONFIG_ keys below.
     */
    public static final String PROPERTY_VALID = "valid";
    public static final String PROPERTY_ENABLED = "enabled";
    public static final String PROPERTY_PATH = "path";
    public static final String PROPERTY_REGEX = "regex";

    /**
     * Saved config keys: DiscoveryCounterPathProvider reads machine and counters from the top
     * level, and enabled, path and regex from each counter entry. Renaming one of these values
     * makes existing saved configs unreadable under the new key.
     */
    public static final String CONFIG_INTERVAL = "interval";
    public static final String CONFIG_MACHINE = "machine";
    public static final String CONFIG_COUNTERS = "counters";
    public static final String CONFIG_COUNTER_PATH = "counter";
    public static final String CONFIG_VALID = "valid";
    public static final String CONFIG_ENABLED = "enabled";
    public static final String CONFIG_PATH = "path";
    public static final String CONFIG_REGEX = "regex";

    /**
     * Listeners match on the string values, not the constant names, and some values differ from
     * their names; for example, PROPAGATE_MACHINE_SELECTED is sent as host_selected, and
     * PROPAGATE_TOGGLE_ENABLE_SELECTED as enable_selected. Two constants with the same value would
     * be indistinguishable to a listener.
     */
    public static final String PROPAGATE_TABLE_SELECTION_CHANGED = "table_selection_changed";
    public static final String PROPAGATE_VALID_STATE_CHANGE = "valid_state";
    public static final String PROPAGATE_INTERVAL_CHANGED = "interval_changed";
    public static final String PROPAGATE_MACHINE_SELECTED = "host_selected";
    public static final String PROPAGATE_VALIDATE_SELECTED = "validate_selected";
    public static final String PROPAGATE_UPDATE = "update";
    public static final String PROPAGATE_DISCOVER_COUNTERS = "discover_counters";
    public static final String PROPAGATE_REMOVE_SELECTED = "remove_selected";
    public static final String PROPAGATE_COPY_SELECTED = "copy_selected";
    public static final String PROPAGATE_PASTE = "paste";
    public static final String PROPAGATE_TOGGLE_ENABLE_SELECTED = "enable_selected";
    public static final String PROPAGATE_EDIT_SELECTED = "edit_selected";
    public static final String PROPAGATE_PERFORMANCE_OBJECT_SELECTED = "performance_object_selected";
    public static final String PROPAGATE_COUNTER_SELECTED = "counter_selected";
    public static final String PROPAGATE_INSTANCE_SELECTED = "instance_selected";
    public static final String PROPAGATE_REGEX_TEXT_INPUTTED = "regex_text_inputted";
    public static final String PROPAGATE_REGEX_OPTION_CHANGED = "regex_option_changed";

    /**
     * Icons are loaded at class initialization in three ways: from a classpath resource path, from
     * a bundle id and file name, or from the shared image registry. The toolbar uses each icon
     * except ICON_INVALID.
     */
    public static final Icon ICON_ADD = GeneralGUIUtils.getIcon("com/talnoro/ghTester/images/add.png");
    public static final Icon ICON_REMOVE = GeneralGUIUtils.getIcon("com.talnoro.ghviewer", "navigate_minus.png");
    public static final ImageIcon ICON_COPY = ImageRegistry.getImage(SharedImages.COPY);
    public static final ImageIcon ICON_PASTE = ImageRegistry.getImage(SharedImages.PASTE);
    public static final ImageIcon ICON_ENABLE = GeneralGUIUtils.getIcon("com.talnoro.ghviewer", "on-off.png");
    public static final ImageIcon ICON_EDIT = GeneralGUIUtils.getIcon("com/talnoro/common/showedit.png");
    public static final Icon ICON_VALID = GeneralGUIUtils.getIcon("com/talnoro/a3/a3GUI/images/pass.gif");
    public static final Icon ICON_INVALID = GeneralGUIUtils.getIcon("com/talnoro/ghTester/images/warning.gif");

}
