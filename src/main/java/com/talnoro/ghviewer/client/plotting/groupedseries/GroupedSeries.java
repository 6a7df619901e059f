package com.talnoro.ghviewer.client.plotting.groupedseries;

import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.client.DatasourceStore;
import com.talnoro.ghviewer.client.GHViewerClient;
import com.talnoro.ghviewer.client.SeriesDesc;
import com.talnoro.ghviewer.client.plotting.TimeBasedDataset;
import com.talnoro.ghviewer.client.plotting.TimeSlipDetails;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.jdbc.DbConnectionPool;
import com.talnoro.jdbc.DbPreparedStatementPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class whose role is to track/manage how an underlying time index should be viewed
 * as a "grouped series".
 */
public class GroupedSeries {
	private static final Logger LOG = Logger.getLogger("ghviewer.client.groupedseries");
	
	public static final String DELIMITER = "/";
	
	private SubSourceId m_ssId;
	/**
	 * Maps each group key to its underlying dataset indexes as Int holders, kept in ascending
	 * order so binarySearch works. The holders are mutable so shiftIndexes can bump them in place.
	 */
	private HashMap m_indexes; // Map<key String, List of Int>
	private Set m_groupDesc; // Set<SeriesDesc>
	private GroupedSeriesKeyMgr m_keyMgr;
	private TimeBasedDataset m_tds;
	
	/**
	 * CTOR.
	 * @param ssId the subsource being tracked.
	 * @param tds time based dataset
	 */
	public GroupedSeries(SubSourceId ssId, TimeBasedDataset tds) {
		m_ssId = ssId;
		m_indexes = new HashMap();
		m_groupDesc = new HashSet();
		m_tds = tds;
	}
	
	/**
	 * Initialise this instance
	 * @param grpCtrs the counters in this subsource which are completely or partially being used
	 * to group this subsource's individual series.
	 * @throws SQLError if the group data cannot be loaded.
	 */
	public synchronized void init(List grpCtrs, String dbId) throws SQLError {
	    DbConnectionPool p = (DbConnectionPool)GHViewerClient.INSTANCE.getDbConnectionPool(dbId);
		m_keyMgr = new GroupedSeriesKeyMgr(m_ssId, grpCtrs, new DbPreparedStatementPool(p));
		SeriesDesc sd;
		
		// With no user labels for this subsource, init ends once the key manager exists, and no
		// groups are built.
		Set tags = (Set)m_tds.getUserLabelsBySubSource().get(m_ssId);
		if (tags == null) {
		    return;
		}

	    // grpCtrs must be non-empty. The key manager works on its own copy of the list, so matched
	    // counters removed there are still here.
	    sd = new SeriesDesc((SeriesDesc) grpCtrs.get(0));
		TimeSlipDetails slip;
    
	    // Only the first primary offset is applied, to every tag.
	    slip = m_tds.getPrimaryOffsets()[0];			    
	    
	    Iterator it = tags.iterator();
	    while (it.hasNext()) {
	        String tag = (String)it.next();
		    sd.setUserTag(tag);
		    int count = m_tds.getItemCountForGrouped(sd);
		
		    // No data, so skip processing.
		    if (count != 0) {
		        // Load in the group data for this group.
		        m_keyMgr.loadDBData(
		                m_tds.getRealTimeValue(sd, 0).longValue(), 
		                m_tds.getRealTimeValue(sd, count -1).longValue());
		
		        // Only bother with slip correction when not filtered
		        List newGroups;
		        if (!m_tds.hasFilter(sd.getSubSource())) { 
		            // When there is no filter, the range is moved by the slip offset. For example,
		            // an offset of 3 and a count of 10 process indexes 3 to 12.
		            newGroups = processIndexes(0 + slip.getOffset(), count + slip.getOffset(), tag);
		        	
		        } else {
		            newGroups = processIndexes(0, count, tag);		    
		        }	    
		        m_groupDesc.addAll(newGroups);
		    }
		    if (LOG.isLoggable(Level.FINEST)) {
		        LOG.log(Level.FINEST, "New Groups: " + m_groupDesc);
		    }
	    }
	}
	
	/**
	 * Calculate the individual group keys for the given indexes.
	 * @param start starting index.
	 * @param end end index
	 */
	protected List processIndexes(int start, int end, String userTag) {
	    ArrayList newGroups = new ArrayList();
	    // The end is exclusive. If start >= end, nothing is processed and an empty list comes
	    // back.
	    for (int idx = start; idx < end; ++idx) {
	        processIndex(idx, userTag, newGroups);
	    }
	    return newGroups;
	}
	
