package com.talnoro.ghviewer.plugins.perfmon.counterpath;

import com.talnoro.tags.DefaultTagDataStore;
import com.talnoro.tags.TagDataStore;
import com.talnoro.tags.TagDataStoreTagReplacer;
import com.talnoro.tags.TagUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

public final class CounterPathUtils {

    /**
     * Before the path is split, each tag is replaced with "<<n>>" so that separator or bracket
     * characters inside tag text cannot break parsing. apply() then restores each mask as
     * "%%tag%%". For example, the first tag becomes "<<0>>" and apply("<<0>>") returns "%%tag%%".
     */
    private static final class TagMaskingNameProvider implements Function<String, String> {
        private static final String MASKING_PREFIX = "<<";
        private static final String MASKING_SUFFIX = ">>";

        private final String m_maskedPath;
        private final Map<String, String> m_maskMap;

        /**
         * @param path A path that may contain tags
         */
        public TagMaskingNameProvider(final String path) {
             final TagDataStore tagDataStore = new DefaultTagDataStore();
             this.m_maskMap = new HashMap<>();

             /* Generate masked tags and map them to the original tag
              * Create the new masked path using the replacements
              */
            int i = 0;
            for (final String tag : TagUtils.extractTagNames(path)) {
                // The suffix keeps masks distinct under replace(): "<<1>>" is not found inside
                // "<<10>>".
                final String mask = MASKING_PREFIX + i++ + MASKING_SUFFIX;
                tagDataStore.newValue(tag, null, mask);
                this.m_maskMap.put(mask, "%%" + tag + "%%");
            }

            this.m_maskedPath = new TagDataStoreTagReplacer(tagDataStore).processTaggedString(path).toString();
        }

        public String getMaskedPath() {
            return this.m_maskedPath;
        }

        @Override
        public String apply(String from) {
            // Null must pass through unchanged, because the parent instance and object instance
            // are often null.
            if (from == null || !from.contains(MASKING_PREFIX) || !from.contains(MASKING_SUFFIX)) {
                return from;
            }
            for(Map.Entry<String, String> entry : m_maskMap.entrySet()) {
                from = from.replace(entry.getKey(), entry.getValue());
            }
            return from;
        }
    }

    private static final Function<String, String> IDENTITY_NAME_PROVIDER = new Function<String, String>() {
        @Override
        public String apply(final String from) {
            return from;
        }
    };

    private CounterPathUtils() {
    }

    /**
     * Prepares the machine name into a format with two leading backslashes. This will create a new String value in most cases.
     *
     * @param machineName
     * @return machineName if it already starts with two backslashes, machineName with leading backslashes otherwise. In both cases, if machineName is null, empty or blank, it returns null.
     */
    public static String processMachineName(final String machineName) {
        // "host" becomes "\\host", and "\\host" is returned unchanged. A null, empty or blank name
        // gives null.
        if (StringUtils.isNotBlank(machineName)) {
            if (!machineName.startsWith("\\\\")) {
                return "\\\\" + machineName;
            }
            return machineName;
        }
        return null;
    }

    /**
     * Example: ("Processor", "% Processor Time", "_Total") gives "\Processor(_Total)\% Processor
     * Time". A blank instance drops the brackets. Returns null if the object or the counter is
     * blank. No computer part is ever added.
     */
    public static String createCounterPath(final String performanceObject, final String counter, final String instance) {
        if (StringUtils.isNotBlank(performanceObject) && StringUtils.isNotBlank(counter)) {
            final StringBuilder b = new StringBuilder();

            b.append(CounterPathElementConstants.GENERIC_SEPARATOR);
            b.append(performanceObject);

            if (StringUtils.isNotBlank(instance)) {
                b.append(CounterPathElementConstants.BEGINNING_INSTANCE);
                b.append(instance);
                b.append(CounterPathElementConstants.END_INSTANCE);
            }

            b.append(CounterPathElementConstants.GENERIC_SEPARATOR);
            b.append(counter);

            return b.toString();
        }
        return null;
    }

    /**
     * Tags are masked first so that tag text is not split or read as instance syntax. Throws
     * Exception when neither accepted shape matches, including for null or blank input.
     */
    public static Counter parsePath(final String counterPath) throws Exception {
        if (TagUtils.containsTags(counterPath)) {
            final TagMaskingNameProvider tagProvider = new TagMaskingNameProvider(counterPath);
            return parseElements(tagProvider.getMaskedPath(), tagProvider);
        }
        return parseElements(counterPath, IDENTITY_NAME_PROVIDER);
    }

