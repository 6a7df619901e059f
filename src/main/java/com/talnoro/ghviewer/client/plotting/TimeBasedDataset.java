/*
 * Holds the counter series that a time chart plots and answers index-based value lookups for them
 * from a shared DataStore. State comes either from a wizard context (setFromWizardContext) or a
 * saved Config (restoreState), and goes back out through getWizardContext and saveState. Each
 * SeriesDesc's user tag selects a TimeSlipDetails from m_primaryOffsets or m_offsets. A chart
 * index passes through an optional GroupedSeries and then an optional per-sub-source
 * FilteredIndexMgr before reaching the store, and the slip offset is added only when neither
 * applies. Store update callbacks cull new rows through the filter, hand them to the grouped
 * series and then notify the registered TimeSeriesUpdateListener objects.
 */
package com.talnoro.ghviewer.client.plotting;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.DBPluginInstancesDetails;
import com.talnoro.ghviewer.SQLFilterAugmenter;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.client.DataStore;
import com.talnoro.ghviewer.client.DatasourceStore;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.GHViewerComponentSource;
import com.talnoro.ghviewer.client.RestrictRawData;
import com.talnoro.ghviewer.client.SeriesDesc;
import com.talnoro.ghviewer.client.SeriesDescItem;
import com.talnoro.ghviewer.client.applicationconfig.DBProfile;
import com.talnoro.ghviewer.client.plotting.chartvisual.TimeChart;
import com.talnoro.ghviewer.client.plotting.groupedseries.GroupedSeries;
import com.talnoro.ghviewer.client.plotting.groupedseries.TimeSeriesUpdateListener;
import com.talnoro.ghviewer.client.wizard.CounterItem;
import com.talnoro.ghviewer.client.wizard.FilterWizardPanel;
import com.talnoro.ghviewer.exception.GeneralApplicationError;
import com.talnoro.ghviewer.exception.InvalidTimeRange;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.ghviewer.wizard.WizardPanel;
import com.talnoro.wizard.WizardContext;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A TimeBasedDataset holds information about the list of series to be displayed
 * in a chart
 *
 */
public class TimeBasedDataset implements DatastoreView, GHViewerComponentSource, RestrictRawData
{
    private final static Logger LOG = Logger.getLogger("ghviewer.client.tds");
    /**
     * User tag given to every primary counter. Several methods compare tags against it with ==, so
     * primary series must carry this exact String instance, which is why restoreState stores the
     * constant rather than the parsed tag.
     */
    public static final String PRIMARY_TAG = "PRIMARY";
    /**
     * The only component name offered by getCreatableList; createObject builds a chart only when
     * asked for this name.
     */
    public static final String CHART = "Time based scatter graph/chart";

    private final ArrayList m_creatableList = new ArrayList();
    /**
     * Keys are TimeChart components built by createObject and values are their chart.getSeries()
     * results; the key set is what getCreatedList exposes, and returnObject removes entries.
     */
    private final HashMap m_mapCompToSeries = new HashMap(); // Map of created components
    /**
     * Holds the output of SQLFilterAugmenter.preProcessFilters; getWizardContext and saveState
     * both read it as a list of lists of Filter rules.
     */
    private List m_filterContext;

    /**
     * Being a HashSet, a listener added twice is still notified once per event, and the
     * notification order is not fixed.
     */
    private final HashSet m_updateListeners = new HashSet(); // Listeners to signal a data update event

    private String m_name = "TimeBasedDataset"; // store the name of the dataset for wizard attributes
    private String m_chartTitle;    // store the chart title of the dataset for wizard attributes
    private DataStore m_store; // store retrieved data here

    /**
     * The value -1 in both fields marks "not yet set"; updateTimes only copies new times while
     * both are still -1, so later counter batches keep the first range.
     */
    private long m_startTime = -1, m_endTime = -1; // Displayed start and end times, can be modified by realtime updates
    private long m_origStartTime = -1, m_origEndTime = -1; // Originally specified start and end times by wizard
    /**
     * When above zero, updateTimes moves the start to now minus this interval and keeps the
     * original range length.
     */
    private long m_deltaInterval = 0;    // repeating time interval controlled by the time slider
    /**
     * Set only by updateTimes in realtime sliding-window mode, as now minus the requested start,
     * and used later to rebuild a start relative to the current time.
     */
    private long m_slidingWindowInterval = 0; // Used together with slider functionality. Shows new data as it is added
    private boolean m_isUseSlidingWindow = false;
    private boolean m_realtime = false; // Dynamically updates the end time, if true

    private final HashMap m_counters = new HashMap(); // Map of counters, indexed by "counter id%userTag%sub source id", items are of type SeriesDesc
    /**
     * Same SeriesDesc objects as m_counters, in the order they were added; this order drives
     * getSupportedSeries, saveState and the wizard counter lists.
     */
    private final ArrayList m_countersOrdered = new ArrayList(); // Ordered list of counters of type SeriesDesc
    /**
     * GroupedSeries per SubSourceId; initGroupedSeries replaces the whole map, so an earlier
     * grouping is discarded.
     */
    private HashMap m_groupedSeries = new HashMap();


    private final Map m_subSources = new HashMap(); // List of subsources that are currently being graphed, indexed by display id, items are of type SubSourceId

    // Used to filter source data
    private final Map m_filters = new HashMap(); // Map of filtered index managers, one for each subsource, indexed by sub source id

    /**
     * Holds only the time-slipped (non-primary) series; lookups choose this map whenever a series
     * tag is not PRIMARY_TAG.
     */
    private final HashMap m_offsets = new HashMap(); // Map of time slip details, linking a user tag to a sub source id and variable time frame details
    /**
     * Holds only series tagged PRIMARY_TAG; wizard-added primaries get a zero slip here.
     */
    private final HashMap m_primaryOffsets = new HashMap(); // Map of time slip details, linking a user tag to a sub source id and variable time frame details

    /**
     * Filled by the first getSupportedSeries call and returned unchanged by every later call.
     */
    private Collection m_supportedSeries = null;
    private final int m_itemCount = 0;
    /**
     * SeriesDesc list of grouped counters; initGroupedSeries sorts this same list in place by
     * sub-source.
     */
    private List m_groupCtrs;
    /**
     * Key into the database profile registry, used to fetch the DataStore and to resolve
     * sub-source ids.
     */
    private String m_dbId;
    /**
     * When true, createObject returns a message pane with m_disabledMessage instead of a chart.
     */
    private boolean m_disabled = false;
    private String m_disabledMessage = null;

    public TimeBasedDataset( Config cfg ) throws ConfigException
    {
        if( LOG.isLoggable( Level.FINE ) )
        {
            LOG.log( Level.FINE, "Initialise TimebasedDataset using config: " + cfg );
        }

        // All fields are filled from the saved Config; restoreState throws ConfigException for a
        // bad time range or an unknown profile.
        restoreState( cfg );
    }

