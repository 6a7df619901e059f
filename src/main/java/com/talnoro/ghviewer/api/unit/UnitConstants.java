/*
 * Predefined shared dimensions, names and units used to label counter values. Each dimension says
 * how a value is measured (a total, a current reading or a rate), each name gives the quantity,
 * and each Unit constant combines one name with one dimension. The DIM_ and NAME_ fields sit above
 * the Unit fields because static fields initialise in text order. The Unit constructor would
 * silently turn a not-yet-set null into an empty default.
 */
package com.talnoro.ghviewer.api.unit;

import com.talnoro.ghviewer.nls.GHMessages;

public class UnitConstants {

    /**
     * Total and current dimensions have an empty append. Their units therefore show only the short
     * name, e.g. UNIT_BYTES_TOTAL shows "B" short and "Bytes total" long.
     */
    public static final UnitDim DIM_TOTAL = new UnitDim("total", "");
    public static final UnitDim DIM_CURRENT = new UnitDim("current", "");
    /**
     * The rate dimensions take their append from localized GHMessages text. A per-second unit's
     * short display is the short name immediately followed by that text.
     */
    public static final UnitDim DIM_RATE_SECOND = new UnitDim("per second", GHMessages.UnitConstants_PerSecond);
    public static final UnitDim DIM_RATE_MINUTE = new UnitDim("per minute", GHMessages.UnitConstants_PerMinute);
    public static final UnitDim DIM_RATE_HOUR = new UnitDim("per hour", GHMessages.UnitConstants_PerHour);

    /**
     * UnitName takes the long name first, then the short one, e.g. NAME_MILLISECS has long name
     * "milliseconds" and short name "ms".
     */
    public static final UnitName NAME_MESSAGES = new UnitName("messages", "msg");
    public static final UnitName NAME_PERCENTAGE = new UnitName("percentage", "%");
    public static final UnitName NAME_SECONDS = new UnitName("seconds", "s");
    public static final UnitName NAME_MILLISECS = new UnitName("milliseconds", "ms");
    public static final UnitName NAME_MINUTES = new UnitName("minutes", "m");
    /**
     * The short name is empty, so UNIT_DATE has an empty short display and a long display of "date
     * current".
     */
    public static final UnitName NAME_DATE = new UnitName("date", "");

    public static final UnitName NAME_IP_ADDRESS = new UnitName("IP Address", "IP");
    public static final UnitName NAME_HOST = new UnitName("Host", "host");
    public static final UnitName NAME_URL = new UnitName("URL", "url");
    public static final UnitName NAME_PORT = new UnitName("Port", "port");
    public static final UnitName NAME_PACKETS = new UnitName("Packets", "packets");

    /**
     * Bit units use a lower-case b and byte units an upper-case B, so "kb" and "kB" label
     * different quantities.
     */
    public static final UnitName NAME_BITS = new UnitName("Bits", "b");
    public static final UnitName NAME_KILOBITS = new UnitName("Kilobits", "kb");
    public static final UnitName NAME_MEGABITS = new UnitName("Megabits", "Mb");
    public static final UnitName NAME_BYTES = new UnitName("Bytes", "B");
    public static final UnitName NAME_KILOBYTES = new UnitName("Kilobytes", "kB");
    public static final UnitName NAME_MEGABYTES = new UnitName("Megabytes", "MB");
    public static final UnitName NAME_GIGABYTES = new UnitName("Gigabytes", "GB");

    /**
     * Two nulls make Unit substitute its empty defaults, so the short display is empty.
     */
    public static final Unit UNIT_NULL = new Unit(null, null);
    /**
     * Units without a suffix use the current dimension, while the _TOTAL variants use the total
     * dimension, e.g. UNIT_SECONDS_TOTAL has the long display "seconds total".
     */
    public static final Unit UNIT_PERCENTAGE = new Unit(NAME_PERCENTAGE, DIM_CURRENT);
    public static final Unit UNIT_MILLISECONDS = new Unit(NAME_MILLISECS, DIM_CURRENT);
    public static final Unit UNIT_MILLISECONDS_TOTAL = new Unit(NAME_MILLISECS, DIM_TOTAL);
    public static final Unit UNIT_SECONDS = new Unit(NAME_SECONDS, DIM_CURRENT);
    public static final Unit UNIT_SECONDS_TOTAL = new Unit(NAME_SECONDS, DIM_TOTAL);
    public static final Unit UNIT_MINUTES= new Unit(NAME_MINUTES, DIM_CURRENT);
    public static final Unit UNIT_MINUTES_TOTAL = new Unit(NAME_MINUTES, DIM_TOTAL);

