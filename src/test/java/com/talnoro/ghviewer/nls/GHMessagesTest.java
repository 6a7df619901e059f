/*
 * Checks GHMessages against its properties file and against its callers. Every field read by the
 * main sources must hold exactly its bundle text. A fixed list of format patterns must show each
 * bound argument. The Test plug-in's table prefix must be able to start an SQL identifier. The
 * keys are found by scanning source text under a relative src/main/java path, so the test depends
 * on running from the project root.
 */
package com.talnoro.ghviewer.nls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class GHMessagesTest
{
    /**
     * Captures the name after "GHMessages.", e.g. "Counter_idNameDescType". It also matches
     * "GHMessages.class", which X_readKeys skips.
     */
    private static final Pattern READ_KEY = Pattern.compile("GHMessages\\.([A-Za-z][A-Za-z0-9_]*)");

    /**
     * Every field the main code reads holds the text of its key in GHMessages.properties, not the
     * NLS missing-message text (the id bundle is not shipped, so no id is put in front).
     */
    @Test
    public void testEveryReadFieldHoldsItsBundleText() throws Exception
    {
        Properties bundle = new Properties();
        try (InputStream in = GHMessages.class.getResourceAsStream("GHMessages.properties"))
        {
            bundle.load(in);
        }

        List<String> wrong = new ArrayList<>();
        for (String key : X_readKeys())
        {
            // Each key is read by reflection as a public static field, hence get(null); a key with
            // no such field ends the test with an exception.
            String text = (String) GHMessages.class.getField(key).get(null);
            // Besides missing or empty text, the text must equal the bundle entry exactly.
            if (text == null || text.isEmpty() || text.startsWith("NLS missing message") || !text.equals(bundle.getProperty(key)))
            {
                wrong.add(key + "=" + text);
            }
        }
        assertTrue("fields without their text: " + wrong, wrong.isEmpty());
    }

    /**
     * The texts given to MessageFormat.format keep one placeholder per argument their callers
     * bind, and no stray apostrophe swallows one.
     */
    @Test
    public void testFormattedTextsShowEveryArgument()
    {
        // Each pattern is paired with the number of arguments its callers bind; a caller that
        // changes its argument count needs this table changed too.
        Object[][] keysAndArgCounts = {
            { GHMessages.ApplicationToSqlTypeMappings_nameTypeParams, 3 },
            { GHMessages.Counter_idNameDescType, 4 },
            { GHMessages.DBPluginInstancesDetails_allDBConnectBusy, 1 },
            { GHMessages.DBPluginInstancesDetails_failedToGetConnectionFrom, 1 },
            { GHMessages.DBPluginInstancesDetails_failedToLoadJDBC, 1 },
            { GHMessages.DBSchemaMgr_allDBConnection, 1 },
            { GHMessages.DBSchemaMgr_failedToRetrieve, 2 },
            { GHMessages.DBSchemaMgr_failedToRetriveRowIndex, 2 },
            { GHMessages.DBSchemaMgr_failedToSynChronize, 2 },
            { GHMessages.DBSchemaMgr_theCountersList, 2 },
            { GHMessages.DatasourceFactory_failedToCreateDatasource, 2 },
            { GHMessages.DatasourceFactory_unableToCreateDataSourceBrowserInfo, 1 },
            { GHMessages.Datasource_wrapped, 1 },
            { GHMessages.GHProbeContainer_UsageMessage, 1 },
            { GHMessages.PendingUpdateItem_theNotificationEvent1, 1 },
            { GHMessages.PendingUpdateItem_theNumbericId, 1 },
            { GHMessages.PerfMonTimer_failedToOpenCounter, 1 },
        };
        for (Object[] keyAndCount : keysAndArgCounts)
        {
            String pattern = (String) keyAndCount[0];
            int count = (Integer) keyAndCount[1];
            Object[] args = new Object[count];
            for (int i = 0; i < count; i++)
            {
                // Markers like "arg1x" end in x, so "arg1x" can't be found inside "arg10x" and
                // make a missing argument look present.
                args[i] = "arg" + i + "x";
            }
            String text = MessageFormat.format(pattern, args);
            for (Object arg : args)
            {
                // In MessageFormat a single apostrophe starts quoted text, so a pattern with
                // "don't {0}" prints {0} literally and fails here.
                assertTrue(pattern + " -> " + text, text.contains((String) arg));
            }
            // The length is the highest argument index plus one, so a placeholder numbered past
            // the bound count also fails.
            assertEquals(pattern, count, new MessageFormat(pattern).getFormatsByArgumentIndex().length);
        }
    }

    /**
     * The Test plug-in's table prefix starts its table names (prefix + sub-source id + "_mrv"), so
     * it must begin a valid SQL identifier.
     */
    @Test
    public void testTestPluginTablePrefixStartsAValidTableName()
    {
        assertTrue(GHMessages.TestDatasourceFactory_2, GHMessages.TestDatasourceFactory_2.matches("[A-Za-z][A-Za-z0-9_]*"));
    }

    private static Set<String> X_readKeys() throws IOException
    {
        Path root = Paths.get("src/main/java");
        Set<String> keys = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root))
        {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator)
            {
                // GHMessages.java itself is skipped, so its own references to the class don't add
                // keys.
                if (file.endsWith(Paths.get("com/talnoro/ghviewer/nls/GHMessages.java")))
                {
                    continue;
                }
                Matcher m = READ_KEY.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find())
                {
                    if (!m.group(1).equals("class"))
                    {
                        keys.add(m.group(1));
                    }
                }
            }
        }
        // More than 300 keys are required, so a wrong working directory or an empty scan fails
        // instead of passing with nothing checked.
        assertTrue("no GHMessages reads found under " + root.toAbsolutePath(), keys.size() > 300);
        return keys;
    }
}