    /*
     * Invoked by Wizard
     */
    public TimeBasedDataset( WizardContext wc, GHViewerClient client ) throws ConfigException
    {
        LOG.log( Level.FINE, "Initialise TimebasedDataset using wizard context" );

        // All wizard attributes are read here; any failure surfaces as ConfigException.
        setFromWizardContext( wc, client );
    }


    public boolean isDisabled()
    {
        return m_disabled;
    }


    public void setDisabled( boolean disabled )
    {
        this.m_disabled = disabled;
    }


    public void setDisabledMessage( String disabledMessage )
    {
        this.m_disabledMessage = disabledMessage;
    }


    public String getDisabledMessage()
    {
        return m_disabledMessage;
    }

    @Override
    public boolean isUseSlidingWindow()
    {
        return m_isUseSlidingWindow;
    }

    @Override
    public long getSlidingWindowPeriod()
    {
        return m_slidingWindowInterval;
    }

    public List getGroupCounters()
    {
        return m_groupCtrs;
    }

    // ------------------------------------------------------------------------
    // Wizard related methods

    @Override
    public WizardPanel getStartWizardPanel()
    {
        // Each call returns a new panel, so the wizard starts from the filter step every time.
        return new FilterWizardPanel();
    }

    @Override
    public void getWizardContext( WizardContext wc, GHViewerClient client )
    {
        // Writes the same attribute keys that setFromWizardContext reads, so the wizard can be
        // reopened on this dataset.
        wc.setAttribute( "DATASET_ID", this.m_name );
        wc.setAttribute( "DATABASE_ID", m_store.getDatabaseId() );
        wc.setAttribute( "REALTIME", new Boolean( m_realtime ) );

        if( m_chartTitle != null )
            wc.setAttribute( "CHART_TITLE", m_chartTitle );

        // In delta mode the wizard gets the original range it supplied, not the shifted window
        // computed in updateTimes, so a round trip keeps the same delta setup.
        if( m_deltaInterval > 0 )
        {
            wc.setAttribute( "START_INTERVAL", new Date( m_origStartTime ) );
            wc.setAttribute( "END_INTERVAL", new Date( m_origEndTime ) );
            wc.setAttribute( "DELTA", new Long( m_deltaInterval ) );
        }
        else
        {
            if( m_isUseSlidingWindow )
            {
                // For a sliding window the start is rebuilt from the window length, so the window
                // keeps its size; with a one-hour window the start becomes one hour before the
                // current time.
                wc.setAttribute( "START_INTERVAL", new Date( System.currentTimeMillis() - getSlidingWindowPeriod() ) );
                wc.setAttribute( "SLIDINGWINDOW", new Boolean( true ) );
            }
            else
            {
                wc.setAttribute( "START_INTERVAL", new Date( m_startTime ) );
                wc.setAttribute( "SLIDINGWINDOW", new Boolean( false ) );
            }

            wc.setAttribute( "END_INTERVAL", new Date( m_endTime ) );
            wc.setAttribute( "DELTA", new Long( 0 ) );
        }

        // Flatten filters
        if( m_filterContext != null )
        {
            List allFilters = new ArrayList();
            for( Iterator f = m_filterContext.iterator(); f.hasNext(); )
            {
                List filters = ( List )f.next();
                for( Iterator r = filters.iterator(); r.hasNext(); )
                    allFilters.add( r.next() );
            }
            wc.setAttribute( "FILTERS", allFilters );
        }

        if( m_countersOrdered != null )
            wc.setAttribute( "PRIMARY_COUNTERS", X_convertSeriesToCounters( m_countersOrdered ) );

        if( m_groupCtrs != null )
            wc.setAttribute( "GROUP_COUNTERS", X_convertSeriesToCounters( m_groupCtrs ) );

        // Find the first non-primary counter with a time slipper
        String timeSlipLegendTag = null;
        Long timeSlipDuration = null;
        for( Iterator c = m_countersOrdered.iterator(); c.hasNext(); )
        {
            SeriesDesc sd = ( SeriesDesc )c.next();
            // Primary series carry a zero slip and are not time-slipped, so they are skipped.
            if( sd.getUserTag() == PRIMARY_TAG )
                continue;
            TimeSlipDetails tsd = ( TimeSlipDetails )m_offsets.get( sd.getOffsetKey() );
            if( tsd != null )
            {
                timeSlipDuration = new Long( tsd.timeSlip );
                timeSlipLegendTag = sd.getUserTag();
                break;
            }
        }

        // The legend attribute is written only together with a duration, matching the wizard pair
        // that setFromWizardContext reads.
        if( timeSlipDuration != null )
        {
            wc.setAttribute( "TIME_SLIP_DURATION", timeSlipDuration );
            if( timeSlipLegendTag != null )
                wc.setAttribute( "TIME_SLIP_LEGEND", timeSlipLegendTag );
        }
    }

    @Override
    public void setFromWizardContext( WizardContext wc, GHViewerClient client ) throws ConfigException
    {
        Long timeSlipDuration = ( Long )wc.getAttribute( "TIME_SLIP_DURATION" );
        String userLegendTag = ( String )wc.getAttribute( "TIME_SLIP_LEGEND" );
        List primaryCtrs = ( List )wc.getAttribute( "PRIMARY_COUNTERS" );
        List groupCtrs = ( List )wc.getAttribute( "GROUP_COUNTERS" );
        Date start = ( Date )wc.getAttribute( "START_INTERVAL" );
        Date end = ( Date )wc.getAttribute( "END_INTERVAL" );
        Boolean realtime = ( Boolean )wc.getAttribute( "REALTIME" );
        Boolean slidingWindow = ( Boolean )wc.getAttribute( "SLIDINGWINDOW" );
        String datasetName = ( String )wc.getAttribute( "DATASET_ID" );
        m_dbId = ( String )wc.getAttribute( "DATABASE_ID" );
        Long delta = ( Long )wc.getAttribute( "DELTA" );
        String title = ( String )wc.getAttribute( "CHART_TITLE" );
        List filterContext = ( List )wc.getAttribute( "FILTERS" );

        // An absent attribute is treated as no sliding window.
        if( slidingWindow == null )
            slidingWindow = new Boolean( false );

        LOG.log( Level.FINE, "Creating dataset: " + datasetName );

        try
        {
            DataStore dStore = null;
            // The DataStore comes from the profile named by DATABASE_ID; a missing profile raises
            // an exception that the catch below turns into ConfigException.
            dStore = client.getDbProfileRegistry().getProfile( m_dbId ).getDataStore();
            if( dStore == null )
                throw new ConfigException( "Failed to retrieve DataStore for profile: " + m_dbId );

            m_store = dStore;
            m_name = datasetName;
            m_chartTitle = title;
            // m_realtime must be set before addPrimaryCounters, because updateTimes reads it to
            // decide whether the end time tracks the clock.
            m_realtime = realtime.booleanValue();

            // Filters are sorted before preprocessing, so the elements must be mutually
            // comparable.
            Collections.sort( filterContext );

            setFilterContext( filterContext );

            if( primaryCtrs != null )
            {
                // Primary counters start with a null tag that addCounter replaces with
                // PRIMARY_TAG; createCountersList also registers each counter's sub-source with
                // the store.
                addPrimaryCounters( start.getTime(), end.getTime(), delta.longValue(), slidingWindow.booleanValue(), createCountersList( primaryCtrs, dStore, null ) );

                // A second, separate set of SeriesDesc objects is built from the same primary
                // counters with the legend tag, so each counter is plotted twice: once as primary
                // and once time-slipped.
                if( userLegendTag != null )
                    addTimeSlippedFields( timeSlipDuration.longValue(), createCountersList( primaryCtrs, dStore, userLegendTag ) );

                // Reserve the data before using any methods that may need to obtain data (eg: method to initialise filter indexes)
                dStore.reserveDataView( this );

                // Filter indexes are built per entry of m_subSources, which addPrimaryCounters has
                // just filled, so this call must come after both the counters and the reservation.
                initFilterIndexes();
            }

            // Grouped series come last; they read m_store, which is set above.
            if( groupCtrs != null )
                initGroupedSeries( createGroupCountersList( groupCtrs ) );
        }
        catch( Exception e )
        {
            // Any failure, including runtime exceptions, becomes a ConfigException that carries
            // only the original message.
            throw new ConfigException( e.getMessage() );
        }
    }

