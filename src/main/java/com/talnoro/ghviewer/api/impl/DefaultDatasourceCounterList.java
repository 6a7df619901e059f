/*
 * Collects counter detail records in insertion order and exposes them as a read-only list.
 */
package com.talnoro.ghviewer.api.impl;

import com.talnoro.ghviewer.api.IDatasourceCounterDetail;
import com.talnoro.ghviewer.api.IDatasourceCounterList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultDatasourceCounterList implements IDatasourceCounterList
{

    /**
     * Duplicates are kept, so adding the same counter id twice produces two entries.
     */
    private List<DefaultCounterDetails> m_counterList = new ArrayList<DefaultCounterDetails>();

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.talnoro.ghviewer.api.IDatasourceCounterList#addCounterDetails(java.lang
     * .String, java.lang.String, java.lang.String, java.lang.String)
     */
    public void addCounterDetails(String p_counterId, String p_counterFriendlyname, String p_counterDescription, String p_subsourceName)
    {
        m_counterList.add(new DefaultCounterDetails(p_counterId, p_counterFriendlyname, p_counterDescription, p_subsourceName));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talnoro.ghviewer.api.IDatasourceCounterList#getCounterDetails()
     */
    public List<IDatasourceCounterDetail> getCounterDetails()
    {
        // Returns a live unmodifiable view, so later additions show up in it;
        // List<DefaultCounterDetails> is accepted as List<IDatasourceCounterDetail> because
        // unmodifiableList takes List<? extends T>.
        return Collections.unmodifiableList(m_counterList);
    }

}
