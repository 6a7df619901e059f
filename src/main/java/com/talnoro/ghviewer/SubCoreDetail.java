/*
 * Describes one sub-source of a datasource. It holds identifiers, a friendly name and a
 * description fixed at construction. Its mutable public fields hold SQL, table, parent, row id and
 * message state that other code fills in. The time-series counters are set separately and searched
 * by id.
 */
package com.talnoro.ghviewer;

import com.talnoro.a3.a3core.Message;
import com.talnoro.ghviewer.api.ICounter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SubCoreDetail
{
    public Integer          numericId;
    public String           uniqueId;
    public final String     subsourceId;
    public final String     friendlyName;
    public final String     description;

    private List<ICounter>  timeSeries;
    public String           sqlSelectStmt;
    public String           sqlInsertStmt;
    public String[]         sqlTableStmt;
    public String           tableName;

    public MostRecentValue  mrv;
    public Datasource       datasource;
    public SubCoreDetail    parent;

    /**
     * Row id of this sub-source in the database, set outside this class.
     */
    public long         dbRowId;

    public Message      message;

    public List<ICounter> getTimeSeries()
    {
        // Wraps the field directly, so calling this before setTimeSeries throws
        // NullPointerException.
        return Collections.unmodifiableList(timeSeries);
    }

    public void setTimeSeries(List<ICounter> timeSeries)
    {
        this.timeSeries = timeSeries;
    }

    public SubCoreDetail(String id, String uniqueId, String friendlyId, String desc, Datasource ds)
    {
        subsourceId = id;
        datasource = ds;
        this.uniqueId = uniqueId;
        friendlyName = friendlyId;
        description = desc;
    }

    /**
     * Linear search returning the first counter whose id matches, or null if none does.
     */
    public ICounter findCounterTS(String id)
    {
        Iterator c = getTimeSeries().iterator();
        while (c.hasNext())
        {
            ICounter ctr = (ICounter)c.next();
            if (ctr.getId().equals(id))
                return ctr;
        }

        return null;
    }
}
