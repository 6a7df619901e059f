/*
 * Pairs a UnitName with a UnitDim and builds short and long display labels from the two. Null
 * parts fall back to shared empty defaults, so the getters and display methods never meet null.
 */
package com.talnoro.ghviewer.api.unit;

public class Unit {

    private static UnitName DEFAULT_NAME = new UnitName("", "");
    private static UnitDim DEFAULT_DIM = new UnitDim("", "");

    private UnitName m_unitName;
    private UnitDim m_unitDimension;


    /**
     * For example ("ms", "milliseconds", "total", "") gives the short display "ms" and the long
     * display "milliseconds total".
     */
    public Unit(String shortName, String longName, String dimName, String dimAppend) {
        // UnitName takes the long name first
        this(new UnitName(longName, shortName), new UnitDim(dimName, dimAppend));
    }

    public Unit(UnitName unitName, UnitDim unitDim) {
        m_unitName = unitName == null ? DEFAULT_NAME : unitName;
        m_unitDimension = unitDim == null ? DEFAULT_DIM : unitDim;
    }

    public UnitName getUnitName() {
        return m_unitName;
    }

    public UnitDim getUnitDim() {
        return m_unitDimension;
    }

    public String getShortDisplayName() {
        // The short name is followed directly by the dimension's append text, with no separator,
        // so a dimension with an empty append yields just the short name.
        return m_unitName.getShortName() + m_unitDimension.getAppend();
    }

    public String getLongDisplayName() {
        // The space is always inserted. UNIT_NULL, with both parts empty, gives a long display of
        // a single space.
        return m_unitName.getLongName() + " " + m_unitDimension.getName();
    }
}
