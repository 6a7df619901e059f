/*
 * Models one chart in the graph-configuration tree, and each child it generates is an AxisElem
 * sharing the same SupportedSeries. saveState writes this chart's name into the Config it is given
 * and lets each child fill a fresh Config that is then attached. restoreState reads the name back,
 * builds an AxisElem per child Config, restores it, attaches it and expands the subtree.
 */
package com.talnoro.ghviewer.client.plotting.config;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.client.ImageLoader;
import com.talnoro.ghviewer.client.SupportedSeries;
import com.talnoro.treemodel.DefaultGUINode;

import java.util.Iterator;

/**
 * Tree node representing a chart on a GHT TimeChart configuration.
 *
 */
public class ChartElem extends DefaultGUINode {
	private final SupportedSeries m_suppSeries;

	public ChartElem(String name, SupportedSeries suppSeries) {
		m_suppSeries = suppSeries;
		setIcon(ImageLoader.CHART_ICON);
		setName(name);
		setType("CHART");

		setFunctionFlag (FUNCTION_ADD_CHILD, true);
		setFunctionActiveFlag (FUNCTION_ADD_CHILD, true);

		setFunctionFlag (FUNCTION_DELETE, true);
		setFunctionActiveFlag (FUNCTION_DELETE, true);

		setFunctionFlag (FUNCTION_EDIT, true);
		setFunctionActiveFlag (FUNCTION_EDIT, true);

		setFunctionFlag (FUNCTION_COLLAPSE, true);
		setFunctionActiveFlag (FUNCTION_COLLAPSE, true);

		setFunctionFlag (FUNCTION_EXPAND_ALL, true);
		setFunctionActiveFlag (FUNCTION_EXPAND_ALL, true);

		setFunctionFlag (FUNCTION_MOVE_UP, true);
		setFunctionActiveFlag (FUNCTION_MOVE_UP, true);

		setFunctionFlag (FUNCTION_MOVE_DOWN,true);
		setFunctionActiveFlag (FUNCTION_MOVE_DOWN,true);
	}

	protected DefaultGUINode generateNewChildNode() {
		DefaultGUINode axis = new AxisElem(m_suppSeries);

		return axis;
	}

	@Override
	public void setUserObject(Object obj) {
		// Tree editing hands back the edited value here, and it is stored as the node's name; the
		// cast assumes the editor yields a String.
		setName((String) obj);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Config saveState(Config config) {
		config.setName("ChartElem");
		config.set("name", getName());
		// child is AxisElem
		if (children == null) return null;

		// Child Configs are attached in iteration order, so the saved XML follows the on-screen
		// order of the axes.
		Iterator it = children.iterator();
		while (it.hasNext()) {
			Config c = config.createNew();
			((DefaultGUINode) it.next()).saveState(c);
			config.addChild(c);
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restoreState(Config config) throws ConfigException {
		// Falls back to the current name when the config has no "name" attribute.
		setName(config.getString("name", getName()));
		Iterator it = config.getChildren_iterator();
		DefaultGUINode node;
		while(it.hasNext()) {
			Config cfg = (Config)it.next();
			// turn cfg into an AxisElem
			node = generateNewChildNode();
			// Each child Config is passed on whole, so AxisElem reads its own "type" attribute and
			// series children from it.
			node.restoreState(cfg);
			addChild(node);
		}
		// Expanding after all children are attached shows the restored axes and series at once.
		expandAll();
	}
}
