/*
 * Ties one item to a fact in its DroolsEngine's working memory: the first P_setItem asserts it,
 * and later calls pass back the stored handle so the same fact is modified.
 */
package com.talnoro.ghviewer.rules.server.rulesEngine.drools;

import com.talnoro.ghviewer.rules.server.managers.BaseItem;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseInfo;
import com.talnoro.ghviewer.rules.server.rulesEngine.BaseInfoException;

import org.drools.FactException;
import org.drools.FactHandle;

/**
 * One agent's fact in the working memory of its DroolsEngine.
 */
public class DroolsInfo extends BaseInfo
{
    private final DroolsEngine m_engine;

    /** Null until the agent is first asserted */
    private FactHandle m_handle;

    DroolsInfo(DroolsEngine p_engine)
    {
        m_engine = p_engine;
    }

    protected void P_setItem(BaseItem p_item) throws BaseInfoException
    {
        try
        {
            // If update throws, m_handle keeps its previous value, so a failed first assert is
            // tried again as an assert on the next call.
            m_handle = m_engine.update(m_handle, p_item);
        }
        catch (FactException e)
        {
            // The FactException is reduced to its text; no cause is attached.
            throw new BaseInfoException("Rules failed for: " + p_item.getName() + ", reason: " + e);
        }
    }
}
