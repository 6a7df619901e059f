package com.talnoro.ghviewer.api;

import com.talnoro.ghviewer.nls.GHMessages;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a label above a scrollable text area that holds free-form configuration text. The text is
 * read and written whole through setText and getText.
 */
public class SimpleConfigPanel extends JPanel
{

	private final JTextArea m_textArea = new JTextArea();

	public SimpleConfigPanel()
	{
		final JScrollPane scrollPane = new JScrollPane(m_textArea);
		scrollPane.setPreferredSize(new Dimension(300,50));

		// One column. The rows are the label, a 5 pixel gap, and the text area filling the rest.
		// Cells are addressed as "column,row", so "0,2" is below the gap.
		final double[][] size = new double[][]{{TableLayout.PREFERRED}, {TableLayout.PREFERRED, 5,TableLayout.FILL}};

		setLayout(new TableLayout(size));
		setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		add(new JLabel(GHMessages.SimpleConfigPanel_enterConfigText),"0,0");
		add(scrollPane, "0,2");
	}

	/**
	 * Set the text information associated with the SimpleConfigPanel.
	 * 
	 * @param p_text Typically this will be XML or other type of String often associated with
	 * the configuration metadata for a particular datasource.
	 */
	public void setText(final String p_text)
	{
		m_textArea.setText(p_text);
	}

	/**
	 * Get the text information associated with the SimpleConfigPanel.
	 * 
	 * @return the string representation of the text in the JTextArea
	 */
	public String getText()
	{
		return m_textArea.getText();
	}
}