	/**
	 * Calculate the individual group keys for the given index.
	 * @param underlyingIndex index of the dataset.
	 */
	protected void processIndex(int underlyingIndex, String userTag, List newGroups) {
		Int underlyingIdx = new Int(underlyingIndex);
		SeriesDesc gsd = createGroupSeriesDesc(userTag, underlyingIndex);
		
		// The rows from this index on have moved up by one, in every group, before the index joins
		// its own.
		shiftIndexes(underlyingIdx, gsd, 1);
		
		// lookup this item.
		List indexes = (List)m_indexes.get(gsd.getGroupKey());
		if (indexes == null) {
			
			// new item
			indexes = new ArrayList();
			m_indexes.put(gsd.getGroupKey(), indexes);
			// Only the first index seen for a key reports the group as new. Later indexes join the
			// existing list.
			newGroups.add(gsd);
		}
		// binarySearch returns -(insertion point) - 1 on a miss, and the shift above has moved any
		// equal entry up, so this is always a miss. For example, -3 gives position 2.
		int insertAt = (Collections.binarySearch(indexes, underlyingIdx) + 1) * -1;
		indexes.add(insertAt, underlyingIdx);
	}
	
	/**
	 * Shift the indexes for all groups in order to maintain their temporal 
	 * order after the addition (delta 1) or the removal (delta -1) of the given index.
	 * 
	 * @param underlyingIdx underlying index
	 * @param gsd the exception group descriptor.
	 * @param delta what is added to each index from underlyingIdx on.
	 */
	private void shiftIndexes(Int underlyingIdx, SeriesDesc gsd, int delta) {		
		Iterator grp = m_indexes.entrySet().iterator();
		while (grp.hasNext()) {			
			Map.Entry item = (Map.Entry)grp.next();
			List indexes = (List) item.getValue();
			int count = indexes.size();
			
			// Every entry from the index on moves: from a hit, or from the insertion point of a
			// miss, which binarySearch gives as -(insertion point) - 1.
			int shiftFrom = Collections.binarySearch(indexes, underlyingIdx);
			if (shiftFrom < 0) {
			    shiftFrom = (shiftFrom + 1) * -1;
			}
			
			// shift all values greater to preserve ordering.
			for (int i = shiftFrom; i < count; ++i) {
				Int idx = (Int) indexes.get(i);
				// Every later entry moves by one, so the list stays in ascending order.
				idx.setInt(idx.getInt() + delta);
			}
		}
	}
	
	/**
	 * Drops a deleted underlying index from its group, and moves every later index of all groups
	 * down by one.
	 */
	private void X_removeIndex(int underlyingIndex) {
		Int underlyingIdx = new Int(underlyingIndex);
		Iterator grp = m_indexes.values().iterator();
		while (grp.hasNext()) {
			List indexes = (List) grp.next();
			int pos = Collections.binarySearch(indexes, underlyingIdx);
			if (pos >= 0) {
				indexes.remove(pos);
			}
		}
		shiftIndexes(underlyingIdx, null, -1);
	}

	/**
	 * Derive a SeriesDesc for the series that represents the given index.
	 * 
	 * TODO - we should use a cached instance where possible.
	 * @param index the index value
	 * @return A SeriesDescriptor that represents to which group the value belongs.
	 */
	protected SeriesDesc createGroupSeriesDesc(String userTag, int index) {
		String key = "";
		Long id = m_tds.getForeignKeyIndexRaw(userTag, m_ssId, index);
		// A null id or key is only logged. A descriptor is still built from whatever key came
		// back.
		if (id == null) {
			LOG.log(Level.WARNING, "id: " + id + " idx: " + index);
		}
		key = m_keyMgr.getGroupKey(id, DELIMITER);
		if (key == null) {
			LOG.log(Level.WARNING, "key: " + key + " idx: " + index);
		}
		SeriesDesc gsd = new SeriesDesc(key, m_ssId, userTag);
		return gsd;
	}
	
	/**
	 * Get the number of items displayed for the given series
	 * @param sd series descriptor
	 * @return the number of items collapsed into this series.
	 */
	public synchronized int getItemCount(SeriesDesc sd) {		
		List l = (List)m_indexes.get(sd.getGroupKey());
		if (l == null) {
			return 0;
		}		
		return l.size();
	}
	
	/**
	 * Get the underlying index value.
	 */
	public synchronized int getUnderlyingIndex(SeriesDesc sd, int index) {
	    List l = (List)m_indexes.get(sd.getGroupKey());		
		if (l == null) {
			// An ungrouped series maps indexes one to one.
			return index;
		}
		
		// index must be below getItemCount(sd), otherwise the list throws.
		Int lvIndex = (Int) l.get(index);
		return lvIndex.getInt();
	}
	
