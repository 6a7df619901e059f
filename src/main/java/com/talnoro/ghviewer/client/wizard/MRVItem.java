/*
 * A combo box item pairing a sub source with the MRV definition read from its core detail when the
 * item is created.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.MostRecentValue;
import com.talnoro.ghviewer.SubSourceId;

/**
 * A sub source and its most recent value definition, as an item of the MRV combo box.
 */
public class MRVItem extends SubSourceItem
{
    public MostRecentValue mrv;

    public MRVItem(SubSourceId ss)
    {
        super(ss);
        this.mrv = ss.getSubCoreDetail().mrv;
    }
}
