/*
 * Builds the set of counter path strings a perfmon datasource should read from its saved config,
 * and supplies the discovery editor used to make that config. It reads the machine name and the
 * list of counter entries. Entries that are turned off are skipped. Plain entries are used as
 * written, and regex entries are expanded into one path per matching live instance through
 * DiscoveryUtils. Each path gets the processed machine name prepended when one is set.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.api.IDatasourceConfigPanel;
import com.talnoro.ghviewer.plugins.perfmon.CounterProvider;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.Counter;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.CounterPathUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Gets counter paths using a discovery config view.
 */
public final class DiscoveryCounterPathProvider implements CounterProvider {

    /**
     * Each call returns a new DiscoveryConfigView, so editors share no state through this
     * provider.
     */
    @Override
    public IDatasourceConfigPanel createEditor() {
        return new DiscoveryConfigView();
    }

    @Override
    public Set<String> getCounterPaths(final Config cfg) throws ConfigException {
        // A config with no counters child gives an immutable empty set rather than null.
        final Config countersCfg = cfg.getChild(UIConstants.CONFIG_COUNTERS);
        if (countersCfg != null) {
            // The processed machine name may be null, so every add below checks machineDefined
            // before prepending it.
            final String machine = CounterPathUtils.processMachineName(cfg.getString(UIConstants.CONFIG_MACHINE));
            final Set<String> ret = new HashSet<String>();
            for (final Config entry : countersCfg.getChildren()) {
                addCounter(machine, ret, entry);
            }
            return ret;
        }
        return Collections.emptySet();
    }

    private void addCounter(final String machine, final Set<String> ret, final Config counterCfg) {
        // An entry with no enabled flag counts as enabled, and one with no regex flag counts as a
        // literal path.
        if (counterCfg.getBoolean(UIConstants.CONFIG_ENABLED, true)) {
            final String path = counterCfg.getString(UIConstants.CONFIG_PATH);
            final boolean regex = counterCfg.getBoolean(UIConstants.CONFIG_REGEX, false);
            final boolean machineDefined = machine != null;

            if (regex) {
                try {
                    // Only the object and counter names are taken from the parsed pattern; the
                    // instance part is replaced by each concrete instance that discoverMatches
                    // returns.
                    final Counter counter = CounterPathUtils.parsePath(path);
                    for (final String p : DiscoveryUtils.discoverMatches(machine, path)) {
                        // Each matching instance gives the path of the object and counter for that
                        // instance, with the processed machine name prepended as is.
                        final String counterPath = CounterPathUtils.createCounterPath(counter.getParent().getName(), counter.getName(), p);
                        ret.add(machineDefined ? new StringBuilder(machine).append(counterPath).toString() : counterPath);
                    }
                } catch (final Exception e) {
                    // Any failure while parsing or discovering drops this regex entry, but paths
                    // already added from earlier entries stay in the set.
                    return;
                }
            } else {
                // A literal path is neither parsed nor checked against the machine; for example,
                // an enabled entry with regex false and path P gives machine+P, or P alone when no
                // machine is set.
                ret.add(machineDefined ? new StringBuilder(machine).append(path).toString() : path);
            }
        }
    }
}
