/*
 * Queries performance objects, instances and counters on a machine through a native perfmon
 * interface, and uses the results for two jobs. The first is expanding a regex instance pattern
 * into concrete instances. The second is validating a set of CounterElements. Validation first
 * asks the user for tag values, then substitutes them into the paths and the machine name.
 * Elements are then pruned from a Counter-to-element map in stages: unparsable paths, unknown
 * performance objects, and finally unknown instances or counters. Every element that is dropped is
 * marked Invalid, and each one left at the end is marked Valid.
 */
package com.talnoro.ghviewer.plugins.perfmon.impl.discovery;

import com.talnoro.fieldactions.validate.regex.RegExpEngine;
import com.talnoro.fieldactions.validate.regex.RegExpException;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.ghviewer.plugins.perfmon.PerfmonException;
import com.talnoro.ghviewer.plugins.perfmon.PerfmonInterface;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.Counter;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.CounterPathUtils;
import com.talnoro.ghviewer.plugins.perfmon.counterpath.PerformanceObject;
import com.talnoro.tags.TagConstants;
import com.talnoro.tags.TagDataStore;
import com.talnoro.tags.TagDataStoreTagReplacer;
import com.talnoro.tags.TagReplacer;
import com.talnoro.tags.TagType;
import com.talnoro.tags.TagUtils;
import com.talnoro.tags.edittime.EditTimeStoreProvider;
import com.talnoro.tags.edittime.UIProperties;
import com.talnoro.utils.PairValue;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

/**
 * Offers a variety of utility functions that are to do with discovery of
 * counter paths.
 */
public final class DiscoveryUtils {

    private DiscoveryUtils() {
    }

    /**
     * Only these tag types are offered for editing in the edit-time tag dialog.
     */
    private static final Set<TagType> EDITABLE_TYPES = EnumSet.of(TagType.USER, TagType.ENVIRONMENT, TagType.SYSTEM);

    /**
     * Static initializers run in textual order, so this object is built before the native library
     * below is loaded, and the one instance is shared by all callers.
     */
    private static final PerfmonInterface INTERFACE = new PerfmonInterface();

    static {
        // Loaded once when the class is first initialized; if the library cannot be found, class
        // initialization fails with an UnsatisfiedLinkError.
        System.loadLibrary("PerfmonInterface");
    }

    /**
     * Any exception, including one from machine name processing, is logged and turns into an
     * immutable empty list, so callers cannot tell an unreachable machine from one with no
     * objects.
     */
    public static List<String> getPerformanceObjects(String machineName) {
        try {
            machineName = CounterPathUtils.processMachineName(machineName);

            List<String> ret = new ArrayList<String>();
            INTERFACE.populateObjectNameList(machineName, ret);
            return ret;
        } catch (Exception e) {
            Logger.getLogger(DiscoveryUtils.class.getName()).log(Level.WARNING, null, e);
        }
        return Collections.emptyList();
    }

    /**
     * Fills the caller's lists in place. Only PerfmonException is caught and logged, and after it
     * the caller keeps whatever the lists hold; any other exception reaches the caller.
     */
    public static void populateCountersAndInstances(String machineName, final String performanceObject, final List<String> instances, final List<String> counters) {
        try {
            machineName = CounterPathUtils.processMachineName(machineName);
            INTERFACE.populateObjectLists(machineName, performanceObject, instances, counters);
        } catch (PerfmonException e) {
            Logger.getLogger(DiscoveryUtils.class.getName()).log(Level.WARNING, null, e);
        }
    }

    /**
     * Returns whatever the edit-time dialog returns; validate treats null as an instruction to
     * stop without changing any element.
     */
    public static TagDataStore getEditTimeStore(final Window parent, final TagDataStore store, final Collection<? extends String> tags) {
        final UIProperties props = new UIProperties(parent, GHMessages.DiscoveryUtils_tagValue, GHMessages.DiscoveryUtils_ok, GHMessages.DiscoveryUtils_inputTagDialogDecription);
        return EditTimeStoreProvider.showEditTimeStore(store, props, EDITABLE_TYPES, TagConstants.ENVIRONMENT_TAG_DESCRIPTOR.getIcon(), tags);
    }

    /**
     * Gets values for all tags used in the machine name/performance path. Then
     * tries to substitute tags and validate the counter elements.
     */
    public static void validate(final Window parent, final TagDataStore store, String machineName, final Set<CounterElement> counterElements) {
        // The machine name joins the path set so that tags in it are prompted for as well; the set
        // also merges duplicate paths, so each tag is asked for once.
        final Set<String> texts = getPaths(counterElements);
        texts.add(machineName);

        final TagDataStore editStore = getEditTimeStore(parent, store, TagUtils.extractTags2(texts.toArray(new String[texts.size()])));
        if (editStore != null) {
            final TagReplacer replacer = new TagDataStoreTagReplacer(editStore);
            machineName = tagReplace(machineName, replacer);

            // Elements whose replaced path will not parse are marked Invalid here and never enter
            // the map. If two parsed counters are equal as keys, only the element put last stays
            // in the map.
            final Map<Counter, CounterElement> counterMap = getCounters(counterElements, replacer);
            if (!counterMap.isEmpty()) {
                validatePerformanceObjects(machineName, counterMap);
                // The first stage can empty the map, and then the per-object instance and counter
                // queries are skipped.
                if (!counterMap.isEmpty()) {
                    validateInstancesAndCounters(machineName, counterMap);
                    for (final CounterElement e : counterMap.values()) {
                        // Only elements that survived every pruning stage get here.
                        e.setValid(CounterElement.ValidState.Valid);
                    }
                }
            }
        }
    }

