/*
 * Holds the user's alert-table filter choices and turns them into an SQL fragment stored in an
 * AlertTableFilter. The fragment starts at the FROM-clause tables and is built up with optional
 * group, time, status, plug-in and level conditions. Setters only change fields, so generateFilter
 * must be called before the new choices reach the table filter. getTableFilter rebuilds the
 * fragment itself whenever the rolling interval is on, so that the time window moves with the
 * clock. saveState and restoreState copy every field to and from a Config under fixed keys, and
 * restoreState regenerates the fragment afterwards.
 */
package com.talnoro.ghviewer.client.alerts.filter;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;

/**
 * A class containing the filter details for the alert table view.
 */
public class AlertFilter
{
    /** <code>true</code> then only active alerts to be shown. */
	private boolean m_mustBeActive = false;
	
	/** <code>true</code> then only unread alerts to be shown. */
    private boolean m_mustBeUnread = false;
    
    /** If <code>true</code> then hide the alerts created by a plug-in. This allows the
     * user to concentrate on the importan alerts from their work environment. */
    private boolean m_hidePluginAlerts = false;
    
    /** If <code>true</code> then include high level alerts. */
    private boolean m_includeHIGH = true;
    
	/** If <code>true</code> then include medium level alerts. */
    private boolean m_includeMEDIUM = true;
    
	/** If <code>true</code> then include low level alerts. */
    private boolean m_includeLOW = true;
    
    
    /** If <code>true</code> then use the rolling time interval in this filter. */
	private boolean m_useRollingInterval = false;
    
    /** If <code>true</code> then use the start time to determine alert begin time. */
    private boolean m_useIntervalStart = false;
    
    /** If <code>true</code> then use the end time to determine stop time. */
	private boolean m_useIntervalEnd = false;
    
    /** The start time for the interval to show Alerts. */
    private long m_startInterval = 0;
    
	/** The end time for the interval to show Alerts. */
    private long m_endInterval = 0;
    
	/** The rolling time interval in milliseconds. */
    private long m_rollingInterval = 0;

    /** <code>true</code> if the filter needs to be used. */ 
	private boolean m_useGroupFilter = false;
    
    /** The comma separated list of String with the group names that will be used for the filter. */
	private String m_groupsSelected = "";
	
	/** The table filter that is created based on the selections in this object. */
    private AlertTableFilter m_tableFilter = new AlertTableFilter();
	
	/** The names of the configuration values saved and restored using {@link #saveState()} and
	 * {@link com.talnoro.ghviewer.client.alerts.filter.AlertFilter#restoreState(Config)}. */
    private final static String CONFIG_STATUS_ACTIVE ="statusActive";
	/**
	 * Keys for the status and level flags; saveState and restoreState must use the same key for
	 * each field, or restored values fall back to their defaults.
	 */
	private final static String CONFIG_STATUS_UNREAD ="statusUnread";
	private final static String CONFIG_STATUS_HIDE_PLUGINS ="statusHidePlugins";
	private final static String CONFIG_STATUS_LOW ="statusLow";
	private final static String CONFIG_STATUS_MEDIUM ="statusMedium";
	private final static String CONFIG_STATUS_HIGH ="statusHigh";
	
	/**
	 * Keys for the time settings; the interval values are stored as longs in milliseconds.
	 */
	private final static String CONFIG_TIME_USE_ROLLING = "timeUseRolling";
	private final static String CONFIG_TIME_USE_START = "timeUseStart";
	private final static String CONFIG_TIME_USE_END = "timeUseEnd";
    private final static String CONFIG_TIME_START_INTERVAL = "timeStart";
    private final static String CONFIG_TIME_END_INTERVAL = "timeEnd";
	private final static String CONFIG_TIME_ROLLING_INTERVAL = "timeRolling";

	/**
	 * Keys for the group filter flag and the group list string.
	 */
	private final static String CONFIG_GROUP_USE_FILTER = "groupUseFilter";
	private final static String CONFIG_GROUP_SELECTED_GROUPS = "groupSelected";
    
	
	
	
	/**
	 * Create a filter that will not work. You need the {@link #setStartInterval(long)}
	 * or {@link #setEndInterval(long)} or {@link #setRollingInterval(long)} and 
	 * {@link #generateFilter()} to be used.  
	 */
	public AlertFilter()
    {
		// All flags start at their defaults, so the first fragment is only the joined tables with
		// no WHERE clause and matches every alert.
		generateFilter();
    }

    
	public long getEndInterval()
    {
        return m_endInterval;
    }

