/*
 * Static helper that builds the titled general panel, which shows a collect-statistics-every label
 * beside an interval component supplied by the caller.
 */
package com.talnoro.ghviewer.api.gui;

import com.talnoro.ghviewer.nls.GHMessages;

import info.clearthought.layout.TableLayout;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class ComponentFactory
{
	private ComponentFactory()
	{

	}

	public static JPanel createIntervalPanel(final Component component)
	{
		// Two columns with a 5-pixel gap between them; the label gets its preferred width and the
		// component fills the rest.
		JPanel ret = new JPanel(new TableLayout(new double[][]{{TableLayout.PREFERRED, 5, TableLayout.FILL},
				{TableLayout.PREFERRED}}));
		ret.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(GHMessages.ComponentFactory_general),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));
		ret.add(new JLabel(GHMessages.ComponentFactory_collectStatisticsEvery), "0,0");
		ret.add(component, "2,0");

		return ret;
	}

}
