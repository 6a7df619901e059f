/*
 * Fills the same ITextComponentFactory role as the plain Swing factory, but delegates each request
 * to a TagSupport held from construction so that the components are tag-aware. Callers holding the
 * interface can use either factory.
 */
package com.talnoro.ghviewer.api.impl;

import com.talnoro.ghviewer.api.gui.ITextComponentFactory;
import com.talnoro.tags.TagSupport;
import com.talnoro.utils.genericGUI.GHTextComponent;
import com.talnoro.utils.genericGUI.GHTextComponents;

/**
 * Text component factory creating tag-aware components.
 */
public class TagTextComponentFactory implements ITextComponentFactory {
    /**
     * Every component is created through this one TagSupport instance.
     */
    private final TagSupport m_tagSupport;

    /**
     * @param p_tagSupport   The tag support used to create the components.
     */
    public TagTextComponentFactory(final TagSupport p_tagSupport)
    {
        m_tagSupport = p_tagSupport;
    }

    @Override
    public GHTextComponent createDoubleTextField() {
        return m_tagSupport.createTagAwareDoubleTextField();
    }

    @Override
    public GHTextComponent createIntegerTextField() {
        return m_tagSupport.createTagAwareIntegerTextField();
    }

    @Override
    public GHTextComponent createTextArea() {
        // Unlike the three field methods, which return TagSupport's result directly, the tag-aware
        // text area is wrapped here with GHTextComponents.create.
        return GHTextComponents.create(m_tagSupport.createTagAwareTextArea());
    }

    @Override
    public GHTextComponent createTextField() {
        return m_tagSupport.createTagAwareTextField();
    }
}
