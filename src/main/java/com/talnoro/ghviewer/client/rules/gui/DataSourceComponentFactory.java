/*
 * Makes text areas and fields that each carry a popup menu for inserting data-source variables.
 */
package com.talnoro.ghviewer.client.rules.gui;

import com.talnoro.ghviewer.client.JComponentFactory;

import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DataSourceComponentFactory implements JComponentFactory
{
    private final DataSourceVariables m_variables;

    public DataSourceComponentFactory(String[] subSourceIds)
    {
        // The variable model is built once here and shared by every component this factory
        // creates.
        m_variables = new DataSourceVariables(subSourceIds);
    }

    public JTextArea createTextArea()
    {
        // Each call gets its own handler and menu, and the cast holds because the handler returns
        // the component it was given.
        return (JTextArea) new DataSourceVariablesComponentHandler(
                                                new JTextArea(), m_variables).getComponent();
    }

    public JTextField createTextField()
    {
        return (JTextField) new DataSourceVariablesComponentHandler(
                                                new JTextField(), m_variables).getComponent();
    }
}
