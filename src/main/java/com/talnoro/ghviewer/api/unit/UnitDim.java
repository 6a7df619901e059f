/*
 * Holds a dimension's long name and the suffix appended to short unit labels. Null arguments
 * become empty strings, so labels concatenate without null checks.
 */
package com.talnoro.ghviewer.api.unit;

public class UnitDim {

    private String m_name;
    private String m_append;

    public UnitDim(String name, String append) {
        m_name = name == null ? "" : name;
        m_append = append == null ? "" : append;
    }

    public String getName() {
        return m_name;
    }

    public String getAppend() {
        return m_append;
    }
}