    public String getGroupsSelected()
    {
        return m_groupsSelected;
    }

    public boolean isHidePluginAlerts()
    {
        return m_hidePluginAlerts;
    }

    public boolean isIncludeHIGH()
    {
        return m_includeHIGH;
    }

    public boolean isIncludeLOW()
    {
        return m_includeLOW;
    }

    public boolean isIncludeMEDIUM()
    {
        return m_includeMEDIUM;
    }

    public boolean isMustBeActive()
    {
        return m_mustBeActive;
    }

    public boolean isMustBeUnread()
    {
        return m_mustBeUnread;
    }

    public long getRollingInterval()
    {
        return m_rollingInterval;
    }

    public long getStartInterval()
    {
        return m_startInterval;
    }

    public boolean isUseGroupFilter()
    {
        return m_useGroupFilter;
    }

    public boolean isUseIntervalEnd()
    {
        return m_useIntervalEnd;
    }

    public boolean isUseIntervalStart()
    {
        return m_useIntervalStart;
    }

    public boolean isUseRollingInterval()
    {
        return m_useRollingInterval;
    }

    /**
     * Only applied when the end flag is on and the rolling interval is not in effect.
     */
    public void setEndInterval(long p_interval)
    {
        this.m_endInterval = p_interval;
    }

    /**
     * The string is placed verbatim inside an IN ( ... ) clause, so it must already be a
     * comma-separated list of SQL values; an empty string adds no group condition.
     */
    public void setGroupsSelected(String p_groupsSelected)
    {
        this.m_groupsSelected = p_groupsSelected;
    }

    public void setHidePluginAlerts(boolean p_pluginAlerts)
    {
        this.m_hidePluginAlerts = p_pluginAlerts;
    }

    public void setIncludeHIGH(boolean p_includeHigh)
    {
        this.m_includeHIGH = p_includeHigh;
    }

    public void setIncludeLOW(boolean p_includeLow)
    {
        this.m_includeLOW = p_includeLow;
    }

    public void setIncludeMEDIUM(boolean p_includeMedium)
    {
        this.m_includeMEDIUM = p_includeMedium;
    }

    public void setMustBeActive(boolean p_beActive)
    {
        this.m_mustBeActive = p_beActive;
    }

    public void setMustBeUnread(boolean p_beUnread)
    {
        this.m_mustBeUnread = p_beUnread;
    }

    /**
     * Milliseconds before now; it takes effect only when the rolling flag is on and the value is
     * greater than 0.
     */
    public void setRollingInterval(long p_interval)
    {
        this.m_rollingInterval = p_interval;
    }

    /**
     * Compared directly with A.alerttime, so it must use the same millisecond timestamps as that
     * column.
     */
    public void setStartInterval(long p_interval)
    {
        this.m_startInterval = p_interval;
    }

    public void setUseGroupFilter(boolean p_groupFilter)
    {
        this.m_useGroupFilter = p_groupFilter;
    }

    public void setUseIntervalEnd(boolean p_intervalEnd)
    {
        this.m_useIntervalEnd = p_intervalEnd;
    }

    public void setUseIntervalStart(boolean p_intervalStart)
    {
        this.m_useIntervalStart = p_intervalStart;
    }