    /**
     * Builds untagged SeriesDesc objects for grouped counters; unlike createCountersList it does
     * not register anything with the store.
     */
    public List createGroupCountersList( List grpCtrs )
    {
        ArrayList toAdd = new ArrayList( grpCtrs.size() );
        for( Iterator ctrs = grpCtrs.iterator(); ctrs.hasNext(); )
        {
            CounterItem ctrItem = ( CounterItem )ctrs.next();
            ICounter c = ctrItem.ctr;

            toAdd.add( new SeriesDesc( c.getId(), c.getName(), ctrItem.ss, null ) );
        }

        return toAdd;
    }


    /**
     * Wraps each CounterItem in a SeriesDesc with the given tag and asks the store to load all
     * counters of that item's sub-source, once per item even when items share a sub-source.
     */
    public List createCountersList( List counters, DataStore dStore, String userTag ) throws ConfigException
    {
        ArrayList toAdd = new ArrayList( counters.size() );
        for( Iterator ctrs = counters.iterator(); ctrs.hasNext(); )
        {
            CounterItem ctrItem = ( CounterItem )ctrs.next();
            ICounter c = ctrItem.ctr;

            toAdd.add( new SeriesDesc( c.getId(), c.getName(), ctrItem.ss, userTag ) );
            dStore.addAllCounters( ctrItem.ss.getUniqueId() );
        }

        return toAdd;
    }

    /**
     * Sorts the grouped counters by sub-source and builds one GroupedSeries for each run of equal
     * sub-sources. For example, sorted [A, A, B]: at i=2 the run A covers subList(0,2), and after
     * the loop B covers subList(2,3). An empty or null list leaves the current groupings
     * untouched.
     */
    public synchronized void initGroupedSeries( List grpCtrs ) throws GeneralApplicationError
    {
        if( grpCtrs == null || grpCtrs.isEmpty() )
            return;

        if( LOG.isLoggable( Level.INFO ) )
            LOG.log( Level.INFO, "Initialising grouped series: " + grpCtrs );

        try
        {
            m_groupCtrs = grpCtrs;
            m_groupedSeries = new HashMap();

            // Sorting must come first because the runs are found only between neighbours, and the
            // subList views passed to init share the sorted list.
            Collections.sort( grpCtrs, new Comparator()
            {
                @Override
                public int compare( Object o1, Object o2 )
                {
                    SeriesDesc obj1 = ( SeriesDesc )o1;
                    SeriesDesc obj2 = ( SeriesDesc )o2;
                    return obj1.getSubSource().compareTo( obj2.getSubSource() );
                }
            } );

            SubSourceId prevSSId = null;
            int s = -1;
            for( int i = 0; i < grpCtrs.size(); i++ )
            {
                SeriesDesc sd = ( SeriesDesc )grpCtrs.get( i );
                // On the first element prevSSId is null, so equals fails and the first run starts
                // at index 0.
                if( !sd.getSubSource().equals( prevSSId ) )
                {
                    // s is -1 only before the first run, so no GroupedSeries is built for an empty
                    // prefix.
                    if( s != -1 )
                    {
                        // New sub-source, create grouped series from previous sub-source series
                        GroupedSeries gs = new GroupedSeries( prevSSId, this );
                        gs.init( grpCtrs.subList( s, i ), m_store.getDatabaseId() );

                        m_groupedSeries.put( prevSSId, gs );
                    }

                    prevSSId = sd.getSubSource();
                    s = i;
                }
            }

            // The loop only closes a run when a new sub-source appears, so the final run is built
            // here.
            if( s != -1 )
            {
                // Last series
                GroupedSeries gs = new GroupedSeries( prevSSId, this );
                gs.init( grpCtrs.subList( s, grpCtrs.size() ), m_store.getDatabaseId() );

                m_groupedSeries.put( prevSSId, gs );
            }
        }
        catch( Exception e )
        {
            LOG.log( Level.SEVERE, "Failed to initialise grouped series", e );
            throw new GeneralApplicationError( "Failed to initialise group series - " + e.getMessage() );
        }
    }


    /**
     * Builds one FilteredIndexMgr per sub-source currently graphed, from the shared filter
     * context. The managers need data access, which is why setFromWizardContext reserves the data
     * view first. Without filters nothing is built, and lookups fall back to raw store indexes.
     */
    public synchronized void initFilterIndexes()
    {
        if( m_filterContext == null || m_filterContext.isEmpty() )
        {
            LOG.log( Level.INFO, "No filters to apply! ***" );
            return;
        }

        if( LOG.isLoggable( Level.INFO ) )
            LOG.log( Level.INFO, "Using filters: " + m_filterContext );

        for( Iterator it = m_subSources.values().iterator(); it.hasNext(); )
        {
            SubSourceId ssId = ( SubSourceId )it.next();
            FilteredIndexMgr fl = new FilteredIndexMgr( this, ssId, m_filterContext );
            try
            {
                fl.buildIndexes();
            }
            catch( Exception e )
            {
                LOG.log( Level.SEVERE, "Failed to build filtered indexes", e );
            }
            // The manager is stored even when buildIndexes failed, so later lookups for that
            // sub-source still route through it.
            m_filters.put( ssId.getUniqueId(), fl );
        }
    }

