package com.talnoro.ghviewer.rules.server.managers.agent.viewer;

import com.talnoro.a3.a3core.Message;
import com.talnoro.a3.a3core.MessageField;
import com.talnoro.config.Config;
import com.talnoro.ghviewer.rules.server.managers.BaseItemException;
import com.talnoro.ghviewer.rules.server.managers.agent.BaseAgent;

import java.util.HashMap;

public class ViewerAgent extends BaseAgent
{
	//maps operator symbols to operator codes
	private static final HashMap m_operators = new HashMap();
	static 
    {
		m_operators.put("==", new Integer(0));
		m_operators.put("!=", new Integer(1));
		m_operators.put(">", new Integer(2));
		m_operators.put(">=", new Integer(3));
		m_operators.put("<", new Integer(4));
		m_operators.put("<=", new Integer(5));
		m_operators.put(".*", new Integer(6));
		m_operators.put("!.*", new Integer(8));
    }
	
	private long m_currentIndex = 0;
	
	//only accepts info whose index is newer than the current one
	public boolean setInfo (long idx, Object info) throws BaseItemException
	{
		// Strictly greater: an update with the same index as the current one is dropped, and since
		// the index starts at 0, an index of 0 or below is never accepted.
		if (idx > m_currentIndex)
		{
			// The index advances only after super.setInfo returns, so if it throws, the same idx
			// can be applied again later.
			super.setInfo(info);
			m_currentIndex = idx;
			
			return true;
		}
		
		return false;
	}
	
	//BaseAgent methods
	protected void P_initialise (Config config) throws BaseItemException
	{
		//Deliberately blank
	}
	
	public long getIdx()
	{
		return m_currentIndex;
	}

	/**
	 * Called by the rule conditions: compares a counter of the latest update with a value. Both are
	 * compared as numbers when both parse as one, otherwise as text. ".*" and "!.*" test whether
	 * the counter's text begins with the value.
	 */
	public boolean checkCounter(String p_counter, String p_operator, String p_value)
	{
		String counter = getCounter(p_counter);
		int operator = ((Integer)m_operators.get(p_operator)).intValue();
		if (operator == 6)
		{
			return counter.startsWith(p_value);
		}
		if (operator == 8)
		{
			return !counter.startsWith(p_value);
		}
		int cmp = X_compare(counter, p_value);
		switch (operator)
		{
			case 0 : return cmp == 0;
			case 1 : return cmp != 0;
			case 2 : return cmp > 0;
			case 3 : return cmp >= 0;
			case 4 : return cmp < 0;
			default : return cmp <= 0;
		}
	}

	/**
	 * Called by the rule consequences: the text of a counter (or of "mrv_key") of the latest
	 * update, empty when the update has no value for it.
	 */
	public String getCounter(String p_counter)
	{
		MessageField field = ((Message)getInfo()).get(p_counter);
		if (field == null || field.getValue() == null)
		{
			return "";
		}
		return field.getValue().toString();
	}

	private static int X_compare(String p_left, String p_right)
	{
		try
		{
			return Double.compare(Double.parseDouble(p_left), Double.parseDouble(p_right));
		}
		catch (NumberFormatException e)
		{
			return p_left.compareTo(p_right);
		}
	}
}
