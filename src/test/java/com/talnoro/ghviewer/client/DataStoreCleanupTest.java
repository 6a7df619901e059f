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
        DatasourceStore dsStore = X_allocate(DatasourceStore.class);
        X_set(dsStore, "m_data", new ArrayList<Object>());
        X_set(dsStore, "m_counters", new ArrayList<Object>());
        X_set(dsStore, "m_tableModels", new ArrayList<Object>());
        X_set(dsStore, "m_subSourceId", new SubSourceId(new SubCoreDetail("main", "test.main", "Main", "", null)));
        for (int i = 1; i <= 10; i++)
        {
            dsStore.addValues(i, 1, i * 10, new DefaultMessage());
        }

        DataStore store = X_allocate(DataStore.class);
        Logger log = Logger.getLogger("ghviewer.client.datastore.test");
        log.setLevel(Level.WARNING);
        X_set(store, "LOG", log);
        X_set(store, "m_dataCleanupProcessor", new DataCleanupProcessor(store));
        HashMap<String, DatasourceStore> stores = new HashMap<String, DatasourceStore>();
        stores.put("test.main", dsStore);
        X_set(store, "m_datasourceStores", stores);
        X_set(store, "m_reservedDataViews", new HashSet<Object>());

        // times 10..100; views on 20-40 and on 70-80 (plus 10-20 by a slip of 60) stay, the
        // released one covered everything
        TimeSlipDetails early = new TimeSlipDetails(null, "PRIMARY", "test.main", 0, true);
        TimeSlipDetails late = new TimeSlipDetails(null, "PRIMARY", "test.main", 0, true);
        TimeSlipDetails slip = new TimeSlipDetails(null, "SLIP", "test.main", 60, false);
        DatastoreView released = X_view(0, 100, new TimeSlipDetails[0], new TimeSlipDetails[0]);
        store.m_reservedDataViews.add(X_view(20, 40, new TimeSlipDetails[] {early}, new TimeSlipDetails[0]));
        store.m_reservedDataViews.add(X_view(70, 80, new TimeSlipDetails[] {late}, new TimeSlipDetails[] {slip}));
        store.m_reservedDataViews.add(released);

        store.unreserveDataView(released);

        StringBuilder times = new StringBuilder();
        for (int i = 0; i < dsStore.getCount(); i++)
        {
            times.append(dsStore.getTimeValue(i)).append(' ');
        }
        assertEquals("10 20 30 40 70 80 ", times.toString());
        // the offsets follow the rows that moved down
        assertEquals("1+3 4+2 0+2", early.getOffset() + "+" + early.getItemCount() + " " + late.getOffset() + "+"
            + late.getItemCount() + " " + slip.getOffset() + "+" + slip.getItemCount());
    }

    /** A non-real-time view over start..end with the given primary and time-slipped offsets. */
    private static DatastoreView X_view(long start, long end, TimeSlipDetails[] primary, TimeSlipDetails[] slips)
    {
        return (DatastoreView)Proxy.newProxyInstance(DatastoreView.class.getClassLoader(), new Class<?>[] {DatastoreView.class},
            (proxy, method, args) ->
            {
                switch (method.getName())
                {
                    case "getStartTime": return start;
                    case "getEndTime": return end;
                    case "isRealTime":
                    case "isUseSlidingWindow": return false;
                    case "getPrimaryOffsets": return primary;
                    case "getOffsets": return slips;
                    case "getSubSourceList": return Collections.emptyList();
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default: throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    private static <T> T X_allocate(Class<T> type) throws Exception
    {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return type.cast(((sun.misc.Unsafe)f.get(null)).allocateInstance(type));
    }

    private static void X_set(Object obj, String name, Object value) throws Exception
    {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(obj, value);
    }
}
