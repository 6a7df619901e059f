/*
 * A fixed pair of row positions from DatasourceStore's index search; both ends are inclusive, and
 * -1 at both ends marks an empty store.
 */
package com.talnoro.ghviewer.client;

class Range {

    private int m_start;
    private int m_end;

    public Range(int start, int end) {
        m_start = start;
        m_end = end;
    }

    public int getBeginIndex() {
        return m_start;
    }

    public int getEndIndex() {
        return m_end;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[Start: ").append(m_start).append(" End: ").append(m_end).append("]");
        return buf.toString();
    }

}
