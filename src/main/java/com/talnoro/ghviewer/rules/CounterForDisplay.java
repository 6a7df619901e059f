/*
 * Wraps a Counter so a list or combo box shows it as its name, description, ID or "name -
 * description", chosen by one of the DISPLAY_ constants; any other value shows the name.
 * initialise lets one wrapper point at another counter without creating a new object.
 */
package com.talnoro.ghviewer.rules;

import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.api.ICounter;

public class CounterForDisplay
{
	public static final int DISPLAY_NAME = 0;
	public static final int DISPLAY_DESCRIPTION = 1;
	public static final int DISPLAY_ID = 2;
	public static final int DISPLAY_NAME_DESCRIPTION = 3;

	private Counter m_counter;
	private int m_displayType;
	
	public CounterForDisplay(Counter p_counter, int p_displayType)
	{
		super();
		initialise (p_counter, p_displayType);
	}
	
	public void initialise(Counter p_counter, int p_displayType)
	{
		m_counter = p_counter;
		m_displayType = p_displayType;
	}

	public ICounter getCounter()
	{
		return m_counter;
	}

	/**
	 * With DISPLAY_NAME_DESCRIPTION, a counter named cpu with description Load shows as "cpu -
	 * Load".
	 */
	public String toString()
	{
		String display;

		switch (m_displayType)
		{
			case DISPLAY_NAME_DESCRIPTION:
				display = m_counter.getName() + " - " + m_counter.getDescription();
				break;

			case DISPLAY_DESCRIPTION:
				display = m_counter.getDescription();
				break;

			case DISPLAY_ID:
				display = m_counter.getId();
				break;

			default:
				display = m_counter.getName();
				break;
		}

		return display;
	}
}