    private static Set<String> getPaths(final Set<CounterElement> counterElements) {
        final Set<String> ret = new HashSet<String>();
        for (final CounterElement e : counterElements) {
            ret.add(e.getPath());
        }
        return ret;
    }

    public static String tagReplace(final String text, final TagDataStore store) {
        return tagReplace(text, new TagDataStoreTagReplacer(store));
    }

    public static String tagReplace(final String text, final TagReplacer replacer) {
        return replacer.processTaggedString(text).toString();
    }

    private static Map<Counter, CounterElement> getCounters(final Set<CounterElement> counters, final TagReplacer replacer) {
        final Map<Counter, CounterElement> ret = new HashMap<Counter, CounterElement>();
        for (final CounterElement e : counters) {
            try {
                final String path = tagReplace(e.getPath(), replacer);
                ret.put(CounterPathUtils.parsePath(path), e);
            } catch (final Exception e1) {
                e.setValid(CounterElement.ValidState.Invalid);
            }
        }
        return ret;
    }

    /**
     * The object list is fetched once for all counters; if the fetch fails, the list is empty and
     * every remaining element becomes Invalid.
     */
    private static void validatePerformanceObjects(final String machineName, final Map<Counter, CounterElement> counterMap) {
        final List<String> currentObjects = getPerformanceObjects(machineName);
        final Iterator<Map.Entry<Counter, CounterElement>> it = counterMap.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<Counter, CounterElement> entry = it.next();
            // Assumes that the parent of a parsed Counter is always a PerformanceObject; anything
            // else would throw a ClassCastException out of validate.
            final PerformanceObject po = (PerformanceObject) entry.getKey().getParent();
            if (!currentObjects.contains(po.getName())) {
                entry.getValue().setValid(CounterElement.ValidState.Invalid);
                it.remove();
            }
        }
    }

    private static void validateInstancesAndCounters(final String machineName, final Map<Counter, CounterElement> counterMap) {
        // Caches instances and counters per object name, so each object is queried once even when
        // many counters share it.
        final Map<String, PairValue<List<String>, List<String>>> poToIAndC = new HashMap<String, PairValue<List<String>, List<String>>>();

        final Iterator<Map.Entry<Counter, CounterElement>> it = counterMap.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<Counter, CounterElement> entry = it.next();
            final Counter counter = entry.getKey();
            final CounterElement e = entry.getValue();

            final PerformanceObject po = (PerformanceObject) counter.getParent();
            final String poName = po.getName();

            populateInstancesAndCountersCache(machineName, poToIAndC, poName);
            // The instance string comes from the object without its enclosing format, so it can be
            // compared directly with the discovered instance names.
            final boolean validInstance = isValidInstance(e, po.buildInstanceString(false), poToIAndC.get(poName).getFirst());

            final boolean validCounter = poToIAndC.get(poName).getSecond().contains(counter.getName());

            if (!validInstance || !validCounter) {
                e.setValid(CounterElement.ValidState.Invalid);
                it.remove();
            }
        }
    }

    /**
     * The object's instance string is used as the regex; the counters list is filled by the query
     * but not read here. Parse errors are thrown to the caller.
     */
    public static List<String> discoverMatches(final String machineName, final String counterPath) throws Exception {
        final Counter counter = CounterPathUtils.parsePath(counterPath);
        final PerformanceObject po = (PerformanceObject) counter.getParent();
        final String regex = po.buildInstanceString(false);

        final List<String> instances = new ArrayList<String>();
        final List<String> counters = new ArrayList<String>();
        populateCountersAndInstances(machineName, po.getName(), instances, counters);

        return getMatchingInstances(regex, instances);
    }

    /**
     * A pattern that makes RegExpEngine throw counts as no match for that instance, so an invalid
     * pattern gives an empty list instead of an error.
     */
    private static List<String> getMatchingInstances(final String regex, final List<String> instances) {
        final List<String> ret = new ArrayList<String>();
        for (final String instance : instances) {
            try {
                if (RegExpEngine.matches(regex, instance)) {
                    ret.add(instance);
                }
            } catch (final RegExpException e) {
                // do nothing
            }
        }
        return ret;
    }

    /**
     * An object with no instances accepts a blank instance string. For example, an object with
     * instances a and b accepts a regex element with pattern a.* because at least one instance
     * matches, but a literal element with a.* fails unless an instance is literally named that.
     */
    private static boolean isValidInstance(final CounterElement e, final String instanceString, final List<String> instances) {
        if (instances.isEmpty() && StringUtils.isBlank(instanceString)) {
            return true;
        }
        if (e.isRegex()) {
            return !getMatchingInstances(instanceString, instances).isEmpty();
        }
        return instances.contains(instanceString);
    }

    /**
     * Does nothing if the object's entry is already cached; an entry whose query failed is cached
     * too, so the object is not asked again.
     */
    private static void populateInstancesAndCountersCache(final String machineName, final Map<String, PairValue<List<String>, List<String>>> poToInstancesAndCounters, final String poName) {
        if (!poToInstancesAndCounters.containsKey(poName)) {
            final List<String> instances = new ArrayList<String>();
            final List<String> counters = new ArrayList<String>();
            populateCountersAndInstances(machineName, poName, instances, counters);
            poToInstancesAndCounters.put(poName, PairValue.of(instances, counters));
        }
    }
}
