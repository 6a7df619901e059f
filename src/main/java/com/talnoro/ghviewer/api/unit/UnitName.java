/*
 * Holds a unit's long and short names, turning null into an empty string. The constructor takes
 * the long name first, although the getters and fields list the short name first.
 */
package com.talnoro.ghviewer.api.unit;

public class UnitName {

    private String m_shortName;
    private String m_longName;

    public UnitName(String longName, String shortName) {
        m_longName = longName == null ? "" : longName;
        m_shortName = shortName == null ? "" : shortName;
    }

    public String getShortName() {
        return m_shortName;
    }

    public String getLongName() {
        return m_longName;
    }
}
