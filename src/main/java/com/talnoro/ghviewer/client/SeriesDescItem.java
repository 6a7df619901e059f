package com.talnoro.ghviewer.client;

/**
 * Wraps a SeriesDesc for list display: its text is the legend string, and equality delegates to
 * the SeriesDesc.
 */
public class SeriesDescItem {
    //the SeriesDesc for the given counter
    public SeriesDesc sd = null;

    public SeriesDescItem(SeriesDesc sd) {
        this.sd = sd;
    }

    @Override
    public String toString() {
        return sd.getLegendString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        try {
            SeriesDescItem c = (SeriesDescItem) obj;

            // compare these two items by their series descriptions
            if (!this.sd.equals(c.sd))
                return false;
        } catch (ClassCastException e) {
            return false;
        }

        return true;
    }

}
