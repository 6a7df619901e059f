package com.talnoro.ghviewer.rules.server.managers.agent.viewer;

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
}
