package com.talnoro.ghviewer.plugins.perfmon.impl.discovery;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A counter element is an individual item in the table of counters on
 * the discovery config view.
 */
public final class CounterElement implements Comparable<CounterElement> {

    /**
     * A counter element's validation status
     */
    public enum ValidState {
        Valid, Invalid, NotValidated;
    }

    /**
     * Listeners hear about changes to valid, enabled, path and regex. PropertyChangeSupport skips
     * an event when the old and new values are equal and non-null.
     */
    private final PropertyChangeSupport m_changeSupport = new PropertyChangeSupport(this);

    // Note the following fields may be modified after construction.
    private ValidState m_valid = ValidState.NotValidated;
    private boolean m_enabled;
    private String m_path;
    private boolean m_regex;

    /**
     * Create a counter element with the given path
     *
     * @param path
     *      must not be <code>null</code>
     */
    public CounterElement(final String path){
        // A path-only element starts enabled and not validated, with the path treated as plain
        // text rather than a regex.
        this(ValidState.NotValidated, true, path, false);
    }

    /**
     * Create a counter element with the given attributes
     *
     * @param valid
     * @param enabled
     * @param path
     * @param regex
     *
     * @throws IllegalArgumentException
     *      if <code>path</code> is <code>null</code>.
     */
    public CounterElement(final ValidState valid, final boolean enabled,
            final String path, final boolean regex){
        super();

        // Enforce non-null constraint on path
        if (path == null) {
            throw new IllegalArgumentException("Cannot create a CounterElement with a null path"); //$NON-NLS-1$
        }
        // Fields
        m_valid = valid;
        m_enabled = enabled;
        m_path = path;
        m_regex = regex;
    }

    /**
     * Returns the validation status for this counter element.
     *
     * @return The validation status
     */
    public ValidState getValid() {
        return m_valid;
    }

    /**
     * @param valid The valid to set
     */
    public void setValid(final ValidState valid) {
        ValidState oldValue = m_valid;
        m_valid = valid;
        m_changeSupport.firePropertyChange("valid", oldValue, valid); //$NON-NLS-1$
    }

    /**
     * @return The enabled
     */
    public boolean isEnabled() {
        return m_enabled;
    }

    /**
     * @param enabled The enabled to set
     */
    public void setEnabled(final boolean enabled) {
        boolean oldValue = m_enabled;
        m_enabled = enabled;
        m_changeSupport.firePropertyChange("enabled", oldValue, enabled); //$NON-NLS-1$
    }

    /**
     * @return The path
     */
    public String getPath() {
        return m_path;
    }

    /**
     * @param path The path to set
     */
    public void setPath(final String path) {
        // Enforce non-null constraint
        if (path != null) {
            // A null path is silently ignored: the old path is kept and no event fires. Callers
            // can compare getPath() afterwards to see whether the change took.
            String oldValue = m_path;
            m_path = path;
            m_changeSupport.firePropertyChange("path", oldValue, path); //$NON-NLS-1$
        }
    }

    /**
     * @return The regex
     */
    public boolean isRegex() {
        return m_regex;
    }

    /**
     * @param regex The regex to set
     */
    public void setRegex(final boolean regex) {
        boolean oldValue = m_regex;
        m_regex = regex;
        m_changeSupport.firePropertyChange("regex", oldValue, regex); //$NON-NLS-1$
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        m_changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        m_changeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public int compareTo(final CounterElement o) {
        // Ordering uses only the path, compared case-sensitively. Validation state, enabled and
        // regex play no part.
        return m_path.compareTo(o.getPath());
    }

}
