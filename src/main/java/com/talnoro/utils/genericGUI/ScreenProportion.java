/*
 * Screen fractions whose of method scales a pixel length.
 */
package com.talnoro.utils.genericGUI;

/**
 * A fraction of the screen size, used to size windows.
 */
public enum ScreenProportion
{
    HALF(0.5);

    private final double m_fraction;

    ScreenProportion(double fraction)
    {
        m_fraction = fraction;
    }

    /**
     * Returns this fraction of the given length in pixels.
     */
    public int of(int length)
    {
        // The cast truncates: HALF of 1081 gives 540.
        return (int)(length * m_fraction);
    }
}
