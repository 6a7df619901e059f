/*
 * Wraps a pending update notification as a numeric id and a time in milliseconds. It can be built
 * from a message's "time" field or parsed from text of the form "id~time". toString writes that
 * same form, so a printed item can be rebuilt with the string constructor. compareTo orders items
 * by id from high to low, then by time from low to high.
 */
package com.talnoro.ghviewer;

import com.talnoro.a3.a3core.Message;
import com.talnoro.ghviewer.exception.InvalidUpdateNotificationItem;
import com.talnoro.ghviewer.nls.GHMessages;

import java.text.MessageFormat;
import java.util.Date;

/**
* This item is used to wrap an update notification item.
* This ensures object.toString and construction from
* Strings is dealt with internally.
*/
public class PendingUpdateItem implements Comparable
{
    public static final String DELIMITER = "~";

    private long time;
    private Integer numericId;
    private String updateNotification;

    /**
     * The time comes from the message's "time" entry, which must hold a Date; the notification
     * text stays null in this path.
     */
    public PendingUpdateItem(Integer numericId, Message data)
    {
        this.numericId = numericId;
        this.time = ((Date)data.get("time").getValue()).getTime();
    }

    public PendingUpdateItem(String updateNotification) throws InvalidUpdateNotificationItem
    {
        this.updateNotification = updateNotification;
        // split drops trailing empty strings, so "7~" yields one token and is rejected; "7~1700"
        // yields ["7","1700"].
        String tokens[] = updateNotification.split(DELIMITER);
        decodeItem(tokens);
    }

    protected void decodeItem(String tokens[]) throws InvalidUpdateNotificationItem
    {
        // Exactly two tokens are required, so a text with a second "~" also fails.
        if (tokens.length != 2)
        {
            throw new InvalidUpdateNotificationItem(MessageFormat.format(
            		GHMessages.PendingUpdateItem_theNotificationEvent1,
            		updateNotification));
        }

        try
        {
            numericId = new Integer(Integer.parseInt(tokens[0]));
        }
        catch (NumberFormatException e)
        {
            throw new InvalidUpdateNotificationItem(GHMessages.PendingUpdateItem_theNotificationEvent2 +
            		MessageFormat.format(GHMessages.PendingUpdateItem_theNumbericId, updateNotification));
        }

        try
        {
            time = Long.parseLong(tokens[1]);
        }
        catch (NumberFormatException e)
        {
            throw new InvalidUpdateNotificationItem(GHMessages.PendingUpdateItem_theNotificationEvent3 +
            		GHMessages.PendingUpdateItem_theTimePortion + updateNotification);
        }
    }

    public long getTime()
    {
        return this.time;
    }

    public Integer getNumericId()
    {
        return this.numericId;
    }

    public String toString()
    {
        // Produces e.g. "7~1700" for id 7 and time 1700, the same form the string constructor
        // parses.
        return new StringBuilder()
        .append(numericId).append(DELIMITER).append(time).toString();
    }

    public int compareTo(Object o)
    {
        PendingUpdateItem itm = (PendingUpdateItem)o;
        // A higher id sorts first: ids 9 and 7 give -1 for 9. For equal ids, the earlier time
        // sorts first.
        if (this.numericId.compareTo(itm.numericId) > 0)
            return -1;
        else
        if (this.numericId.compareTo(itm.numericId) < 0)
            return 1;

        return (this.time == itm.time ? 0 :
            this.time < itm.time ? -1 : 1);
    }
}
