package com.talnoro.ghviewer.client;

import com.talnoro.ghviewer.client.plotting.DatastoreView;
import com.talnoro.ghviewer.client.plotting.TimeSlipDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/*
 * This class calculates a list of index ranges within each collection that
 * are set for deletion.
 */
public class DataCleanupProcessor
{
	private final DataCleanupSource	m_dataCleanupSource;

	
	public DataCleanupProcessor(DataCleanupSource dataCleanupSource)
	{
		m_dataCleanupSource = dataCleanupSource;
	}


	/**
	 * Deletes, per collection, every index range that no view covers, so data seen by at least one
	 * view is kept.
	 */
	public synchronized void cleanupData()
	{
		Iterator collections = m_dataCleanupSource.getDataCollections();
		
		while (collections.hasNext())
		{
			DataCleanupCollection collection = (DataCleanupCollection)collections.next();
			
			// every collection has to be checked against all of the views
			Iterator views = m_dataCleanupSource.getViews();
			ArrayList range = new ArrayList();
			// Read once per collection so every sliding window is measured from the same moment.
			long currentTime = System.currentTimeMillis();
			while (views.hasNext())
			{
				DatastoreView view = (DatastoreView)views.next();
				Range r = X_getRange(collection, view, currentTime);
				if (r != null)
				{
					range.add(r);
				}
				// A time-slipped offset covers the view's time range moved back by its slip.
				TimeSlipDetails[] slips = view.getOffsets();
				for (int i = 0; i < slips.length; i++)
				{
					r = X_getSlipRange(collection, view, slips[i]);
					if (r != null)
					{
						range.add(r);
					}
				}
			}
			// Merging needs ranges ordered by begin index, and diffing needs them merged and
			// non-overlapping.
			X_sortRanges(range);
			range = X_mergeRanges(range);
			range = X_diffRanges(collection.getSize(), range);
			X_removeData(collection, range);
		}
	}

	
	/**
	 * Returns the uncovered gaps within 0..totalIndexCount-1. E.g. merged 100-150, 160-200 and
	 * 242-249 over 250 give 0-99, 151-159 and 201-241.
	 */
	private ArrayList X_diffRanges(int totalIndexCount, ArrayList ranges)
	{
		ArrayList copiedRanges = new ArrayList(ranges);
		ArrayList diffRanges = new ArrayList();
		
		int index = 0;
		int diffStart = -1;
		
		while (index < totalIndexCount)
		{
			Range range = X_getRange(index, copiedRanges);
			if (range == null)
			{
                if (diffStart == -1)
                    diffStart = index;
				index++;
			}
			else
			{
				copiedRanges.remove(range);
				if (diffStart != -1)
					diffRanges.add(new Range(diffStart, index - 1));
				index = range.getEndIndex() + 1;
				diffStart = -1;
			}
		}
        if (diffStart != -1)
			diffRanges.add(new Range(diffStart, totalIndexCount - 1));
		
		return diffRanges;
	}

	
	private void X_removeData(DataCleanupCollection collection, ArrayList deleteRanges)
	{
		// delete ranges have to be received in order, lowest to
		// highest.
		int totalRowsDeleted = 0;
		for (int i = 0; i < deleteRanges.size(); i++)
		{
			Range range = (Range)deleteRanges.get(i);
			// Each earlier cleanup shortens the collection, so later indexes move down by the rows
			// already removed. Deleting 0-99 and then 151-159 calls cleanup with 51-59.
			int start = range.getBeginIndex() - totalRowsDeleted;
			int end = range.getEndIndex() - totalRowsDeleted;
			m_dataCleanupSource.cleanup(collection.getSubSourceId(), collection.getTime(start), collection.getTime(end), start, end);
			totalRowsDeleted += range.getEndIndex() - range.getBeginIndex() + 1;			
		}
	}