    // ------------------------------------------------------------------------
    // Set Accessors

    public void addPrimaryCounters( long start, long end, long delta, boolean isUseSlidingWindow, List counters ) throws InvalidTimeRange
    {
        // Converts the list to an array and runs the array overload.
        addPrimaryCounters( start, end, delta, isUseSlidingWindow, ( SeriesDesc[] )counters.toArray( new SeriesDesc[0] ) );
    }

    public void addPrimaryCounters( long start, long end, long delta, boolean isUseSlidingWindow, SeriesDesc[] counters ) throws InvalidTimeRange
    {
        // Times are checked first, so an invalid range throws before any counter is added.
        updateTimes( start, end, delta, isUseSlidingWindow );

        for( int i = 0; i < counters.length; i++ )
            addCounter( counters[i] );

        // The sub-source map is rebuilt from all counters, so it includes sub-sources from earlier
        // batches as well.
        X_updateDSList();
    }

    /**
     * Sets the displayed range once and checks it on every call. In delta mode with start=1000,
     * end=4000 and delta=86400000, the start becomes now-86400000 and the end becomes start+3000.
     * In realtime mode the end is the current time. The check rejects a negative start, and an end
     * before the start unless the end is negative; for example start=5000, end=2000 throws
     * InvalidTimeRange.
     */
    protected void updateTimes( long start, long end, long delta, boolean isUseSlidingWindow ) throws InvalidTimeRange
    {
        // Only apply times for the first set of counters that the wizard has supplied
        if( m_startTime == -1 && m_endTime == -1 )
        {
            m_origStartTime = start;
            m_startTime = start;

            m_origEndTime = end;
            m_endTime = end;

            m_deltaInterval = delta;
            m_isUseSlidingWindow = isUseSlidingWindow;

            if( m_deltaInterval > 0 )
            {
                // Calculate time appropriately
                m_startTime = System.currentTimeMillis() - m_deltaInterval;
                m_endTime = m_startTime + ( end - start );
            }

            if( m_realtime )
            {
                m_endTime = System.currentTimeMillis();

                if( m_isUseSlidingWindow )
                {
                    // Record the window length to seed the variable start time
                    m_slidingWindowInterval = System.currentTimeMillis() - start;
                }
            }
        }

        if( m_startTime < 0 || ( m_endTime < m_startTime && m_endTime >= 0 ) )
            throw new InvalidTimeRange( "Invalid time range specified" );
    }

    /**
     * Tags the series as primary and registers a zero slip marked primary. A key that is already
     * present is overwritten in m_counters, while m_countersOrdered gains another entry on every
     * call.
     */
    protected void addCounter( SeriesDesc sd )
    {
        sd.setUserTag( PRIMARY_TAG );

        TimeSlipDetails slip = new TimeSlipDetails( this, sd.getUserTag(), sd.getSubSource().getUniqueId(), 0, true );
        m_primaryOffsets.put( sd.getOffsetKey(), slip );

        m_counters.put( sd.getCountersKey(), sd );
        m_countersOrdered.add( sd );
    }

    /**
     * Registers a time-slipped series under the given tag; its slip entry goes to m_offsets, which
     * keeps it apart from the primary entries for the same counter and sub-source.
     */
    protected void addCounter( SeriesDesc sd, long timeSlip, String tag )
    {
        sd.setUserTag( tag );

        TimeSlipDetails slip = new TimeSlipDetails( this, tag, sd.getSubSource().getUniqueId(), timeSlip, false );
        m_offsets.put( sd.getOffsetKey(), slip );

        m_counters.put( sd.getCountersKey(), sd );
        m_countersOrdered.add( sd );
    }

    public void addTimeSlippedFields( long timeSlip, List counters )
    {
        // Converts the list to an array and runs the array overload.
        addTimeSlippedFields( timeSlip, ( SeriesDesc[] )counters.toArray( new SeriesDesc[0] ) );
    }

    /**
     * All counters in the batch share the tag of the first element and the same slip, so the array
     * must be non-empty.
     */
    public void addTimeSlippedFields( long timeSlip, SeriesDesc[] counters )
    {
        String tag = counters[0].getUserTag();
        for( int i = 0; i < counters.length; i++ )
            addCounter( counters[i], timeSlip, tag );

        X_updateDSList();
    }

    /**
     * Maps each SubSourceId to the set of user tags plotted for it, built from the ordered
     * counters. A sub-source holding a primary and a series tagged T1 maps to {PRIMARY, T1}.
     */
    public Map getUserLabelsBySubSource()
    {
        HashMap m = new HashMap();

        for( Iterator it = m_countersOrdered.iterator(); it.hasNext(); )
        {
            SeriesDesc sd = ( SeriesDesc )it.next();

            Set l = ( Set )m.get( sd.getSubSource() );
            if( l == null )
            {
                l = new HashSet();
                m.put( sd.getSubSource(), l );
            }

            l.add( sd.getUserTag() );
        }

        return m;
    }

    @Override
    public Collection getSubSourceList()
    {
        // A read-only view of the live map values, so it reflects later rebuilds by
        // X_updateDSList.
        return Collections.unmodifiableCollection( m_subSources.values() );
    }

    /**
     * Rebuilds the map of graphed sub-sources from m_counters, keyed by display id, so two
     * sub-sources sharing a display id end up as one entry.
     */
    private final void X_updateDSList()
    {
        m_subSources.clear();

        for( Iterator it = m_counters.values().iterator(); it.hasNext(); )
        {
            SeriesDesc sd = ( SeriesDesc )it.next();
            SubSourceId ssId = sd.getSubSource();

            m_subSources.put( ssId.getDisplayId(), ssId );
        }
    }

    /**
     * Builds the "tag%uniqueId" key that getForeignKeyIndexRaw uses to find slip entries from a
     * tag and sub-source rather than from a SeriesDesc.
     */
    private final String X_getOffsetMapKey( String userTag, SubSourceId ssId )
    {
        return userTag + "%" + ssId.getUniqueId();
    }

    @Override
    public TimeSlipDetails[] getOffsets()
    {
        // Returns a new array of the time-slipped entries on each call.
        return ( TimeSlipDetails[] )m_offsets.values().toArray( new TimeSlipDetails[0] );
    }

    @Override
    public TimeSlipDetails[] getPrimaryOffsets()
    {
        return ( TimeSlipDetails[] )m_primaryOffsets.values().toArray( new TimeSlipDetails[0] );
    }

