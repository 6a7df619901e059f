/*
 * Checks how DefaultUpdateNotificationMgr groups update events into notifications when its count
 * threshold flushes partway through one sample. The notification action appends each batch's text
 * to sent, so the string records the batches in the order they went out. The expected text shows
 * that a sample time already sent in one batch is sent again in the next batch for the rows stored
 * after the flush.
 */
package com.talnoro.ghviewer.server;

import static org.junit.Assert.assertEquals;

import com.talnoro.a3.a3core.DefaultMessage;
import com.talnoro.a3.a3core.MessageField;
import com.talnoro.ghviewer.PendingUpdateItem;

import java.util.Date;

import org.junit.Test;

/**
 * The update events of one sample, made as DBSchemaMgr.persistToDB makes them: one per stored row,
 * all rows under the sample's time.
 */
public class DefaultUpdateNotificationMgrTest
{
    @Test
    public void aTimeCutByAFlushIsAnnouncedAgainAfterIt()
    {
        StringBuilder sent = new StringBuilder();
        DefaultUpdateNotificationMgr mgr = new DefaultUpdateNotificationMgr(1, 60000);
        mgr.addNotificationAction(updates -> sent.append(updates));

        // a plain row of sub-source 1, then three collection rows of sub-source 2; the count
        // threshold flushes on the second row, before the last two rows are stored
        mgr.addUpdateEvent(X_event(1, 1000));
        for (int i = 0; i < 3; i++)
        {
            mgr.addUpdateEvent(X_event(2, 1000));
        }
        // stop sends the events still held after the mid-sample flush, which gives the second
        // batch [2~1000].
        mgr.stop();

        assertEquals("[1~1000, 2~1000][2~1000]", sent.toString());
    }

    /**
     * An event is a sub-source numeric id plus a message row whose only field is its time.
     */
    private static PendingUpdateItem X_event(int numericId, long time)
    {
        DefaultMessage row = new DefaultMessage();
        row.add(new MessageField("time", new Date(time)));
        return new PendingUpdateItem(numericId, row);
    }
}