	private Range X_getRange(int startIndex, ArrayList ranges)
	{
		for (int i = 0; i < ranges.size(); i++)
		{
			Range range = (Range)ranges.get(i);
			if (range.getBeginIndex() == startIndex)
				return range;
		}
		return null;
	}
	
	
	private ArrayList X_mergeRanges(ArrayList ranges)
	{
		ArrayList copiedRanges = new ArrayList(ranges);
		ArrayList mergedRanges = new ArrayList();
		if (copiedRanges.size() > 0)
		{
			mergedRanges.add(copiedRanges.get(0));
			for (int i = 1; i < copiedRanges.size(); i++)
			{
				Range range = (Range)copiedRanges.get(i);
				Range previousMergedRange = (Range)mergedRanges.get(mergedRanges.size() - 1);
				
				// The +1 also joins adjacent ranges such as 100-140 and 141-150, and a range lying
				// inside the previous one is dropped.
				if (range.getBeginIndex() <= previousMergedRange.getEndIndex() + 1)
				{
					if (range.getEndIndex() > previousMergedRange.getEndIndex())
					{
						mergedRanges.remove(previousMergedRange);
						mergedRanges.add(new Range(previousMergedRange.getBeginIndex(), range.getEndIndex()));
					}
				}
				else
					mergedRanges.add(range);
			}
		}
		return mergedRanges;
	}

	
	private void X_sortRanges(ArrayList ranges)
	{
		Collections.sort(ranges, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				Range range1 = (Range)o1;
				Range range2 = (Range)o2;
				// Only begin indexes are compared. Collections.sort is stable, so ties keep their
				// input order.
				if (range1.getBeginIndex() == range2.getBeginIndex())
					return 0;
				else if (range1.getBeginIndex() < range2.getBeginIndex())
					return -1;
				return 1;
			}
		});
	}
	
	
	//  A return value of null indicates no data for this view.
	// Otherwise, a Range, with a start index and an end index, (indexRanges
	// are INCLUSIVE) is returned.
	private Range X_getRange(DataCleanupCollection collection, DatastoreView view, long currentTime)
	{
		if (collection.getSize() > 0)
		{
	        long startTime = view.getStartTime();
	        long endTime = view.getEndTime();
	        if (view.isRealTime())
	        {
				// A real-time view ends at the newest sample, and a sliding window starts one
				// period before currentTime.
				endTime = collection.getTime(collection.getSize() - 1);
				if (view.isUseSlidingWindow())
					startTime = currentTime - view.getSlidingWindowPeriod();
	        }
	        
			return X_indexRange(collection, startTime, endTime);
		}
		return null;
	}


	/**
	 * The rows of the slip's sub-source between the view's start and end moved back by the slip, or
	 * null when the collection is another sub-source's or holds no rows in that span.
	 */
	private Range X_getSlipRange(DataCleanupCollection collection, DatastoreView view, TimeSlipDetails slip)
	{
		if (!slip.getSubSourceId().equals(collection.getSubSourceId()))
		{
			return null;
		}
		return X_indexRange(collection, view.getStartTime() - slip.getTimeSlip(), view.getEndTime() - slip.getTimeSlip());
	}


	/**
	 * The collection's rows between the times, or null when it holds none in that span.
	 */
	private Range X_indexRange(DataCleanupCollection collection, long startTime, long endTime)
	{
		if (collection.getSize() == 0)
			return null;
		if (startTime > collection.getTime(collection.getSize() - 1))
			return null; // view is beyond the range of the data retrieved.
		if (endTime < collection.getTime(0))
			return null; // view is before the range of the data retrieved.
		return collection.getIndexRange(startTime, endTime);
	}


	public static void main(String[] args)
	{
		Range ir1 = new Range(100, 140);
		Range ir4 = new Range(110, 150);
		Range ir2 = new Range(160, 200);
		Range ir3 = new Range(242, 249);

		ArrayList ranges = new ArrayList();
		ranges.add(ir1);
		ranges.add(ir2);
		ranges.add(ir3);
		ranges.add(ir4);

		DataCleanupProcessor dcp = new DataCleanupProcessor(null);
	
		X_printRanges("Unsorted Input Ranges", ranges);
	
		dcp.X_sortRanges(ranges);
		ArrayList mergedRanges = dcp.X_mergeRanges(ranges);
		ArrayList diffRanges = dcp.X_diffRanges(250, mergedRanges);
	
		X_printRanges("Sorted Input Ranges", ranges);
		X_printRanges("Merged Ranges", mergedRanges);
		X_printRanges("Difference Ranges", diffRanges);
	}
	

	private static void X_printRanges(String title, ArrayList ranges)
	{
		System.out.println(title);
		System.out.println();
		for (int i = 0; i < ranges.size(); i++)
		{
			System.out.println(ranges.get(i));
		}
		System.out.println();
	}
}