    public static final Unit UNIT_DATE = new Unit(NAME_DATE, DIM_CURRENT);
    public static final Unit UNIT_IP_ADDRESS = new Unit(NAME_IP_ADDRESS, DIM_CURRENT);

    public static final Unit UNIT_HOST = new Unit(NAME_HOST, DIM_CURRENT);
    public static final Unit UNIT_PORT = new Unit(NAME_PORT, DIM_CURRENT);
    public static final Unit UNIT_URL = new Unit(NAME_URL, DIM_CURRENT);
    public static final Unit UNIT_PACKETS = new Unit(NAME_PACKETS, DIM_CURRENT);
    public static final Unit UNIT_PACKETS_TOTAL = new Unit(NAME_PACKETS, DIM_TOTAL);
    /**
     * The per-second variants use DIM_RATE_SECOND, e.g. this unit's long display is "Packets per
     * second".
     */
    public static final Unit UNIT_PACKETS_PER_SECOND = new Unit(NAME_PACKETS, DIM_RATE_SECOND);

    public static final Unit UNIT_MESSAGES = new Unit(NAME_MESSAGES, DIM_CURRENT);
    public static final Unit UNIT_MESSAGES_TOTAL = new Unit(NAME_MESSAGES, DIM_TOTAL);
    public static final Unit UNIT_MESSAGES_PER_SECOND = new Unit(NAME_MESSAGES, DIM_RATE_SECOND);

    /**
     * Each bit and byte size below comes in three forms: current, total and per second.
     */
    public static final Unit UNIT_BITS = new Unit(NAME_BITS, DIM_CURRENT);
    public static final Unit UNIT_BITS_TOTAL = new Unit(NAME_BITS, DIM_TOTAL);
    public static final Unit UNIT_BITS_PER_SECOND = new Unit(NAME_BITS, DIM_RATE_SECOND);
    public static final Unit UNIT_KILOBITS = new Unit(NAME_KILOBITS, DIM_CURRENT);
    public static final Unit UNIT_KILOBITS_TOTAL = new Unit(NAME_KILOBITS, DIM_TOTAL);
    public static final Unit UNIT_KILOBITS_PER_SECOND = new Unit(NAME_KILOBITS, DIM_RATE_SECOND);
    public static final Unit UNIT_MEGABITS = new Unit(NAME_MEGABITS, DIM_CURRENT);
    public static final Unit UNIT_MEGABITS_TOTAL = new Unit(NAME_MEGABITS, DIM_TOTAL);
    public static final Unit UNIT_MEGABITS_PER_SECOND = new Unit(NAME_MEGABITS, DIM_RATE_SECOND);

    public static final Unit UNIT_BYTES = new Unit(NAME_BYTES, DIM_CURRENT);
    public static final Unit UNIT_BYTES_TOTAL = new Unit(NAME_BYTES, DIM_TOTAL);
    public static final Unit UNIT_BYTES_PER_SECOND = new Unit(NAME_BYTES, DIM_RATE_SECOND);
    public static final Unit UNIT_KILOBYTES = new Unit(NAME_KILOBYTES, DIM_CURRENT);
    public static final Unit UNIT_KILOBYTES_TOTAL = new Unit(NAME_KILOBYTES, DIM_TOTAL);
    public static final Unit UNIT_KILOBYTES_PER_SECOND = new Unit(NAME_KILOBYTES, DIM_RATE_SECOND);
    public static final Unit UNIT_MEGABYTES = new Unit(NAME_MEGABYTES, DIM_CURRENT);
    public static final Unit UNIT_MEGABYTES_TOTAL = new Unit(NAME_MEGABYTES, DIM_TOTAL);
    public static final Unit UNIT_MEGABYTES_PER_SECOND = new Unit(NAME_MEGABYTES, DIM_RATE_SECOND);
}