    /**
     * Count precedence: the grouped series count first, then the filtered count, then for a
     * primary realtime series the live store count minus the slip offset; otherwise the cached
     * slip count. With 500 stored rows and an offset of 20, the result is 480.
     */
    public synchronized int getItemCount( SeriesDesc series )
    {
        TimeSlipDetails slip;

        if( series.getUserTag() == PRIMARY_TAG )
            slip = ( TimeSlipDetails )m_primaryOffsets.get( series.getOffsetKey() );
        else
            slip = ( TimeSlipDetails )m_offsets.get( series.getOffsetKey() );

        GroupedSeries gs = ( GroupedSeries )m_groupedSeries.get( series.getSubSource() );
        FilteredIndexMgr fMgr = ( FilteredIndexMgr )m_filters.get( series.getSubSource().getUniqueId() );
        if( gs != null )
            return gs.getItemCount( series );
        else if( fMgr != null )
            return fMgr.getCount();
        else if( slip.isPrimary() && m_realtime )
        {
            // Indexes begin at slip.offset, so the count excludes the rows before it
            slip.itemCount = m_store.getCount( series.getSubSource().getUniqueId() );
            // The offset is stored back into slip.itemCount, so getItemCountForGrouped and later
            // calls see the refreshed value.
            slip.itemCount -= slip.offset;
        }
        return slip.itemCount;
    }

    /**
     * Like getItemCount but ignores any GroupedSeries and never refreshes from the store, so it
     * gives the count the grouping itself is built on.
     */
    public int getItemCountForGrouped( SeriesDesc series )
    {
        TimeSlipDetails slip;

        if( series.getUserTag() == PRIMARY_TAG )
            slip = ( TimeSlipDetails )m_primaryOffsets.get( series.getOffsetKey() );
        else
            slip = ( TimeSlipDetails )m_offsets.get( series.getOffsetKey() );

        FilteredIndexMgr fMgr = ( FilteredIndexMgr )m_filters.get( series.getSubSource().getUniqueId() );
        if( fMgr != null )
            return fMgr.getCount();
        else
            return slip.itemCount;
    }

    @Override
    public long getStartTime()
    {
        return m_startTime;
    }

    @Override
    public long getEndTime()
    {
        return m_endTime;
    }

    @Override
    public boolean isRealTime()
    {
        return m_realtime;
    }

    public boolean hasFilter( SubSourceId ssId )
    {
        return m_filters.containsKey( ssId.getUniqueId() );
    }

    /**
     * Maps an index only through the sub-source filter, with no grouping or slip offset, and looks
     * the series up by tag and sub-source instead of by descriptor; an index out of range yields
     * null.
     */
    public Long getForeignKeyIndexRaw( String userTag, SubSourceId ssId, int index )
    {
        TimeSlipDetails details = ( userTag == PRIMARY_TAG ? ( TimeSlipDetails )m_primaryOffsets.get( X_getOffsetMapKey( userTag, ssId ) ) : ( TimeSlipDetails )m_offsets.get(
                X_getOffsetMapKey( userTag, ssId ) ) );

        try
        {
            // If series has filter then use a different index when retrieving values from the data store
            FilteredIndexMgr fMgr = ( FilteredIndexMgr )m_filters.get( ssId.getUniqueId() );
            if( fMgr != null )
            {
                int idx = fMgr.getUnderlyingIndex( index );
                return new Long( m_store.getForeignKey( ssId.getUniqueId(), idx ) );
            }

            return new Long( m_store.getForeignKey( ssId.getUniqueId(), index ) );
        }
        catch( IndexOutOfBoundsException e )
        {
            return null;
        }
    }

    /**
     * Resolves a chart index to a store row in order: grouping, then filter, then the raw index
     * plus the slip offset. The offset applies only when neither mapping exists, so with offset
     * 20, index 5 reads row 25. Out-of-range indexes return null.
     */
    public Long getForeignKeyIndex( SeriesDesc sd, int index )
    {
        SubSourceId ssId = sd.getSubSource();
        TimeSlipDetails slip = ( sd.getUserTag() == PRIMARY_TAG ? ( TimeSlipDetails )m_primaryOffsets.get( sd.getOffsetKey() ) : ( TimeSlipDetails )m_offsets
                .get( sd.getOffsetKey() ) );

        try
        {
            // Map grouped series indexes (where various series merge with other datasets to produce common indexes) to an underlying data series index
            GroupedSeries gs = ( GroupedSeries )m_groupedSeries.get( ssId );

            // If series has filter then use a different index when retrieving values from the data store
            FilteredIndexMgr fMgr = ( FilteredIndexMgr )m_filters.get( ssId.getUniqueId() );

            // Figure out the index we should use if we have filters and / or grouped series
            if( gs != null )
            {
                int idx = gs.getUnderlyingIndex( sd, index );
                if( fMgr != null )
                    return new Long( m_store.getForeignKey( ssId.getUniqueId(), fMgr.getUnderlyingIndex( idx ) ) );
                else
                    return new Long( m_store.getForeignKey( ssId.getUniqueId(), idx ) );
            }
            else if( fMgr != null )
            {
                int idx = fMgr.getUnderlyingIndex( index );
                return new Long( m_store.getForeignKey( ssId.getUniqueId(), idx ) );
            }
            return new Long( m_store.getForeignKey( ssId.getUniqueId(), index + slip.offset ) );
        }
        catch( IndexOutOfBoundsException e )
        {
            return null;
        }
    }

    // ------------------------------------------------------------------------
    // Data Accessors

    public Number getRealTimeValue( SeriesDesc series, int index )
    {
        // Get time slip details so we can take an account of a moving slider
        TimeSlipDetails slip = ( series.getUserTag() == PRIMARY_TAG ? ( TimeSlipDetails )m_primaryOffsets.get( series.getOffsetKey() ) : ( TimeSlipDetails )m_offsets.get(series
                .getOffsetKey() ) );
        try
        {
            // Map grouped series indexes (where various series merge with other datasets to produce common indexes) to an underlying data series index
            SubSourceId ssId = series.getSubSource();
            GroupedSeries gs = ( GroupedSeries )m_groupedSeries.get( ssId );

            // If series has filter then use a different index when retrieving values from the data store
            FilteredIndexMgr fMgr = ( FilteredIndexMgr )m_filters.get( ssId.getUniqueId() );

            // Figure out the index we should use if we have filters and / or grouped series
            if( gs != null && series.getGroupId() != null )
            {
                int idx = gs.getUnderlyingIndex( series, index );
                if( fMgr != null )
                    return new Long( m_store.getTimeValue( ssId.getUniqueId(), fMgr.getUnderlyingIndex( idx ) ) );
                else
                    return new Long( m_store.getTimeValue( ssId.getUniqueId(), idx ) );
            }
            else if( fMgr != null )
            {
                int idx = fMgr.getUnderlyingIndex( index );
                return new Long( m_store.getTimeValue( ssId.getUniqueId(), idx ) );
            }
            return new Long( m_store.getTimeValue( ssId.getUniqueId(), index + slip.offset ) );
        }
        catch( IndexOutOfBoundsException e )
        {
            return null;
        }
    }

