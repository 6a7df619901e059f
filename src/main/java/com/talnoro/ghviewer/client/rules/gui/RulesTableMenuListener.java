package com.talnoro.ghviewer.client.rules.gui;

/**
 * Called when an option on the rule summary menu is selected
 */
public interface RulesTableMenuListener
{
	/**
	 * Rules menu option selected
	 * @param p_option - the menu option selected
	 */
    public void onMenuOptionSelected(RulesTableMenuOption p_option);
}
