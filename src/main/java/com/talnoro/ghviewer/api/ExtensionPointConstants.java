package com.talnoro.ghviewer.api;

/**
 * A named extension point constant, used to pass extension points
 * around with more type-safety than a plain Integer or String.
 */
public final class ExtensionPointConstants {
    /* ------------ */
    /* Constructors */
    /* ------------ */
    public ExtensionPointConstants (final String p_name) { m_name = p_name; }

    /* ------------- */
    /* Public method */
    /* ------------- */
    public String toString () { return m_name; }

    /* ------------- */
    /* Data members  */
    /* ------------- */
    private String m_name;
}