    /**
     * Adds the series slip to the stored timestamp, so a slip of 3600000 places each point one
     * hour later on the time axis. A null from the store lookup is passed on unchanged.
     */
    public Number getTimeValue( SeriesDesc series, int index )
    {
        // Get time slip details so we can take an account of a moving slider
        TimeSlipDetails slip = ( series.getUserTag() == PRIMARY_TAG ? ( TimeSlipDetails )m_primaryOffsets.get( series.getOffsetKey() ) : ( TimeSlipDetails )m_offsets.get(series
                .getOffsetKey() ) );
        Number realTimeValue = getRealTimeValue( series, index );
        if( realTimeValue == null )
        {
            return null;
        }
        else
        {
            return new Long( realTimeValue.longValue() + slip.timeSlip );
        }
    }

    /**
     * The stored value is cast to Number, so a non-numeric column raises ClassCastException here.
     */
    public Number getYValue( SeriesDesc series, int index )
    {
        return ( Number )getObjectValue( series, index );
    }


    /**
     * Uses the same index resolution as getRealTimeValue but reads the counter value. It returns
     * null when the series has no slip entry or the index is out of range.
     */
    public Object getObjectValue( SeriesDesc series, int index )
    {
        try
        {
            // Get time slip details so we can take an account of a moving slider
            TimeSlipDetails slip = series.getUserTag() == PRIMARY_TAG ? ( TimeSlipDetails )m_primaryOffsets.get( series.getOffsetKey() ) : ( TimeSlipDetails )m_offsets
                    .get( series.getOffsetKey() );
            if( slip == null )
                return null;

            // Map grouped series indexes (where various series merge with other datasets to produce common indexes) to an underlying data series index
            SubSourceId ssId = series.getSubSource();
            GroupedSeries gs = ( GroupedSeries )m_groupedSeries.get( ssId );

            // If series has filter then use a different index when retrieving values from the data store
            FilteredIndexMgr fMgr = ( FilteredIndexMgr )m_filters.get( ssId.getUniqueId() );

            // Figure out the index we should use if we have filters and / or grouped series
            if( gs != null && series.getGroupId() != null )
            {
                int idx = gs.getUnderlyingIndex( series, index );
                if( fMgr != null )
                    return m_store.getValue( ssId.getUniqueId(), series.getId(), fMgr.getUnderlyingIndex( idx ) );
                else
                    return m_store.getValue( ssId.getUniqueId(), series.getId(), idx );
            }
            else if( fMgr != null )
            {
                int idx = fMgr.getUnderlyingIndex( index );
                return m_store.getValue( ssId.getUniqueId(), series.getId(), idx );
            }
            return m_store.getValue( ssId.getUniqueId(), series.getId(), index + slip.offset );
        }
        catch( IndexOutOfBoundsException e )
        {
            return null;
        }
    }

    public DataStore getDataStore()
    {
        return m_store;
    }

    /**
     * Lists the series a chart can show. When any grouping exists, each ordered series produces
     * one copy per grouped entry with the same user tag, stamped with that group id, and series on
     * ungrouped sub-sources are left out. Otherwise every ordered series is listed once.
     */
    @Override
    public Collection getSupportedSeries()
    {
        // If supported series has already been retrieved then return cached version
        if( m_supportedSeries != null )
            return m_supportedSeries;

        m_supportedSeries = new ArrayList();

        // If this TDS has grouped series, return an entry for each item in the grouped series that has a matching user tag to the non-grouped series
        if( m_groupedSeries != null && !m_groupedSeries.isEmpty() )
        {
            for( Iterator ctr = m_countersOrdered.iterator(); ctr.hasNext(); )
            {
                SeriesDesc sd = ( SeriesDesc )ctr.next();

                GroupedSeries gs = ( GroupedSeries )m_groupedSeries.get( sd.getSubSource() );
                if( gs == null )
                    continue;

                for( Iterator gsd = gs.getSupportedSeries().iterator(); gsd.hasNext(); )
                {
                    SeriesDesc grp = ( SeriesDesc )gsd.next();
                    if( grp.getUserTag().equals( sd.getUserTag() ) )
                    {
                        SeriesDesc s = new SeriesDesc( sd );
                        s.setGroupId( grp.getGroupId() );

                        m_supportedSeries.add( new SeriesDescItem( s ) );
                    }
                }
            }
            return m_supportedSeries;
        }

        for( Iterator it = m_countersOrdered.iterator(); it.hasNext(); )
            m_supportedSeries.add( new SeriesDescItem( ( SeriesDesc )it.next() ) );

        return m_supportedSeries;
    }

    @Override
    public SeriesDesc getSeriesDescriptor( String id, String groupId, String ssId, String userTag )
    {
        // Get subsource id from ssid in order to get handle to series descriptor
        DBProfile profile = GHViewerClient.INSTANCE.getDbProfileRegistry().getProfile( m_dbId );
        SubSourceId ss = profile.getPluginInstances().getSubSourceId( ssId );

        GroupedSeries gs = ( GroupedSeries )m_groupedSeries.get( ss );
        SeriesDesc sd = ( SeriesDesc )m_counters.get( id + "%" + userTag + "%" + ssId );
        // For a grouped sub-source a copy carrying the grouped descriptor's group id is returned,
        // so the shared descriptor in m_counters is not changed.
        if( gs != null )
        {
            SeriesDesc gsd = gs.getSeriesDescriptor( groupId, userTag );

            SeriesDesc s = new SeriesDesc( sd );
            s.setGroupId( gsd.getGroupId() );
            return s;
        }

        return sd;
    }

    // ------------------------------------------------------------------------
    // Component methods - required by GHViewerComponentSource

