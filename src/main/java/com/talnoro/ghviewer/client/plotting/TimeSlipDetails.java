/*
 * Describes one time-slipped slice of a dataset: a start offset, an item count, a time slip, a
 * primary flag, a sub-source and a user tag. Index scans over a slice run from offset up to offset
 * plus count minus one. Only offset and count can change after construction, and always together,
 * through updateOffsetValues.
 */
package com.talnoro.ghviewer.client.plotting;

public class TimeSlipDetails
{
    protected int offset;
    protected long timeSlip;
    protected int itemCount;
    protected boolean primary;
    protected String subSource;
    protected String userTag;
    protected TimeBasedDataset tds;
    
    /**
     * User tag is user definable
     */
    public TimeSlipDetails(TimeBasedDataset tds, String userTag, String subSource, long timeSlip, boolean primary)
    {
        // The short form starts with offset and count at zero; note the long constructor takes the
        // slip after the primary flag.
        this(tds, userTag, subSource, 0, primary, timeSlip, 0);
    }
    
    public TimeSlipDetails(TimeBasedDataset tds, String userTag, String subSource, int offset, boolean primary, long timeSlip, int count)
    {   
    	this.tds = tds;
    	this.userTag = userTag;
    	this.subSource = subSource;

    	this.offset = offset;
    	this.primary = primary;

    	this.timeSlip = timeSlip;
    	this.itemCount = count;
    }
    
    /**
     * Example: offset 5 and count 3 make a scan cover indexes 5, 6 and 7.
     */
    public void updateOffsetValues(int newOffset, int newCount)
    {
		this.offset = newOffset;
		this.itemCount = newCount;
    }

    public int getOffset()
    {
        return offset;
    }

    public long getTimeSlip()
    {
        return timeSlip;
    }
    
    public int getItemCount()
    {
        return itemCount;
    }

    public boolean isPrimary()
    {
        return primary;
    }

    public String getSubSourceId()
    {
        return subSource;
    }
    
    /**
     * @return the user tag for this offset
     */
    public String getUserTag()
    {
        return userTag;
    }
    
    public String toString()
    {
        // Needs a non-null dataset, since its name is read here.
        return new StringBuilder("[DS: ").append(tds.getName()).append(" SS: ")
        .append(subSource).append(", Offset: ").append(offset).append(", Slip: ")
        .append(timeSlip).append(", Count: ").append(itemCount).append(", Primary: ")
        .append(primary).append("]").toString();
    }
}