	/**
	 * print out the current state.
	 */
	public void debugPrint() {
		Iterator it = m_indexes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry item = (Map.Entry)it.next();
			
			Iterator i = ((List)item.getValue()).iterator();
			while (i.hasNext()) {
				System.out.println(item.getKey() + " - " + i.next());
			}
		}
	}
	
	/**
	 * @return list of supported groups by this helper.
	 */	
	public Collection getSupportedSeries() {
		// This is a read-only view of the live set, so groups added later show up in it.
		return Collections.unmodifiableCollection(m_groupDesc);
	}
	
	/**
	 * Lookup the series descriptor instance for the given group/tag.
	 */
	public SeriesDesc getSeriesDescriptor(String id, String userTag) {
		// Returns the stored instance equal to a freshly built descriptor, or null if no such
		// group is known.
		SeriesDesc sd = new SeriesDesc(id, m_ssId, userTag); 
		Iterator it = m_groupDesc.iterator();
		while (it.hasNext()) {
			SeriesDesc obj = (SeriesDesc)it.next();
			if (sd.equals(obj)) {
				return obj;
			}
		}
		return null;
	}
	
	/**
	 * Notification that the datastore has been updated.
	 * @return the newly discovered groups.
	 */
	public synchronized List onDatastoreUpdated(SubSourceId ssId, long start, long end, DatasourceStore.DataItemUpdate[] added) {
	    try {
    	    
    	    List newGroups = new ArrayList();
    	    
    	    // handle new data in chopped series.
    	    for (int i=0;i<added.length;++i) {
    	        DatasourceStore.DataItemUpdate upd = added[i];
    			        
    	        if (upd.getType() == DatasourceStore.DataItemUpdate.INSERT) {
    	            // Inserts before the dataset start only move existing indexes and create no
    	            // group. gsd is not used by shiftIndexes.
    	            if (upd.getTime() < m_tds.getStartTime()) {			            
        	            shiftIndexes(new Int(upd.getIndex()), null, 1);
    	            } else if (m_tds.isRealTime() || (upd.getTime() <= m_tds.getEndTime())) {
    	                // Inserts after the end time count only for real-time datasets. They are
    	                // always filed under the PRIMARY tag.
    	                processIndex(upd.getIndex(), "PRIMARY", newGroups);
    	            } 
    	        } else if (upd.getType() == DatasourceStore.DataItemUpdate.DELETE) {
    	            X_removeIndex(upd.getIndex());
    	        }
    	    }
    	    m_groupDesc.addAll(newGroups);
    	    return newGroups;
	    } catch (Exception e) {
	        // Groups found earlier in this call stay in m_indexes but are not added to m_groupDesc
	        // or returned.
	        LOG.log(Level.SEVERE, "Unknown error", e);
	        return Collections.EMPTY_LIST;
	    }
	}
	
	/**
	 * Mutable int holder so that stored indexes can be shifted in place.
	 */
	private static class Int implements Comparable<Int> {
		private int m_intValue = 0;
    	
		public Int(int value) {
    	    m_intValue = value;
    	}
    
    	public int getInt() {
    	    return m_intValue;
    	}
    
    	public void setInt(int newValue) {
    	    m_intValue = newValue;
    	}
    
    	public void increment() {
    	    ++m_intValue;
    	}
    
    	@Override
        public boolean equals(Object obj) {
    	    if (this == obj) {
    	        return true;
    	    }
    	    if (obj == null) {
    	        return false;
    	    }
    	    
    	    try {
    	        Int i = (Int) obj;
        
    	        if (i.m_intValue != m_intValue) {
    	            return false;
    	        }
        
    	        return true;
    	    } catch (ClassCastException e) {
    	        return false;
    	    }
    	}
    
    	@Override
        public int hashCode() {
    	    return m_intValue;
    	}
    
    	@Override
        public String toString() {
    	    return String.valueOf(m_intValue);
    	}

    	public int compareTo(Int anotherInteger ) {
    	    int thisVal = m_intValue;
    	    int anotherVal = anotherInteger.m_intValue;
    	    return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
    	}
	}
		
	private void printUpdates(DatasourceStore.DataItemUpdate[] updates) {
	    System.out.println("Processing grouped series for: " + m_tds.getName());
	    for (int i=0;i<updates.length;++i) {
	        System.out.println(""+i+ " - " + updates[i]);
	    }
	}
}
