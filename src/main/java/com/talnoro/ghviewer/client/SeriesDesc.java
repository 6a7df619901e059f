/*
 * Describes one chart series: a counter or a group, a user tag, a sub-source and optional legend
 * paint and shape. From these it builds three '%'-joined lookup strings. They are rebuilt on
 * construction and whenever the group or tag changes, so callers can use them as map keys.
 * Equality and hash both go through toString, so two descriptions that differ only in colour or
 * shape are equal.
 */
package com.talnoro.ghviewer.client;

import com.talnoro.ghviewer.SubSourceId;

import java.awt.Paint;
import java.awt.Shape;

public class SeriesDesc {

    private String m_counterId;
    private String m_groupId;
    private String m_userTag;
    private String m_seriesName;
    private SubSourceId m_subSource;
    private Paint m_color;
    private Shape m_shape;

    private String m_ctrMapKey;
    private String m_offMapKey;
    private String m_grpMapKey;

    public SeriesDesc(String counterId,
                      String seriesName,
                      SubSourceId subSource,
                      String userTag) {
        this(counterId, seriesName, subSource, userTag, null, null);
    }

    /**
     * In a group series the counter id is null, and the group id doubles as the series name.
     */
    public SeriesDesc(String groupId,
                      SubSourceId subSource,
                      String userTag) {
        m_groupId = groupId;
        m_seriesName = groupId;
        m_userTag = userTag;
        m_subSource = subSource;

        // Every constructor rebuilds the keys, which calls getUniqueId, so the sub-source must not
        // be null.
        this.X_createKeys();
    }

    public SeriesDesc(String counterId,
                      String seriesName,
                      SubSourceId subSource,
                      String userTag,
                      Paint color,
                      Shape shape) {
        m_counterId = counterId;
        m_userTag = userTag;
        m_seriesName = seriesName;
        m_subSource = subSource;
        m_color = color;
        m_shape = shape;

        this.X_createKeys();
    }

    public SeriesDesc(SeriesDesc copy) {
        m_counterId = copy.m_counterId;
        m_groupId = copy.m_groupId;
        m_userTag = copy.m_userTag;
        m_seriesName = copy.m_seriesName;
        m_subSource = copy.m_subSource;
        m_color = copy.m_color;
        m_shape = copy.m_shape;

        this.X_createKeys();
    }

    /**
     * With counter "cpu", tag "PRIMARY", sub-source id "u1" and no group, the keys are
     * "cpu%PRIMARY%u1", "PRIMARY%u1" and "null%PRIMARY". StringBuilder writes a null field as
     * "null".
     */
    private void X_createKeys() {
        m_ctrMapKey = new StringBuilder().append(m_counterId).append("%")
                .append(m_userTag).append("%")
                .append(m_subSource.getUniqueId())
                .toString();

        m_offMapKey = new StringBuilder().append(m_userTag).append("%")
                .append(m_subSource.getUniqueId())
                .toString();

        m_grpMapKey = new StringBuilder().append(m_groupId).append("%")
                .append(m_userTag).toString();
    }

    public String getId() {
        return m_counterId;
    }

    public String getCountersKey() {
        return m_ctrMapKey;
    }

    public String getOffsetKey() {
        return m_offMapKey;
    }

    public String getGroupKey() {
        return m_grpMapKey;
    }

    public String getGroupId() {
        return m_groupId;
    }

    public String getUserTag() {
        return m_userTag;
    }

    public String getName() {
        return m_seriesName;
    }

    public SubSourceId getSubSource() {
        return m_subSource;
    }

    public Paint getColor() {
        return m_color;
    }

    public Shape getShape() {
        return m_shape;
    }

    public void setGroupId(String groupId) {
        m_groupId = groupId;
        // Keys are rebuilt so that later map lookups use the new group.
        this.X_createKeys();
    }

    public void setUserTag(String tag) {
        m_userTag = tag;
        this.X_createKeys();
    }

    /**
     * Colour and shape are not part of any key, so the keys are left as they are.
     */
    public void setLegendAttributes(Shape shape, Paint color) {
        m_shape = shape;
        m_color = color;
    }

    /**
     * With name "cpu", group "g" and tag "PRIMARY", the result is "cpu - g". With includeName
     * false, group "g" and tag "x", the string " - g - x" becomes "g - x".
     */
    public String getLegendString(boolean includeName) {
        String s = includeName ? m_seriesName : "";

        if (m_groupId != null) {
            s += " - " + m_groupId;
        }

        // A PRIMARY tag, in any letter case, is left out of the legend.
        if (m_userTag != null && !m_userTag.equalsIgnoreCase("PRIMARY")) {
            s += " - " + m_userTag;
        }

        // This drops the leading separator left when the name is omitted or empty.
        if (s.startsWith(" - ")) {
            s = s.replaceFirst(" - ", "");
        }

        return s;
    }

    public String getLegendString() {
        return this.getLegendString(true);
    }

    /**
     * A null field on this side matches anything, and the counter and name are ignored. The check
     * is therefore not symmetric.
     */
    public boolean compareWithoutCounter(SeriesDesc sd) {
        if (m_subSource != null && !m_subSource.equals(sd.getSubSource())) return false;
        if (m_groupId != null && !m_groupId.equals(sd.getGroupId())) return false;
        if (m_userTag != null && !m_userTag.equals(sd.getUserTag())) return false;

        return true;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;
        if (obj == null)
            return false;

        // A non-SeriesDesc argument fails the cast and yields false.
        try {
            SeriesDesc c = (SeriesDesc) obj;

            // compare these two objects based on their string representation
            if (!this.toString().equals(c.toString()))
                return false;
        } catch (ClassCastException e) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // This text drives equals and hashCode. It uses the sub-source's display id, not the
        // unique id used in the keys.
        return "[" + m_counterId + ", " + m_userTag + ", " + m_groupId + ", " + m_seriesName + ", " + m_subSource.getDisplayId() + "]";
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

}
