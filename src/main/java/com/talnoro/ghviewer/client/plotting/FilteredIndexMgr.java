package com.talnoro.ghviewer.client.plotting;

import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.client.DataStore;
import com.talnoro.ghviewer.client.DatasourceStore;
import com.talnoro.ghviewer.client.dbkeys.DBKey;
import com.talnoro.ghviewer.client.dbkeys.DBKeyMapper;
import com.talnoro.ghviewer.exception.SQLError;
import com.talnoro.ghviewer.rules.GHRuleContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintains a filtered set of indexes onto the underlying dataset.
 * 
 * Each filtered index maps onto an index of the underlying dataset; incoming
 * updates are checked against the filters and the mapped indexes are shifted accordingly.
 */
public class FilteredIndexMgr
{
	private static final Logger LOG = Logger.getLogger("ghviewer.client.filters");

	private SubSourceId m_ssId;
	private DatasourceStore  m_dsStore;
	private DBKeyMapper m_keyMapper;
	private TimeBasedDataset m_tds;
	private List m_keyFilters;
	private DBKeyMapper.DBKeyCounter[] m_keyCounters;
	/**
	 * Sorted ascending by underlying index. Only the first m_indexCount slots are live, and the
	 * array doubles when full.
	 */
	private int[] m_indexes= new int[10];
	private int m_indexCount = 0;
	
	/**
	 * ctor
	 */
	public FilteredIndexMgr(TimeBasedDataset tds, SubSourceId ssId, List filters)
	{
		m_ssId = ssId;
		m_tds = tds;
		initialiase(filters);
	}
	
	/**
	 * Get the number of filtered items..
	 */
	public int getCount()
	{
		return m_indexCount;
	}
	
	/**
	 * Checked against m_indexCount rather than the array length, because slots past the count hold
	 * stale values.
	 */
	public int getUnderlyingIndex(final int idx)
	{
		if(idx < 0 || idx >= m_indexCount)
		{
			throw new IndexOutOfBoundsException(m_tds.getName() + " - Filter does not contain mapping for index: " + idx);
		}
		return m_indexes[idx];
	}

	
	/**
	 * Resolve the key counters for the supplied filters
	 */
	protected void initialiase(List filters)
	{
		if(LOG.isLoggable(Level.FINE))
		{
			LOG.log(Level.FINE, "Initialising filtered index mgr for dataset: " + m_tds.getName() + " with filters: " + filters);
		}

		m_keyFilters = new ArrayList();

		// cache the dstore & mapper in this instance
		DataStore dStore = m_tds.getDataStore();
		m_dsStore = dStore.getDatasourceStore(m_ssId.getUniqueId());
		m_keyMapper = m_dsStore.getKeyMapper();
		
		// m_keyCounters and m_keyFilters stay parallel: entry j of each describes the same filter
		// group.
		List keyCounters = new ArrayList();
		
		// collate the key counters and their filters
		Iterator it = filters.iterator();
		while(it.hasNext())
		{
			// Each element is a group of rule contexts on one counter. The group's first element
			// supplies that counter id.
			List fl = (List) it.next();
						
			// ignore any filters whose counter is not a key counter..
			GHRuleContext rc = (GHRuleContext) fl.get(0);
			DBKeyMapper.DBKeyCounter keyCtr = m_keyMapper.getKeyCounter(rc.getCounterId());
			if(null == keyCtr)
			{
				continue;
			}
			keyCounters.add(keyCtr);			
			m_keyFilters.add(fl);
		}
		
		// cache the db key counters
		m_keyCounters = (DBKeyMapper.DBKeyCounter[]) keyCounters.toArray(new DBKeyMapper.DBKeyCounter[0]);
	}
	
	protected int findOffsetIndex(final int underlyingIdx)
	{
		// Gives the filtered position of the underlying index, or the position where it would be
		// inserted. For example, with [2,5,9] and key 6 the search returns -3, which maps to 2.
		int idx = X_binarySearch(m_indexes, underlyingIdx, m_indexCount);
		if(idx >= 0)
		{
			return idx;
		}
		idx = ((idx + 1) * -1);
		
		if(idx > m_indexCount)
		{
			return m_indexCount;
		}
		return idx;
	}
	
	

	/**
	 * Build the filtered indexes..
	 */
	public synchronized void buildIndexes() throws SQLError
	{
		LOG.log(Level.FINEST, "Building filters for: " + m_tds.getName());
		
		// Only the first primary offset is used. It covers items offset to offset+count-1.
		TimeSlipDetails slip = m_tds.getPrimaryOffsets()[0];
		
		// loop thru all the items in this ds
		m_indexCount = 0;
		for (int i = slip.getOffset(); i < (slip.getItemCount() + slip.getOffset()); i++)
		{
			if (checkInclusionFilters(i))
			{
				addIndex(m_indexCount, i);
			}
		}
		
		LOG.log(Level.FINEST, "Built filters: " + m_indexCount);
	}

