/*
 * Checks that releasing one reserved view on a DataStore keeps only the rows that some remaining
 * view still covers, and that the offsets and item counts held by the remaining views follow the
 * rows that move down. A DatasourceStore is filled with thirteen timed rows, then a DataStore is
 * put together field by field around it. Four views are reserved on the store, and one of them is
 * released. The test then reads the surviving times and each TimeSlipDetails' offset and count.
 * The views are dynamic proxies, so the store sees only the values X_view hands back.
 */
package com.talnoro.ghviewer.client;

import static org.junit.Assert.assertEquals;

import com.talnoro.a3.a3core.DefaultMessage;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.client.plotting.DatastoreView;
import com.talnoro.ghviewer.client.plotting.TimeSlipDetails;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Releasing a view drops the rows that no remaining view covers. The stores are made without their
 * constructors, which look the database profile up in the running client.
 */
public class DataStoreCleanupTest
{
    @Test
    public void dropsTheRangesNoViewCovers() throws Exception
    {
        // No constructor runs here, so every field starts as null; the three lists and the
        // sub-source id are set by hand before the first addValues call.
        DatasourceStore dsStore = X_allocate(DatasourceStore.class);
        X_set(dsStore, "m_data", new ArrayList<Object>());
        X_set(dsStore, "m_counters", new ArrayList<Object>());
        X_set(dsStore, "m_tableModels", new ArrayList<Object>());
        // The unique id "test.main" given here is the key of the store map below and the name
        // every TimeSlipDetails of the views uses.
        X_set(dsStore, "m_subSourceId", new SubSourceId(new SubCoreDetail("main", "test.main", "Main", "", null)));
        // times 10..100, with a second row (as a sample of several rows stores them) at 20, 40 and 100
        long rowIdx = 1;
        // Ten times 10..100 plus three duplicates give thirteen rows at indices 0..12 with times
        // 10,20,20,30,40,40,50,60,70,80,90,100,100.
        for (int i = 1; i <= 10; i++)
        {
            dsStore.addValues(rowIdx++, 1, i * 10, new DefaultMessage());
            if (i == 2 || i == 4 || i == 10)
            {
                dsStore.addValues(rowIdx++, 1, i * 10, new DefaultMessage());
            }
        }

        // Allocated without its constructor, like dsStore, so only the fields set below are in
        // place.
        DataStore store = X_allocate(DataStore.class);
        Logger log = Logger.getLogger("ghviewer.client.datastore.test");
        // At WARNING, only warnings and worse from the store's logger reach the test output.
        log.setLevel(Level.WARNING);
        X_set(store, "LOG", log);
        X_set(store, "m_dataCleanupProcessor", new DataCleanupProcessor(store));
        HashMap<String, DatasourceStore> stores = new HashMap<String, DatasourceStore>();
        stores.put("test.main", dsStore);
        X_set(store, "m_datasourceStores", stores);
        // The proxies' identity equals and hashCode let this set hold and find each view.
        X_set(store, "m_reservedDataViews", new HashSet<Object>());

        // views on 20-40 and on 70-80 (plus 10-20 by a slip of 60) and a Realtime view from 90
        // stay, the released one covered everything; the runs of equal times at their ends stay whole
        TimeSlipDetails early = new TimeSlipDetails(null, "PRIMARY", "test.main", 0, true);
        TimeSlipDetails late = new TimeSlipDetails(null, "PRIMARY", "test.main", 0, true);
        TimeSlipDetails slip = new TimeSlipDetails(null, "SLIP", "test.main", 60, false);
        TimeSlipDetails realTime = new TimeSlipDetails(null, "PRIMARY", "test.main", 0, true);
        // Covers every row and has no offsets of its own, so after its release only the four other
        // views decide what stays.
        DatastoreView released = X_view(0, 100, false, new TimeSlipDetails[0], new TimeSlipDetails[0]);
        store.m_reservedDataViews.add(X_view(20, 40, false, new TimeSlipDetails[] {early}, new TimeSlipDetails[0]));
        store.m_reservedDataViews.add(X_view(70, 80, false, new TimeSlipDetails[] {late}, new TimeSlipDetails[] {slip}));
        store.m_reservedDataViews.add(X_view(90, 100, true, new TimeSlipDetails[] {realTime}, new TimeSlipDetails[0]));
        store.m_reservedDataViews.add(released);

        // The kept ranges are 20-40, 70-80, 10-20 (70-80 moved back by the slip of 60) and 90
        // onward. Only 50 and 60 at indices 6 and 7 lie outside all of them, and 10 stays only
        // through the slip.
        store.unreserveDataView(released);

        StringBuilder times = new StringBuilder();
        for (int i = 0; i < dsStore.getCount(); i++)
        {
            times.append(dsStore.getTimeValue(i)).append(' ');
        }
        // With two rows gone, late's 70,80 move from indices 8..9 to 6..7 and realTime's
        // 90,100,100 from 10..12 to 8..10. early keeps 1..5 and slip covers 0..2, which the offset
        // check below expects.
        assertEquals("10 20 20 30 40 40 70 80 90 100 100 ", times.toString());
        // the offsets follow the rows that moved down
        assertEquals("1+5 6+2 0+3 8+3", early.getOffset() + "+" + early.getItemCount() + " " + late.getOffset() + "+"
            + late.getItemCount() + " " + slip.getOffset() + "+" + slip.getItemCount() + " " + realTime.getOffset() + "+"
            + realTime.getItemCount());
    }

    /** A view over start..end, Realtime or not, with the given primary and time-slipped offsets. */
    private static DatastoreView X_view(long start, long end, boolean realTime, TimeSlipDetails[] primary, TimeSlipDetails[] slips)
    {
        // Any call that is not listed fails with UnsupportedOperationException, so the test breaks
        // at once if the store asks the view for anything else.
        return (DatastoreView)Proxy.newProxyInstance(DatastoreView.class.getClassLoader(), new Class<?>[] {DatastoreView.class},
            (proxy, method, args) ->
            {
                switch (method.getName())
                {
                    case "getStartTime": return start;
                    case "getEndTime": return end;
                    case "isRealTime": return realTime;
                    case "isUseSlidingWindow": return false;
                    case "getPrimaryOffsets": return primary;
                    case "getOffsets": return slips;
                    case "getSubSourceList": return Collections.emptyList();
                    // Identity hash and equals make two views with equal ranges still count as
                    // distinct set members, so only the released proxy is removed.
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default: throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    private static <T> T X_allocate(Class<T> type) throws Exception
    {
        // The singleton is read from its private static field, since the class has no public way
        // to get it.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        // allocateInstance creates the object without running any constructor, so the client
        // lookup the constructors make never happens.
        return type.cast(((sun.misc.Unsafe)f.get(null)).allocateInstance(type));
    }

    private static void X_set(Object obj, String name, Object value) throws Exception
    {
        // getDeclaredField searches only the object's own runtime class, so the name must be
        // declared there and not in a superclass.
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(obj, value);
    }
}