    @Override
    public String getType()
    {
        return "TimeBasedDataset";
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    public boolean hasComponents()
    {
        return true;
    }

    /**
     * Returns a new collection on each call, holding only CHART.
     */
    public Collection getCreatableList()
    {
        Collection coll = new ArrayList();
        coll.add( CHART );
        return coll;
    }

    @Override
    public Collection getCreatedList()
    {
        return Collections.unmodifiableCollection( m_mapCompToSeries.keySet() );
    }


    /*
     * This method is called when a reference to a component is needed in order to display in a gui
     *
     * @see
     * com.talnoro.ghviewer.client.GHViewerComponentSource#createObject(java.lang
     * .String, com.talnoro.config.Config)
     */
    @Override
    public Component createObject( String newObject, Config cfg )
    {
        Component comp = null;
        if( newObject.equals( TimeBasedDataset.CHART ) && isDisabled() )
        {
            comp = createDisabledPane( getDisabledMessage() );
        }
        else if( newObject.equals( TimeBasedDataset.CHART ) )
        {
            TimeChart chart = new TimeChart( this, m_chartTitle );
            m_mapCompToSeries.put( chart, chart.getSeries() );
            comp = chart;
        }

        return comp;
    }


    /**
     * A 3x3 TableLayout with 10% side columns and filler rows above and below puts the wrapped red
     * text in the centre cell "1,1" at its preferred height.
     */
    protected JComponent createDisabledPane( String message )
    {
        JTextArea lbl = new JTextArea( message );
        lbl.setForeground( Color.RED );
        lbl.setWrapStyleWord( true );
        lbl.setLineWrap( true );

        lbl.setEditable( false );

        double[][] tableCells = new double[][] { new double[] { 0.1, TableLayout.FILL, 0.1 }, new double[] { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL } };
        JPanel panel = new JPanel( new TableLayout( tableCells ) );

        panel.add( lbl, "1,1" );
        panel.setBackground( lbl.getBackground() );
        // A zero minimum size lets split panes and other containers shrink the pane fully.
        panel.setMinimumSize( new Dimension( 0, 0 ) );

        return panel;
    }

    public boolean saveObjectState( String object, Object comp, Config p_config )
    {
        // Nothing to save here, the dataset holds all details required to rebuild the panel on restore
        return false;
    }

    @Override
    public void returnObject( String object, Object comp )
    {
        // The chart may also have been registered as an update listener, so it is removed there
        // too.
        m_mapCompToSeries.remove( comp );
        if( comp instanceof TimeSeriesUpdateListener )
            removeUpdatesListener( ( TimeSeriesUpdateListener )comp );
    }

    // ------------------------------------------------------------------------
    // Configuration related methods

    public void restoreState( Config cfg ) throws ConfigException
    {
        m_name = cfg.getString( "name" );

        LOG.log( Level.INFO, "Creating dataset: " + m_name );

        // Read before updateTimes, which uses m_realtime to decide whether the end follows the
        // clock.
        m_realtime = cfg.getBoolean( "realtime", false );

        long start = cfg.getLong( "start", 0 );
        long end = cfg.getLong( "end", System.currentTimeMillis() );
        long delta = cfg.getLong( "delta", 0 );
        boolean slidingWindow = cfg.getBoolean( "slidingWindow", false );
        m_chartTitle = cfg.getString( "title", null );
        try
        {
            updateTimes( start, end, delta, slidingWindow );
        }
        catch( InvalidTimeRange e )
        {
            LOG.log( Level.SEVERE, "Failed to create from config", e );
            throw new ConfigException( "Failed to create from config", e );
        }

        m_dbId = cfg.getString( "databaseId" );
        if( m_dbId == null )
            throw new ConfigException( "TimeBasedDataset failed to retrieve 'dbId' element from config" );

        DBProfile profile = GHViewerClient.INSTANCE.getDbProfileRegistry().getProfile( m_dbId );
        if( profile == null )
            throw new ConfigException( "TimeBasedDataset failed to obtain database profile from registry: " + m_dbId
                                       + ", this may have been removed from the database profile panel" );
        m_store = profile.getDataStore();
        DBPluginInstancesDetails pluginDetails = profile.getPluginInstances();

        if( m_store == null )
            throw new ConfigException( "Failed to create data store object for database!" );

        // Create counters
        Config ctrs = cfg.getChild( "Counters", cfg.createNew() );
        for( Iterator sds = ctrs.getChildren_iterator(); sds.hasNext(); )
        {
            Config ctr = ( Config )sds.next();
            String id = ctr.getString( "id" );
            String name = ctr.getString( "name" );
            String tag = ctr.getString( "userTag" );
            boolean primary = tag.equals( PRIMARY_TAG );
            String ssId = ctr.getString( "subSourceId" );
            // Counters saved without a slip get -1.
            long timeSlip = ctr.getLong( "slip", -1 );

            SubSourceId subSource = pluginDetails.getSubSourceId( ssId );

            // Primary counters get the PRIMARY_TAG constant instead of the parsed string, so the
            // == tag checks elsewhere match.
            SeriesDesc sd = new SeriesDesc( id, name, subSource, primary ? PRIMARY_TAG : tag );
            TimeSlipDetails slip = new TimeSlipDetails( this, primary ? PRIMARY_TAG : tag, subSource.getUniqueId(), timeSlip, primary );

            m_counters.put( sd.getCountersKey(), sd );
            m_countersOrdered.add( sd );

            if( primary )
                m_primaryOffsets.put( sd.getOffsetKey(), slip );
            else
                m_offsets.put( sd.getOffsetKey(), slip );

            // The sub-source map is rebuilt after each counter; the final state equals a single
            // rebuild after the loop.
            X_updateDSList();
        }

        // Create grouped counters
        Config grpCtrs = cfg.getChild( "GroupCounters", cfg.createNew() );
        for( Iterator sds = grpCtrs.getChildren_iterator(); sds.hasNext(); )
        {
            if( m_groupCtrs == null )
                m_groupCtrs = new ArrayList();

            Config ctr = ( Config )sds.next();
            String id = ctr.getString( "id" );
            String name = ctr.getString( "name" );
            String ssId = ctr.getString( "subSourceId" );

            SubSourceId subSource = pluginDetails.getSubSourceId( ssId );

            SeriesDesc sd = new SeriesDesc( id, name, subSource, null );
            m_groupCtrs.add( sd );
        }

        // Create filters
        Config filter = cfg.getChild( "FilterContext", cfg.createNew() );
        List filtersList = new ArrayList();
        for( Iterator f = filter.getChildren_iterator(); f.hasNext(); )
        {
            if( m_filterContext == null )
                m_filterContext = new ArrayList();

            Config rule = ( Config )f.next();
            // Each child becomes one Filter rule; the list stays flat until setFilterContext
            // preprocesses it.
            filtersList.add( new Filter( rule ) );
        }
        setFilterContext( filtersList );
    }

    /**
     * Looks each series up as a time-series counter first, then in the MRV, then in the parent
     * MRV, and drops series that are not found. Because primary and time-slipped series share
     * counter ids, the contains check keeps each counter and sub-source pair once.
     */
    private List X_convertSeriesToCounters( List seriesList )
    {
        List conv = new ArrayList();
        for( Iterator sd = seriesList.iterator(); sd.hasNext(); )
        {
            SeriesDesc s = ( SeriesDesc )sd.next();

            SubSourceId ssId = s.getSubSource();
            SubCoreDetail scd = ssId.getSubCoreDetail();
            ICounter ctr = scd.findCounterTS( s.getId() );
            if( ctr == null )
            {
                ctr = scd.mrv.findCounterMRV( s.getId() );
                if( ctr == null && scd.mrv.getParentMRV() != null )
                    ctr = scd.mrv.getParentMRV().findCounterMRV( s.getId() );
            }
            if( ctr == null )
                continue;

            CounterItem ci = new CounterItem( ctr, ssId );
            if( !conv.contains( ci ) )
                conv.add( new CounterItem( ctr, ssId ) );
        }

        return conv;
    }


    /**
     * Writes the same keys that restoreState reads. Time handling mirrors getWizardContext: delta
     * mode saves the original range, and a sliding window saves a start rebuilt from the window
     * length.
     */
    @Override
    public void saveState( Config cfg )
    {
        cfg.setString( "name", m_name );
        cfg.setString( "databaseId", m_dbId );
        cfg.set( "realtime", m_realtime );
        cfg.set( "slidingWindow", m_isUseSlidingWindow );

        if( m_chartTitle != null )
            cfg.set( "title", m_chartTitle );

        if( m_deltaInterval > 0 )
        {
            cfg.set( "start", m_origStartTime );
            cfg.set( "end", m_origEndTime );
            cfg.set( "delta", m_deltaInterval );
        }
        else
        {
            if( m_isUseSlidingWindow )
                cfg.set( "start", System.currentTimeMillis() - m_slidingWindowInterval );
            else
                cfg.set( "start", m_startTime );

            cfg.set( "end", m_endTime );
            cfg.set( "delta", m_deltaInterval );
        }

        Config ctrs = cfg.createNew( "Counters" );
        cfg.addChild( ctrs );
        for( Iterator c = m_countersOrdered.iterator(); c.hasNext(); )
        {
            SeriesDesc sd = ( SeriesDesc )c.next();
            Config ctr = cfg.createNew( "Counter" );

            ctr.setString( "id", sd.getId() );
            ctr.setString( "name", sd.getName() );
            ctr.setString( "userTag", sd.getUserTag() );
            ctr.setString( "subSourceId", sd.getSubSource().getUniqueId() );

            // Each saved counter gets its slip, so restoreState can rebuild the slip entry without
            // the -1 default.
            TimeSlipDetails slip = ( sd.getUserTag() == PRIMARY_TAG ? ( TimeSlipDetails )m_primaryOffsets.get( sd.getOffsetKey() ) : ( TimeSlipDetails )m_offsets.get( sd
                    .getOffsetKey() ) );
            ctr.set( "slip", slip.timeSlip );

            ctrs.addChild( ctr );
        }

        // Save grouped counters
        if( m_groupCtrs != null )
        {
            Config grpCtrs = cfg.createNew( "GroupCounters" );
            cfg.addChild( grpCtrs );

            for( Iterator c = m_groupCtrs.iterator(); c.hasNext(); )
            {
                SeriesDesc sd = ( SeriesDesc )c.next();
                Config ctr = cfg.createNew( "Counter" );

                ctr.setString( "id", sd.getId() );
                ctr.setString( "name", sd.getName() );
                ctr.setString( "userTag", sd.getUserTag() );
                ctr.setString( "subSourceId", sd.getSubSource().getUniqueId() );

                grpCtrs.addChild( ctr );
            }
        }

        // Save filters
        if( m_filterContext != null )
        {
            Config filter = cfg.createNew( "FilterContext" );
            cfg.addChild( filter );
            // Nested filter lists are flattened into RuleContext children, which restoreState
            // reads back as one list and preprocesses again.
            for( Iterator f = m_filterContext.iterator(); f.hasNext(); )
            {
                List filters = ( List )f.next();
                for( Iterator r = filters.iterator(); r.hasNext(); )
                {
                    Config rule = filter.createNew( "RuleContext" );
                    filter.addChild( rule );
                    Filter ruleCxt = ( Filter )r.next();

                    ruleCxt.saveState( rule );
                }
            }
        }
    }

    @Override
    public void restrictRawData( Object min, Object max )
    {
    }

    @Override
    public void setFilterContext( List filters )
    {
        // Stores the preprocessed form, which the rest of the class reads as a list of lists.
        m_filterContext = SQLFilterAugmenter.preProcessFilters( filters );
    }

    @Override
    public List getFilterContext()
    {
        // Never returns null: an unset context gives an empty list, otherwise a read-only view.
        if( m_filterContext == null )
            return Collections.EMPTY_LIST;
        return Collections.unmodifiableList( m_filterContext );
    }


    /*
     * Invoked when an update to the datastore has occurred to notify listeners of the update
     */
    @Override
    public synchronized void onDatastoreUpdated( SubSourceId ssId, long start, long end, DatasourceStore.DataItemUpdate[] added )
    {
        // Items added may not be included in the filtered list and therefore need culling (this must be done before passing to grouped series)
        FilteredIndexMgr fMgr = ( FilteredIndexMgr )m_filters.get( ssId.getUniqueId() );
        try
        {
            if( fMgr != null )
                added = fMgr.checkIndexesForInclusion( added );
        }
        catch( SQLError e )
        {
            LOG.log( Level.SEVERE, "Failed to filter the new indexes", e );
        }

        // First signal grouped series if one exists
        GroupedSeries gs = ( GroupedSeries )m_groupedSeries.get( ssId );
        if( gs == null )
        {
            X_notifyDataListeners( null, ssId );
            return;
        }

        List newGroups = gs.onDatastoreUpdated( ssId, start, end, added );
        if( newGroups == null || newGroups.isEmpty() )
        {
            X_notifyDataListeners( null, ssId );
            return;
        }

        // Notify if any new group series have been created as a result of onDataStoreUpdated
        for( Iterator ctr = m_countersOrdered.iterator(); ctr.hasNext(); )
        {
            SeriesDesc sd = ( SeriesDesc )ctr.next();

            for( Iterator g = newGroups.iterator(); g.hasNext(); )
            {
                SeriesDesc grp = ( SeriesDesc )g.next();
                if( grp.getUserTag().equals( sd.getUserTag() ) )
                {
                    SeriesDesc s = new SeriesDesc( sd );
                    s.setGroupId( grp.getGroupId() );

                    X_notifyDataListeners( s, null );
                }
            }
        }
    }

    /**
     * Sends exactly one kind of signal per call: onNewGroupedSeries when a new group is given,
     * otherwise onNewData for the sub-source.
     */
    private void X_notifyDataListeners( SeriesDesc newGroup, SubSourceId ssId )
    {
        // Iterate through all listeners notifying with appropriate signal
        for( Iterator it = m_updateListeners.iterator(); it.hasNext(); )
        {
            TimeSeriesUpdateListener listener = ( TimeSeriesUpdateListener )it.next();
            if( newGroup != null )
                listener.onNewGroupedSeries( newGroup );
            else
                listener.onNewData( ssId );
        }
    }

    public void addUpdatesListener( TimeSeriesUpdateListener listener )
    {
        m_updateListeners.add( listener );
    }

    public void removeUpdatesListener( TimeSeriesUpdateListener listener )
    {
        m_updateListeners.remove( listener );
    }

    public String getDatabaseId()
    {
        return m_dbId;
    }
}
