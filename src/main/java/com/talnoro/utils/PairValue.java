/*
 * Pair of two values fixed at creation through of, with a comparator factory for sorting by the
 * first value.
 */
package com.talnoro.utils;

import java.util.Comparator;

/**
 * An immutable pair of values.
 */
public final class PairValue<A, B>
{
    private final A m_first;
    private final B m_second;

    private PairValue(A first, B second)
    {
        m_first = first;
        m_second = second;
    }

    public static <A, B> PairValue<A, B> of(A first, B second)
    {
        return new PairValue<A, B>(first, second);
    }

    public A getFirst()
    {
        return m_first;
    }

    public B getSecond()
    {
        return m_second;
    }

    /**
     * @return a comparator ordering pairs by their first value.
     */
    public static <A extends Comparable<? super A>, B> Comparator<PairValue<A, B>> compareFirst()
    {
        return new Comparator<PairValue<A, B>>()
        {
            @Override
            public int compare(PairValue<A, B> p1, PairValue<A, B> p2)
            {
                // Only the first values are compared, so pairs with equal first values compare as
                // 0 whatever their second values are; a null first value throws
                // NullPointerException.
                return p1.m_first.compareTo(p2.m_first);
            }
        };
    }
}
