/*
 * Tests SimpleXMLConfig by writing a tree to XML text or a file and reading it into a fresh
 * object. X_reparse does the round trip that most checks depend on. The tests cover escaping,
 * attributes, child order, typed getters with defaults, createNew, copyTo, and what an empty XML
 * string does. The string-equality checks also show that serialisation is stable: parsing a
 * config's own output and writing it again gives the same text.
 */
package com.talnoro.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Round trips of {@link SimpleXMLConfig} through its XML text.
 */
public class SimpleXMLConfigTest
{
    /**
     * Takes any Config but relies only on toString producing XML that setFromXMLString accepts.
     */
    private static SimpleXMLConfig X_reparse(Config cfg)
    {
        SimpleXMLConfig copy = new SimpleXMLConfig();
        copy.setFromXMLString(cfg.toString());
        return copy;
    }

    @Test
    public void escapedTextAndAttributesSurviveRoundTrip()
        throws Exception
    {
        // Code text with &&, <, >, CRLF and quotes, the characters that must be escaped or kept as
        // element text.
        String code = "if (x > 5 && y < 3)\n{\r\n  a = \"b\";\n}";
        SimpleXMLConfig root = new SimpleXMLConfig("rule-set");
        root.setString("xmlns:java", "http://drools.org/semantics/java");
        // An attribute value holding markup characters, line breaks, a tab and double quotes must
        // come back character for character.
        root.set("counters", "a<b>&c\nline2\r\n\t\"q\"");
        root.set("virtualName", "v");
        // Setting null after a value leaves the name without a value: getString gives null, and
        // the default "d" is used below.
        root.set("virtualName", (String) null);
        SimpleXMLElementConfig cond = new SimpleXMLElementConfig("java:condition", code);
        cond.setString("field", "x&y");
        root.addChild(cond);

        SimpleXMLConfig back = X_reparse(root);
        assertEquals("rule-set", back.getName());
        assertEquals("http://drools.org/semantics/java", back.getString("xmlns:java"));
        assertEquals("a<b>&c\nline2\r\n\t\"q\"", back.getString("counters"));
        assertNull(back.getString("virtualName"));
        assertEquals("d", back.getString("virtualName", "d"));
        assertEquals("x&y", back.getChild("java:condition").getString("field"));
        assertEquals(root.toString(), back.toString());
        // The expected text escapes & first so the '&' of the later entities is not escaped again.
        // For example "x > 5 && y" becomes "x &gt; 5 &amp;&amp; y", and only the carriage return
        // becomes a numeric reference.
        assertTrue(back.toString().contains(">" + code.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\r", "&#13;") + "</java:condition>"));

        // A temporary file, deleted in finally so a failed assertion does not leave it behind.
        File file = File.createTempFile("h1cfg", ".xml");
        try
        {
            root.saveToFile(file.getPath());
            SimpleXMLConfig loaded = new SimpleXMLConfig();
            loaded.loadFromFile(file.getPath());
            assertEquals(root.toString(), loaded.toString());
        }
        finally
        {
            file.delete();
        }
    }

    @Test
    public void childrenKeepOrderAndTypedValuesReadBack()
    {
        Config root = new SimpleXMLConfig("root");
        // "b" appears twice to show that children with equal names are kept, not merged, and stay
        // in insertion order.
        for (String name : new String[] { "b", "a", "b", "c" })
        {
            Config child = root.createNew(name);
            child.set("n", name.hashCode());
            root.addChild(child);
        }
        root.set("i", 42);
        // 1L << 40 is 1099511627776, outside int range, so getLong must read back the full value.
        root.set("l", 1L << 40);
        root.set("d", 2.5);
        root.set("t", true);

        SimpleXMLConfig back = X_reparse(root);
        List<String> names = new ArrayList<>();
        for (Config c : back.getChildren())
            names.add(c.getName());
        assertEquals(List.of("b", "a", "b", "c"), names);
        assertEquals(2, back.getChildrenCalled("b").size());
        assertNull(back.getChild("z"));
        assertEquals(42, back.getInt("i", 0));
        assertEquals(1L << 40, back.getLong("l", 0));
        assertEquals(7L, back.getLong("absent", 7));
        assertEquals(2.5, back.getDouble("d", 0), 0);
        // isDouble is false both for a boolean value and for a name that was never set.
        assertTrue(back.isDouble("d") && !back.isDouble("t") && !back.isDouble("absent"));
        assertTrue(back.getBoolean("t", false));
    }

    @Test
    public void createNewCopyToAndEmptyString()
    {
        SimpleXMLElementConfig element = new SimpleXMLElementConfig("class", "a.B");
        // createNew gives an object of the receiver's own class, so an element copy stays an
        // element config.
        assertSame(SimpleXMLElementConfig.class, element.createNew().getClass());
        SimpleXMLConfig root = new SimpleXMLConfig("r");
        assertSame(SimpleXMLConfig.class, root.createNew("x").getClass());

        root.addChild(element);
        SimpleXMLConfig copy = new SimpleXMLConfig();
        root.copyTo(copy);
        assertEquals(root.toString(), copy.toString());

        SimpleXMLConfig empty = new SimpleXMLConfig();
        empty.addChild(root);
        // The empty string clears children added earlier, so the config reads as having no
        // children.
        empty.setFromXMLString("");
        assertTrue(empty.getChildren().isEmpty());
        assertNull(empty.getChild("rule"));
    }
}
