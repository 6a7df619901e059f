package com.talnoro.ghviewer.client.rules.gui;

import java.util.Vector;

/**
 * Represents a rules menu option.
 */
public class RulesTableMenuOption
{
	/**
	 * The IDs double as indexes into RulesTableMenu's item array, so they must stay contiguous
	 * from 0 with one per option in s_options.
	 */
	public static final int OPTION_ADD_ID = 0; 
	public static final int OPTION_DELETE_ID = 1; 
	public static final int OPTION_EDIT_ID = 2; 
	public static final int OPTION_COPY_ID = 3; 
	public static final int OPTION_DISABLE_ID = 4; 
	public static final int OPTION_ENABLE_ID = 5; 
    
	public static final RulesTableMenuOption OPTION_ADD_RULE = new RulesTableMenuOption(OPTION_ADD_ID, "New Rule", "Create a new rule");
    public static final RulesTableMenuOption OPTION_DELETE_RULE = new RulesTableMenuOption(OPTION_DELETE_ID, "Delete Rule(s)", "Delete the selected rules");

    public static final RulesTableMenuOption OPTION_EDIT_RULE = new RulesTableMenuOption(OPTION_EDIT_ID, "Edit Rule", "Edit the selected rule");
    public static final RulesTableMenuOption OPTION_COPY_RULE = new RulesTableMenuOption(OPTION_COPY_ID, "Copy Rule", "Copy the selected rule");
    public static final RulesTableMenuOption OPTION_DISABLE_RULE = new RulesTableMenuOption(OPTION_DISABLE_ID, "Disable Rule(s)", "Disable the selected rules");
    public static final RulesTableMenuOption OPTION_ENABLE_RULE = new RulesTableMenuOption(OPTION_ENABLE_ID, "Enable Rule(s)", "Enable the selected rules");

    private String m_displayText;
	private String m_tooltipText;
	// -- identifies the option; also used as the menu item index
	private int m_optionId;
	/**
	 * Declared after the option constants and before the static block: static initialisers run in
	 * source order, so the constants already exist and this vector is created before the block
	 * fills it.
	 */
	private static Vector<RulesTableMenuOption> s_options = new Vector<RulesTableMenuOption>();

	static
	{
		// This order is the menu order: Add, Edit, Copy, Delete, Disable, Enable.
		s_options.add(OPTION_ADD_RULE);
		s_options.add(OPTION_EDIT_RULE);
		s_options.add(OPTION_COPY_RULE);
		s_options.add(OPTION_DELETE_RULE);
		s_options.add(OPTION_DISABLE_RULE);
		s_options.add(OPTION_ENABLE_RULE);
	}

	/**
	 * Get a list containing all options
	 * @return all options
	 */
	public static Vector<RulesTableMenuOption> getOptions()
	{
		// The shared static vector is returned, so changes made by a caller affect every later
		// menu.
		return s_options;
	}

	/**
	 * @param p_optionId the menu option's identifier
	 * @param p_displayText the menu option's text
	 * @param p_tooltipText the menu option's tooltip
	 */
	public RulesTableMenuOption(int p_optionId, String p_displayText, String p_tooltipText)
	{
		m_optionId = p_optionId;
		m_displayText = p_displayText;
		m_tooltipText = p_tooltipText;
	}

	/**
	 * Lists and combo boxes that display the option show its display text.
	 */
	@Override
	public String toString()
	{
		return m_displayText;
	}

	/**
	 * @return the menu option's text
	 */
	public String getDisplayText()
	{
		return m_displayText;
	}

	/**
	 * @return the menu option's tooltip
	 */
	public String getToolTip()
	{
		return m_tooltipText;
	}

	/**
	 * @return the menu option's ID
	 */
	public int getOptionId()
	{
		return m_optionId;
	}
}