    private static Counter parseElements(String counterPath, Function<String, String> nameProvider) throws Exception {
        if (StringUtils.isNotBlank(counterPath)) {
            // The regex is "\\" followed by the separator, which matches one literal backslash.
            // String.split drops trailing empty strings, so "\P\C\" still yields 3 parts.
            final String[] elements = counterPath.split("\\" + CounterPathElementConstants.GENERIC_SEPARATOR);

            // Two shapes are accepted: "\Obj\Counter" (3 parts) and "\\Machine\Obj\Counter" (5
            // parts). Any extra backslash, for example inside a name, changes the part count and
            // the path is rejected.
            if (isPerformanceObjectSpecifiedFormat(elements)) {
                /* [0] - "", as the path begins with the GENERIC_SEPARATOR
                 * [1] - performance object name
                 * [2] - counter name
                 */
                final Counter ret = new Counter(nameProvider.apply(elements[2]));

                final PerformanceObject perfObj = parsePerformanceObject(elements[1], nameProvider);

                /* This type of format, i.e. that which begins with a GENERIC_SEPARATOR
                 * but has no computer in it, points to locally monitored counters.
                 */
                final Computer comp = new Computer("localhost");

                // Links counter to object to computer. Computer.setParent throws, so the computer
                // itself is never given a parent.
                ret.setParent(perfObj);
                perfObj.setParent(comp);

                return ret;
            } else if (isComputerSpecifiedFormat(elements)) {
                /* [0] - "", as the path begins with a GENERIC_SEPARATOR
                 * [1] - "", as the GENERIC_SEPARATOR is immediately followed by another
                 * [2] - computer name
                 * [3] - performance object name
                 * [4] - counter name
                 */
                final Counter ret = new Counter(nameProvider.apply(elements[4]));

                final PerformanceObject perfObj = parsePerformanceObject(elements[3], nameProvider);

                final Computer comp = new Computer(nameProvider.apply(elements[2]));

                ret.setParent(perfObj);
                perfObj.setParent(comp);

                return ret;
            }
        }

        /* This will be the default exception in the case where the counterPath cannot be used to determine any usable path,
         * i.e. neither isPerformanceObjectSpecifiedFormat nor isComputerSpecifiedFormat returned true.
         */
        throw new Exception("The path '" + counterPath + "' is not in the expected counter path format.");

    }

    private static boolean isPerformanceObjectSpecifiedFormat(String[] elements) {
        final boolean has3Parts = elements.length == 3;
        if (!has3Parts) {
            return false;
        }

        final boolean firstEmpty = StringUtils.isEmpty(elements[0]);
        final boolean secondNotEmpty = StringUtils.isNotEmpty(elements[1]);
        final boolean thirdNotEmpty = StringUtils.isNotEmpty(elements[2]);
        if (has3Parts && firstEmpty && secondNotEmpty && thirdNotEmpty) {
            return true;
        }
        return false;
    }

    private static boolean isComputerSpecifiedFormat(String[] elements) {
        final boolean has5Parts = elements.length == 5;
        if (!has5Parts) {
            return false;
        }

        final boolean firstEmpty = StringUtils.isEmpty(elements[0]);
        final boolean secondEmpty = StringUtils.isEmpty(elements[1]);
        final boolean thirdNotEmpty = StringUtils.isNotEmpty(elements[2]);
        final boolean fourthNotEmpty = StringUtils.isNotEmpty(elements[3]);
        final boolean fifthNotEmpty = StringUtils.isNotEmpty(elements[4]);
        if (has5Parts && firstEmpty && secondEmpty && thirdNotEmpty && fourthNotEmpty && fifthNotEmpty) {
            return true;
        }
        return false;
    }

    /**
     * Parses the Performance Object section.
     *
     * This may be in one of two different formats:
     * PERFORMANCE_OBJECT_NAME["(" ... ")"]
     * PERFORMANCE_OBJECT_NAME["(" [PARENT_INSTANCE_NAME "/"] OBJECT_INSTANCE_NAME ["#" INSTANCE_INDEX] ")"]
     */
    private static PerformanceObject parsePerformanceObject(final String performanceObject, final Function<String, String> nameProvider) {
        // Reads the text in one pass, character by character. "Process(svc/app#2)" gives name
        // "Process", parent "svc", instance "app" and index 2. "Memory" gives only a name. An
        // empty or non-numeric index, as in "app#)", throws NumberFormatException out of
        // parsePath.
        String name = null, parentInstance = null, objectInstance = null;
        Integer instanceIndex = null;

        StringBuilder b = new StringBuilder();

        boolean sameInstanceFound = false;

        for (final char ch : performanceObject.toCharArray()) {
            switch (ch) {
            case CounterPathElementConstants.PARENT_INSTANCE_SEPARATOR:
                parentInstance = b.toString();
                b = new StringBuilder();
                break;
            case CounterPathElementConstants.SAME_INSTANCE_SEPARATOR:
                sameInstanceFound = true;
                objectInstance = b.toString();
                b = new StringBuilder();
                break;
            case CounterPathElementConstants.BEGINNING_INSTANCE:
                /* The opening bracket ends the Performance Object name.
                 */
                name = b.toString();
                b = new StringBuilder();
                break;
            case CounterPathElementConstants.END_INSTANCE:
                // Once '#' has been seen, the closing bracket ends the index instead of the
                // instance name.
                if(sameInstanceFound) {
                    instanceIndex = Integer.valueOf(b.toString());
                } else {
                    objectInstance = b.toString();
                }
                break;
            default:
                b.append(ch);
                break;
            }
        }

        /* In the case where there were no instances defined, i.e. the PERFORMANCE_OBJECT_NAME portion, there would be a value sat in b.
         */
        if (name == null) {
            name = b.toString();
        }

        // Absent parts stay null, because every name provider returns null unchanged.
        return new PerformanceObject(nameProvider.apply(name), nameProvider.apply(parentInstance), nameProvider.apply(objectInstance), instanceIndex);
    }
}
