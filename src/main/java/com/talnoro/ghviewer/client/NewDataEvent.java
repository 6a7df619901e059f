package com.talnoro.ghviewer.client;

/**
 * Reports new data for one sub-source over a time window, with an update count. The values are
 * stored as given, with no check that start <= end.
 */
public class NewDataEvent {

    private long m_startTime;
    private long m_endTime;
    private Integer m_subsourceId;

    private int m_updateCount = 0;

    /**
     * @param subsourceId the Integer representing the sub-source that now supports the specified time
     */
    public NewDataEvent( Integer subsourceId, int updateCount, long startTime, long endTime ) {
        super();
        m_startTime = startTime;
        m_endTime = endTime;
        m_subsourceId = subsourceId;
        m_updateCount = updateCount;
    }

    public long getEndTime() {
        return m_endTime;
    }

    public long getStartTime() {
        return m_startTime;
    }

    /**
     * 
     * @return the Integer identifying the sub-source that now exists or for which there is now more data available.
     */
    public Integer getSubsourceId(){
        return m_subsourceId;
    }
    
    public int getUpdateCount() {
        return m_updateCount;
    }

}
