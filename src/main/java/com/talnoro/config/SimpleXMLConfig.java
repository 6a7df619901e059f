/*
 * Holds a configuration tree in memory and reads and writes it as XML. Each node has a name,
 * attributes sorted by name in a TreeMap, an ordered list of child configs and optional text.
 * Loading from a file, stream or string goes through X_parse, which builds a DOM and hands its
 * root element to X_read; X_read replaces this node's state and builds a new child config for each
 * child element. Writing goes through saveToStringBuffer, which puts the XML declaration first and
 * lets X_write recurse over the children, adding two spaces of indent per level and escaping
 * values with X_escape. save needs setFileName to have been called, since loadFromFile does not
 * record the name.
 */
package com.talnoro.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * {@link Config} kept in memory and read from / written to an XML document: the config is an
 * element, its attributes are XML attributes (written in name order) and its children are child
 * elements. An element may also hold text (see {@link SimpleXMLElementConfig}).
 */
public class SimpleXMLConfig
    implements Config
{
    /**
     * Tag used by the no-argument constructor and by createNew(), so a config made that way is
     * written as <config/> while it is empty.
     */
    private static final String DEFAULT_NAME = "config";
    private static final String INDENT = "  ";

    private String m_name;
    /**
     * A TreeMap, so attributes are iterated in name order; that makes X_write's output the same
     * for the same content, whatever order set was called in.
     */
    private final Map<String, String> m_attributes = new TreeMap<>();
    /**
     * Keeps the order of addition, and X_write writes children back in that order; names may
     * repeat, which getChildrenCalled relies on.
     */
    private final List<Config> m_children = new ArrayList<>();
    /** Element text, or null. */
    String m_text;
    /**
     * Target of save(); only setFileName sets it, and loadFromFile leaves it alone.
     */
    private String m_fileName;

    public SimpleXMLConfig()
    {
        this(DEFAULT_NAME);
    }

    public SimpleXMLConfig(String name)
    {
        m_name = name;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public Config createNew()
    {
        return createNew(DEFAULT_NAME);
    }

    @Override
    public Config createNew(String name)
    {
        return new SimpleXMLConfig(name);
    }

    @Override
    public void addChild(Config child)
    {
        m_children.add(child);
    }

    /**
     * Copies into target without clearing it: target attributes that this config lacks stay, and
     * the copied children are appended after any children target already has. Each child is
     * deep-copied through its own createNew, so every copy has its source child's type. Text is
     * carried only when target is a SimpleXMLConfig, and a null text here clears the target's
     * text.
     */
    @Override
    public void copyTo(Config target)
    {
        target.setName(m_name);
        for (Map.Entry<String, String> e : m_attributes.entrySet())
            target.set(e.getKey(), e.getValue());
        if (target instanceof SimpleXMLConfig)
            ((SimpleXMLConfig) target).m_text = m_text;
        for (Config child : m_children)
        {
            Config copy = child.createNew();
            child.copyTo(copy);
            target.addChild(copy);
        }
    }

    @Override
    public Config getChild(String name)
    {
        return getChild(name, null);
    }

    /**
     * Returns the first child whose name equals name, in insertion order; later children of the
     * same name are reachable only through getChildrenCalled. A null name throws
     * NullPointerException from equals.
     */
    @Override
    public Config getChild(String name, Config dflt)
    {
        for (Config child : m_children)
        {
            if (name.equals(child.getName()))
                return child;
        }
        return dflt;
    }

    /**
     * A new list on each call: adding to it or removing from it leaves this config's children as
     * they are, but the child objects themselves are shared.
     */
    @Override
    public List<Config> getChildren()
    {
        return new ArrayList<>(m_children);
    }

    @Override
    public List<Config> getChildrenCalled(String name)
    {
        List<Config> result = new ArrayList<>();
        for (Config child : m_children)
        {
            if (name.equals(child.getName()))
                result.add(child);
        }
        return result;
    }

    @Override
    public Iterator<Config> getChildren_iterator()
    {
        return getChildren().iterator();
    }

    @Override
    public Iterator<Config> getChildrenWithName_iterator(String name)
    {
        return getChildrenCalled(name).iterator();
    }

    @Override
    public String getString(String key)
    {
        return m_attributes.get(key);
    }

    @Override
    public String getString(String key, String dflt)
    {
        String value = m_attributes.get(key);
        return value == null ? dflt : value;
    }

    /**
     * The stored text is trimmed, and only "true" in any case gives true: " TRUE " is true and
     * "yes" is false. The default applies only when the key is absent.
     */
    @Override
    public boolean getBoolean(String key, boolean dflt)
    {
        String value = m_attributes.get(key);
        return value == null ? dflt : Boolean.parseBoolean(value.trim());
    }

    /**
     * An absent key gives dflt, but a present, non-numeric value such as "abc" throws
     * NumberFormatException instead of falling back; " 42 " gives 42 after the trim. getLong and
     * getDouble below behave the same way.
     */
    @Override
    public int getInt(String key, int dflt)
    {
        String value = m_attributes.get(key);
        return value == null ? dflt : Integer.parseInt(value.trim());
    }

    @Override
    public long getLong(String key, long dflt)
    {
        String value = m_attributes.get(key);
        return value == null ? dflt : Long.parseLong(value.trim());
    }

    @Override
    public double getDouble(String key, double dflt)
    {
        String value = m_attributes.get(key);
        return value == null ? dflt : Double.parseDouble(value.trim());
    }

    /**
     * Same parse as getDouble, but a failure is reported as false, so callers can test a value
     * before reading it; "1e3" and "NaN" both count as doubles.
     */
    @Override
    public boolean isDouble(String key)
    {
        String value = m_attributes.get(key);
        if (value == null)
            return false;
        try
        {
            Double.parseDouble(value.trim());
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * A null value removes the key, so a later getString(key, d) returns d and the attribute is no
     * longer written.
     */
    @Override
    public void set(String key, String value)
    {
        if (value == null)
            m_attributes.remove(key);
        else
            m_attributes.put(key, value);
    }

    @Override
    public void set(String key, boolean value)
    {
        set(key, Boolean.toString(value));
    }

    @Override
    public void set(String key, int value)
    {
        set(key, Integer.toString(value));
    }

    @Override
    public void set(String key, long value)
    {
        set(key, Long.toString(value));
    }

    @Override
    public void set(String key, double value)
    {
        set(key, Double.toString(value));
    }

    @Override
    public void setString(String key, String value)
    {
        set(key, value);
    }

    /** Replaces this config by the document read from the file. */
    public void loadFromFile(String fileName)
        throws ConfigException
    {
        // Only failures to open or close the file reach this catch and get the file name added;
        // failures while reading or parsing already arrive as ConfigException from X_parse and
        // pass through unchanged.
        try (InputStream in = Files.newInputStream(Path.of(fileName)))
        {
            load(in);
        }
        catch (IOException e)
        {
            throw new ConfigException("Cannot read config file " + fileName + ": " + e.getMessage(), e);
        }
    }

    /** Replaces this config by the document read from the stream. */
    public void load(InputStream in)
        throws ConfigException
    {
        X_parse(new InputSource(in));
    }

    /**
     * Replaces this config by the document in the string. An empty (or null) string gives a config
     * with no attributes or children; malformed XML raises IllegalArgumentException.
     */
    public void setFromXMLString(String xml)
    {
        // Blank counts, not only empty: whitespace-only input also clears attributes, children and
        // text. The current name is kept, whereas a parse takes the root element's tag name.
        if (xml == null || xml.isBlank())
        {
            m_attributes.clear();
            m_children.clear();
            m_text = null;
            return;
        }
        try
        {
            X_parse(new InputSource(new StringReader(xml)));
        }
        catch (ConfigException e)
        {
            // Turns the checked exception into an unchecked one. This config is left as it was,
            // because X_read runs only after a successful parse.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void setFileName(String fileName)
    {
        m_fileName = fileName;
    }

    /** Writes the document to the file set by {@link #setFileName(String)}. */
    public void save()
        throws IOException
    {
        // With no file name set, Path.of(null) throws NullPointerException.
        saveToFile(m_fileName);
    }

    public void saveToFile(String fileName)
        throws IOException
    {
        // Writes the same text as toString, in UTF-8 to match the declaration that
        // saveToStringBuffer writes, and replaces any existing file.
        Files.writeString(Path.of(fileName), toString(), StandardCharsets.UTF_8);
    }

    /** The XML document; the same config always gives the same text. */
    public StringBuffer saveToStringBuffer()
    {
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        X_write(sb, "");
        return sb;
    }

    @Override
    public String toString()
    {
        return saveToStringBuffer().toString();
    }

    /**
     * The DOM is built completely before X_read touches any field, so a failed parse leaves this
     * config unchanged. Every parser failure, including a document with a DOCTYPE, becomes a
     * ConfigException.
     */
    private void X_parse(InputSource source)
        throws ConfigException
    {
        Document doc;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // no DTD, so no external entity is read
            factory.setAttribute("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
            doc = factory.newDocumentBuilder().parse(source);
        }
        catch (Exception e)
        {
            throw new ConfigException("Invalid XML config: " + e.getMessage(), e);
        }
        X_read(doc.getDocumentElement());
    }

    /**
     * Clears the node first, so reading replaces its content instead of merging into it. Only
     * element children become child configs; comments, processing instructions and whitespace
     * between elements are dropped. Text is kept only for an element with no child elements:
     * <a>x</a> keeps "x", <a></a> keeps null and is written back as <a/>, and <a> </a> keeps a
     * single space.
     */
    private void X_read(Element element)
    {
        m_name = element.getTagName();
        m_attributes.clear();
        m_children.clear();
        m_text = null;
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Node attribute = attributes.item(i);
            m_attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            if (nodes.item(i) instanceof Element)
            {
                // Children are made through createNew, so a subclass that overrides createNew gets
                // its own type for children as well.
                SimpleXMLConfig child = (SimpleXMLConfig) createNew();
                child.X_read((Element) nodes.item(i));
                m_children.add(child);
            }
        }
        if (m_children.isEmpty())
        {
            String text = element.getTextContent();
            if (!text.isEmpty())
                m_text = text;
        }
    }

    /**
     * Writes "<name" and the attributes in name order. With neither text nor children it closes
     * with "/>"; otherwise it writes ">", the text, the children one level deeper and a closing
     * tag aligned with the opening one. For example, config a with k=1 and one empty child b gives
     * <a k="1">, then "  <b/>", then </a>, on three lines.
     */
    private void X_write(StringBuffer sb, String indent)
    {
        sb.append(indent).append('<').append(m_name);
        for (Map.Entry<String, String> e : m_attributes.entrySet())
            sb.append(' ').append(e.getKey()).append("=\"").append(X_escape(e.getValue(), true)).append('"');
        if (m_children.isEmpty() && m_text == null)
        {
            sb.append("/>\n");
            return;
        }
        sb.append('>');
        // Text goes right after ">" with no newline or indent, so leaf text is read back exactly:
        // <a>x</a> gives "x".
        if (m_text != null)
            sb.append(X_escape(m_text, false));
        if (!m_children.isEmpty())
        {
            sb.append('\n');
            for (Config child : m_children)
                ((SimpleXMLConfig) child).X_write(sb, indent + INDENT);
            sb.append(indent);
        }
        sb.append("</").append(m_name).append(">\n");
    }

    /** Escapes markup characters; in attributes also quotes and line breaks, which a parser would fold. */
    private static String X_escape(String s, boolean attribute)
    {
        // A carriage return is escaped in both modes, because a parser turns a raw one into a line
        // feed. Values are written inside double quotes, so attribute mode must escape '"'.
        // Example in attribute mode: a"b, newline, c becomes a&quot;b&#10;c. Escaping '>' as well
        // keeps a "]]>" sequence from ever being written raw.
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
        {
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\r': sb.append("&#13;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
                case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