	/**
	 * Process the diff and return updates (if any) that should be applied to the filtered indexes..
	 */
	public synchronized DatasourceStore.DataItemUpdate[] checkIndexesForInclusion(DatasourceStore.DataItemUpdate added[]) throws SQLError
	{
		LOG.log(Level.FINEST, "Checking filters for: " + m_tds.getName());
		
		int underlyingIdx = 0;
		ArrayList included = new ArrayList(added.length);

		for (int i = 0; i < added.length; i++)
		{
			DatasourceStore.DataItemUpdate item = added[i];

			// A dropped row: the indexes after it move down, and a filtered row that went is passed
			// on at its filtered index.
			if(item.getType() == DatasourceStore.DataItemUpdate.DELETE)
			{
				int pos = findOffsetIndex(item.getIndex());
				if(pos < m_indexCount && m_indexes[pos] == item.getIndex())
				{
					System.arraycopy(m_indexes, pos + 1, m_indexes, pos, m_indexCount - pos - 1);
					m_indexCount--;
					included.add(new DatasourceStore.DataItemUpdate(item.getType(), pos, item.getTime()));
				}
				X_shiftIndexes(pos, -1);
				continue;
			}

			// shift by one if an insert 'before start time'
			if(item.getTime() < m_tds.getStartTime())
			{
				if(item.getType() == DatasourceStore.DataItemUpdate.INSERT)
				{
					X_shiftIndexes(findOffsetIndex(item.getIndex()), 1);
				}
				continue;
			}
						
			// Non-insert updates are dropped only after the start-time check, so that check
			// applies to every type.
			if(item.getType() != DatasourceStore.DataItemUpdate.INSERT)
			{
				continue;
			}
			
			underlyingIdx = item.getIndex();
			
			// if not included dont add into filtered list
			if (!checkInclusionFilters(underlyingIdx))
			{
				X_shiftIndexes(findOffsetIndex(underlyingIdx), 1);
				continue;
			}
			
			// add the matched item and shift the filtered indexes after it
			DatasourceStore.DataItemUpdate matched = X_addMatched(item);
			included.add(matched);
			// The new entry already holds the correct underlying index, so only the entries after
			// it move.
			X_shiftIndexes(matched.getIndex() + 1, 1);
		}
		
		return (DatasourceStore.DataItemUpdate[]) included.toArray(new DatasourceStore.DataItemUpdate[0]);
	}
	
	/**
	 * Adds delta (1 after an insert, -1 after a removal) to the indexes from shiftFrom on.
	 */
	private void X_shiftIndexes(final int shiftFrom, final int delta)
	{	
		for(int i=shiftFrom; i<m_indexCount; i++)
			m_indexes[i] += delta;
	}
	
	private DatasourceStore.DataItemUpdate X_addMatched(final DatasourceStore.DataItemUpdate updItem)
	{
		int insertIdx = findOffsetIndex(updItem.getIndex());
		addIndex(insertIdx, updItem.getIndex());

		// pump out an item that is 'mapped' onto the filtered indexes
		return new DatasourceStore.DataItemUpdate(updItem.getType(), insertIdx, updItem.getTime());
	}

	
	/**
	 * Return true if the item at the underlying index passes all key filters
	 */
	protected boolean checkInclusionFilters(final int underlyingIdx) throws SQLError
	{
		// compute foreign key and then DbKey
		long fk = m_dsStore.getForeignKey(underlyingIdx);
		DBKey[] keyValues = m_keyMapper.getDBKey(fk);
		
		// for all filters, get key counter value and evaluate filters
		for(int j=0; keyValues.length != 0 && j<m_keyCounters.length; j++)
		{
			String val = m_keyCounters[j].getCounterValue(keyValues);

			// if any filters fail then dont add the item and break
			if(!evaluateRuleConditions((List)m_keyFilters.get(j), val))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Evaluate all rule context for this rule; true if any of them matches
	 */
	protected boolean evaluateRuleConditions(List ruleConditions, String value)
	{
		Iterator it = ruleConditions.iterator();
		while(it.hasNext())
		{
			GHRuleContext rc = (GHRuleContext) it.next();
			if(testRuleCondition(rc, value))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * "==" is an exact match and ".*" is a prefix match. Any other operator is logged and fails.
	 */
	protected boolean testRuleCondition(GHRuleContext rc, String value)
	{
		if (rc.getOperator().equals("=="))
		{
			return rc.getValue().equals(value);
		}
		if (rc.getOperator().equals(".*"))
		{
			return value.startsWith(rc.getValue());
		}

		LOG.log(Level.SEVERE, "ERROR - Unsupported operator type: " + rc.getOperator());
		return false;
	}
		
	protected void addIndex(final int insertAt, final int underlyingIndex)
	{
		// grow if we have too
		if(m_indexCount == m_indexes.length)
		{
			int[] tmp = new int[m_indexCount * 2];
			System.arraycopy(m_indexes, 0, tmp, 0, m_indexCount);
			m_indexes = tmp;
		}

		if(insertAt == m_indexCount)
		{
			m_indexes[m_indexCount++] = underlyingIndex;
		}
		else
		{
			// we need to make a hole..
			System.arraycopy(m_indexes, insertAt, m_indexes, insertAt+1, (m_indexCount - insertAt));
			
			// insert it..
			m_indexes[insertAt] = underlyingIndex;
			m_indexCount++;
		}
	}
	
    /**
     * Works like Arrays.binarySearch but searches only the first searchCount elements. A miss
     * returns -(insertionPoint+1).
     */
    private static int X_binarySearch(int[] array, int key, int searchCount)
    {
        int low = 0;        
        int high = searchCount-1;

        while (low <= high)
        {
            int mid = (low + high) >> 1;
            int midVal = array[mid];

            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found.
    }
	

	private void X_debugPrint(DatasourceStore.DataItemUpdate updates[])
	{
		for(int i=0;i<updates.length;i++)
		{
			System.out.println(i + " - " + updates[i]);
		}
	}
	
	private void X_debugPrint()
	{
		System.out.println("Filter Index Count: " + m_indexCount);
		for(int i=0;i<m_indexes.length;i++)
		{
			System.out.println(i + " - " + m_indexes[i]);
		}
	}
}
