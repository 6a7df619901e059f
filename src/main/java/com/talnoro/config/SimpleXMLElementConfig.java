/*
 * A leaf config created with its text. Children it gets from createNew, including those built
 * while parsing, are of the same class and start with null text.
 */
package com.talnoro.config;

/**
 * A {@link SimpleXMLConfig} holding element text, written as {@code <name>text</name>}.
 */
public class SimpleXMLElementConfig
    extends SimpleXMLConfig
{
    public SimpleXMLElementConfig(String name, String text)
    {
        super(name);
        m_text = text;
    }

    @Override
    public Config createNew(String name)
    {
        return new SimpleXMLElementConfig(name, null);
    }
}