    public void setUseRollingInterval(boolean p_rollingInterval)
    {
        this.m_useRollingInterval = p_rollingInterval;
    }

    
    
    
    /**
     * As one or more of the members of the filter have cahnged, we need to update the 
     * member filter for the table. This will need to be manually called by the user
     * before getting the table filter.
     */
    public void generateFilter()
    {
        // Base fragment with no SELECT; A is the alert status table and B its trigger status,
        // left-joined so alerts without a trigger row are kept.
        String sqlText = "rulesalertstatus A LEFT JOIN rulestriggerstatus B ON A.triggerid=B.triggerid ";
        // The first condition added writes WHERE and every later one writes AND; with only active
        // and unread set the tail reads WHERE clearedtime is NULL AND alertclearedtime is NULL AND
        // acknowledged = 'N'.
        boolean isWhereCaseInserted = false;
        
        // 0. If group filter, filter using groups.
        if(m_useGroupFilter && m_groupsSelected.length() > 0)
        {
            // The group joins and the first WHERE are added only when the flag is on and the list
            // is non-empty, so the group condition always comes first.
            sqlText += "JOIN rulesalertgrouplink C ON A.alertid=C.alertid JOIN rulesalertgroup D ON C.groupid=D.groupid WHERE D.name IN ( " + m_groupsSelected + " ) ";
            isWhereCaseInserted = true;
        }
        
        // 1a. If time filter, get alerts starting at correct time
        if(m_useRollingInterval && m_rollingInterval > 0)
        {
            // A rolling interval overrides the fixed start and end; if the rolling flag is on but
            // the interval is 0, the fixed branch below is used instead.
            sqlText += !isWhereCaseInserted ? " WHERE " : " AND ";
            
            // - get start of interval time
            final long duration = System.currentTimeMillis() - m_rollingInterval;
            sqlText += "A.alerttime >= " + duration;
            isWhereCaseInserted = true;
        }
        // 1b. fixed interval of time.
        else
        {
            // -- get alerts starting from start interval
            if(m_useIntervalStart)
            {
                sqlText += !isWhereCaseInserted ? " WHERE " : " AND ";
                // The start bound is inclusive.
                sqlText += "A.alerttime >= " + m_startInterval;
                isWhereCaseInserted = true;
            }
            
            // -- get alerts upto end interval
            if(m_useIntervalEnd)
            {
                sqlText += !isWhereCaseInserted ? " WHERE " : " AND ";
                // The end bound is exclusive but pushed 1000 ms later: an end of 5,000 gives
                // A.alerttime < 6000, so alerts in the second after the end are kept.
                sqlText += "A.alerttime < " + (m_endInterval + 1000);
                isWhereCaseInserted = true;
            }
            
        }
        
        // 2. If active filters, filter out cleared alert (both trigger and alert cleared times).
        if(m_mustBeActive)
        {
            sqlText += !isWhereCaseInserted ? " WHERE " : " AND ";
            // An alert counts as active only when both its trigger's cleared time and its own
            // cleared time are NULL.
            sqlText +=" clearedtime is NULL AND alertclearedtime is NULL ";
            isWhereCaseInserted = true;
        }
        
        // 3. If unread filter, filter out acknowledged alerts.
        if(m_mustBeUnread)
        {
            sqlText += !isWhereCaseInserted ? " WHERE " : " AND ";
            // Unread means acknowledged is 'N'; any other stored value is filtered out.
            sqlText += " acknowledged = 'N' ";
            isWhereCaseInserted = true;
        }
        
        // 4. Hide plugin alerts
        if(m_hidePluginAlerts)
        {
            sqlText += !isWhereCaseInserted ? " WHERE " : " AND ";
            // Alerts without a trigger id are treated as plug-in alerts and dropped.
            sqlText += " A.triggerid is NOT NULL ";
            isWhereCaseInserted = true;
        }
        
        // 5. show and don't show criticality alerts
        if( ! m_includeHIGH )
        {
            sqlText += !isWhereCaseInserted ? " WHERE " : " AND ";
            // Each excluded level adds its own <> condition, so turning off all three levels still
            // keeps rows whose level is none of high, medium or low.
            sqlText += "A.alert_level <> 'high'";
            isWhereCaseInserted = true;
        }
        if( ! m_includeMEDIUM)
        {
            sqlText += !isWhereCaseInserted ? " WHERE " : " AND ";
            sqlText += "A.alert_level <> 'medium'";
            isWhereCaseInserted = true;
        }
        if( ! m_includeLOW)
        {
            sqlText += !isWhereCaseInserted ? " WHERE " : " AND ";
            sqlText += "A.alert_level <> 'low'";
            isWhereCaseInserted = true;
        }
        
        
        // Replaces any previous query on the same AlertTableFilter object, so callers holding that
        // object see the new fragment.
        m_tableFilter.setSQLQuery(sqlText);
    }

    
    
