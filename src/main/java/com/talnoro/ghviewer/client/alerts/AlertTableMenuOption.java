/*
 * Defines three fixed alert-table actions, each with an id, a menu label and a tooltip. A static
 * list holds them, and its order sets the order of any menu built from getOptions.
 */
package com.talnoro.ghviewer.client.alerts;

import java.util.Iterator;
import java.util.Vector;

public class AlertTableMenuOption
{
    /**
     * The ids let handlers switch on the chosen action, one for each of the three constants below.
     */
    public static final int OPTION_CLEAR_ID = 0;
    public static final int OPTION_MARK_ID = 1;
    public static final int OPTION_UNMARK_ID = 2;

    public static final AlertTableMenuOption OPTION_CLEAR = new AlertTableMenuOption(OPTION_CLEAR_ID,		 "Clear Alert(s)", 		"Clear the alerts selected in the table");
    public static final AlertTableMenuOption OPTION_MARK_READ = new AlertTableMenuOption(OPTION_MARK_ID, 		 "Mark alert(s) as READ", 	"Marks the selected alerts as read");
    public static final AlertTableMenuOption OPTION_MARK_UNREAD = new AlertTableMenuOption(OPTION_UNMARK_ID,    "Mark alert(s) as UNREAD", "Marks the selected alerts as unread");

    private String	m_displayText;
    private String	m_tooltipText;
    private int		m_optionId;

    private static Vector s_options = new Vector();
    
    /**
     * Static initialisers run in text order, so this block runs after the constants above are set
     * and the list never holds nulls.
     */
    static
    {
        s_options.add(OPTION_CLEAR);
        s_options.add(OPTION_MARK_READ);
        s_options.add(OPTION_MARK_UNREAD);
    }

    public static Iterator getOptions()
    {
        return s_options.iterator();
    }
    
    public AlertTableMenuOption(int p_optionId, String p_displayText, String p_tooltipText)
    {
        m_optionId	   = p_optionId;
        m_displayText  = p_displayText;
        m_tooltipText  = p_tooltipText;
	}

	/**
	 * Returns the label, so an option reads well wherever it is printed or listed.
	 */
	public String toString()
	{
        return m_displayText;
    }

    public String getDisplayText()
    {
        return m_displayText;
    }

    public String getToolTip()
    {
        return m_tooltipText;
    }

    public int getOptionId()
    {
        return m_optionId;
    }

}
