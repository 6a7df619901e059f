package com.talnoro.ghviewer.plugins.perfmon.impl.basic;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.plugins.perfmon.CounterProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Supplies the basic editor and reads counter paths from its saved text. Each line becomes one
 * trimmed entry in a set, and an empty set is returned when no text is stored.
 */
public final class BasicCounterPathProvider implements CounterProvider {

    public static final String CONFIG_INTERVAL = "interval"; //$NON-NLS-1$
    public static final String CONFIG_TEXT = "text"; //$NON-NLS-1$

    @Override
    public IDatasourceConfigPanel createEditor() {
        return new BasicConfigPanel();
    }

    @Override
    public Set<String> getCounterPaths(Config config) throws ConfigException {
        // Parse out the text area
        String text = config.getString(CONFIG_TEXT);
        if (text != null) {
            Set<String>ret=new HashSet<>();
            // Trimming also strips a trailing carriage return, so "A\r\nA\n" yields the single
            // path "A". A blank line adds an empty string.
            for (String counterPath : text.split("\n")) { //$NON-NLS-1$
                    ret.add(counterPath.trim());
            }
            return ret;
        }

        return Collections.emptySet();
    }

}