    /**
     * Get The Alert Table Filter for this filter settings.
     * @return The AlertTableFilter for the current table settings.
     */
    public AlertTableFilter getTableFilter()
    {
    	// if a prolling time interval filter is beign used, need to update every time get
    	//   the filter so that we have the correct rolling time.
    	if(m_useRollingInterval)
    	{
    		// Regenerating moves the cutoff to the current time; this happens whenever the rolling
    		// flag is on, even if the interval is 0.
    		generateFilter();
    	}
    	
        return m_tableFilter;
    }
    
    
    
    /**
     * Save the state of the alert filter into a Config format.
     * @return The Config containing all the filter settings.
     */
    public Config saveState()
    {
        // Every field is written, including unused interval values, so a later restore gets back
        // the exact state.
        final Config config = new SimpleXMLConfig("filterConfig");
        
        config.set( CONFIG_STATUS_ACTIVE,            m_mustBeActive);
        config.set( CONFIG_STATUS_UNREAD,            m_mustBeUnread);
        config.set( CONFIG_STATUS_HIDE_PLUGINS,      m_hidePluginAlerts);
        config.set( CONFIG_STATUS_LOW,               m_includeLOW);
        config.set( CONFIG_STATUS_MEDIUM,            m_includeMEDIUM);
        config.set( CONFIG_STATUS_HIGH,              m_includeHIGH);
        config.set( CONFIG_TIME_USE_ROLLING,         m_useRollingInterval);
        config.set( CONFIG_TIME_USE_START,           m_useIntervalStart);
        config.set( CONFIG_TIME_USE_END,             m_useIntervalEnd);
        config.set( CONFIG_TIME_START_INTERVAL,      m_startInterval);
        config.set( CONFIG_TIME_END_INTERVAL,        m_endInterval);
        config.set( CONFIG_TIME_ROLLING_INTERVAL,    m_rollingInterval);
        config.set( CONFIG_GROUP_USE_FILTER,         m_useGroupFilter);
        config.set( CONFIG_GROUP_SELECTED_GROUPS,    m_groupsSelected);
    
        return config;
    }
    
    
    
    /**
     * Set the state of the alert filter from the given Config.
     * @param p_config A previously saved configuration of this filter.
     */
    public void restoreState( final Config p_config)
    {
    	// A null config leaves every field and the current fragment unchanged.
    	if(p_config == null)
    	{
    		return;
    	}
        m_mustBeActive     = p_config.getBoolean( CONFIG_STATUS_ACTIVE,   false);
        m_mustBeUnread     = p_config.getBoolean( CONFIG_STATUS_UNREAD,   false);
        m_hidePluginAlerts = p_config.getBoolean( CONFIG_STATUS_HIDE_PLUGINS, false);
        m_includeLOW       = p_config.getBoolean( CONFIG_STATUS_LOW,      true);
        m_includeMEDIUM    = p_config.getBoolean( CONFIG_STATUS_MEDIUM,   true);
        m_includeHIGH      = p_config.getBoolean( CONFIG_STATUS_HIGH,     true);
        m_useRollingInterval= p_config.getBoolean( CONFIG_TIME_USE_ROLLING, false);
        m_useIntervalStart  = p_config.getBoolean( CONFIG_TIME_USE_START,   false);
        m_useIntervalEnd    = p_config.getBoolean( CONFIG_TIME_USE_END,     false);
        // Defaults for missing keys: start one hour before now, end now and a rolling interval of
        // one hour (3,600,000 ms).
        m_startInterval     = p_config.getLong   ( CONFIG_TIME_START_INTERVAL, System.currentTimeMillis() - 3600*1000);
        m_endInterval       = p_config.getLong   ( CONFIG_TIME_END_INTERVAL,    System.currentTimeMillis());
        m_rollingInterval   = p_config.getLong   ( CONFIG_TIME_ROLLING_INTERVAL, 3600*1000);
        m_useGroupFilter    = p_config.getBoolean( CONFIG_GROUP_USE_FILTER,     false);
        m_groupsSelected    = p_config.getString ( CONFIG_GROUP_SELECTED_GROUPS, "");
        
        // Rebuilds the fragment so the table filter matches the restored fields without a separate
        // call.
        generateFilter();
    }
    
}
