/*
 * Builds plain Swing text components wrapped by GHTextComponents.create, with no tag support. The
 * double and integer variants build the same bare JTextField as createTextField, so no numeric
 * restriction is applied here.
 */
package com.talnoro.ghviewer.api.impl;

import com.talnoro.ghviewer.api.gui.ITextComponentFactory;
import com.talnoro.utils.genericGUI.GHTextComponent;
import com.talnoro.utils.genericGUI.GHTextComponents;

import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DefaultTextComponentFactory implements ITextComponentFactory {

    @Override
    public GHTextComponent createDoubleTextField() {
        return GHTextComponents.create(new JTextField());
    }

    @Override
    public GHTextComponent createIntegerTextField() {
        return GHTextComponents.create(new JTextField());
    }

    @Override
    public GHTextComponent createTextArea() {
        // Only this method builds a multi-line JTextArea instead of a JTextField.
        return GHTextComponents.create(new JTextArea());
    }

    @Override
    public GHTextComponent createTextField() {
        return GHTextComponents.create(new JTextField());  
    }

}
