package com.talnoro.ghviewer.client.plotting.config;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;
import com.talnoro.ghviewer.client.ImageLoader;
import com.talnoro.ghviewer.client.SeriesDesc;
import com.talnoro.ghviewer.client.SupportedSeries;
import com.talnoro.treemodel.DefaultGUINode;

import java.util.Iterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree node representing an axis on a GHT TimeChart configuration.
 *
 */
public class AxisElem extends DefaultGUINode {
	public static final String PRIMARY = "Primary";
	public static final String SECONDARY = "Secondary";
	private final SupportedSeries m_suppSeries;
	private JComboBox m_box;
	private SeriesDesc m_descriptor = null;

	/**
	 * Create an AxisElem whose name is chosen when the node is set up:
	 * Primary if no sibling is Primary yet, otherwise Secondary.
	 *
	 * @param suppSeries
	 *            The series to use.
	 */

	public AxisElem(SupportedSeries suppSeries) {
		// The name is left unset here. postSetupNode picks Primary or Secondary once the node sits
		// among its siblings.
		this(null, suppSeries);
	}

	/**
	 * Create an AxisElem with the specified axis.
	 *
	 * @param axis
	 *            The specified axis - Primary or Secondary.
	 */
	public AxisElem(String axis, SupportedSeries suppSeries) {
		m_suppSeries = suppSeries;
		if (axis != null) {
			setName(axis);
		}
		setIcon(ImageLoader.AXIS_ICON);
		setType("AXIS");

		setFunctionFlag(FUNCTION_ADD_CHILD, true);
		setFunctionActiveFlag(FUNCTION_ADD_CHILD, true);

		setFunctionFlag(FUNCTION_DELETE,
				true);
		setFunctionActiveFlag(
				FUNCTION_DELETE, true);

		setFunctionFlag(FUNCTION_EDIT, true);
		setFunctionActiveFlag(FUNCTION_EDIT,
				true);

		setFunctionFlag(FUNCTION_COLLAPSE,
				true);
		setFunctionActiveFlag(
				FUNCTION_COLLAPSE, true);

		setFunctionFlag(FUNCTION_EXPAND_ALL, true);
		setFunctionActiveFlag(FUNCTION_EXPAND_ALL,
				true);
	}

	protected DefaultGUINode generateNewChildNode() {
		// With no supported series there is nothing to choose from, so no child node is produced.
		if (m_suppSeries.getSupportedSeries().isEmpty()) {
			return null;
		}
		// m_descriptor is set by restoreState just before this call. Otherwise it is null and the
		// new SeriesElem selects the first supported series.
		DefaultGUINode series = new SeriesElem(this.m_descriptor, m_suppSeries);

		return series;
	}

	public void postSetupNode() {
		// create dropdown with axis options
		m_box = new JComboBox();
		setTreeCellEditor(new DefaultTreeCellEditor(getTree(), new DefaultTreeCellRenderer(), new DefaultCellEditor(m_box)));
		// At most one sibling is offered Primary. If one already exists, only Secondary is listed,
		// and the node keeps its current name if listed, otherwise takes the first listed item.
		if (!X_primaryExists())
			m_box.addItem(PRIMARY);
		m_box.addItem(SECONDARY);
		if (getName() != null)
			m_box.setSelectedItem(getName());
		setName(m_box.getSelectedItem().toString());
	}

	private boolean X_primaryExists() {
		// Searches siblings in both directions from this node, comparing names exactly with
		// PRIMARY.
		DefaultGUINode node = this, n;
		while ((n = (DefaultGUINode) node.getPreviousSibling()) != null) {
			if (n.getName().compareTo(PRIMARY) == 0) {
				return true;
			}
			node = n;
		}
		node = this;
		while ((n = (DefaultGUINode) node.getNextSibling()) != null) {
			if (n.getName().compareTo(PRIMARY) == 0) {
				return true;
			}
			node = n;
		}
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Config saveState(Config config) {
		config.setName("AxisElem");
		config.set("name", "axis");
		// The type comes from the dropdown selection, so postSetupNode must have run before
		// saving. The "name" attribute is always the literal "axis".
		config.set("type", (String) m_box.getSelectedItem());
		// child is SeriesElem
		if (children == null)
			return null;

		Iterator it = children.iterator();
		while (it.hasNext()) {
			Config c = config.createNew();
			c.setName("SeriesElem");
			// Every child is cast to SeriesElem, so any other child type fails here.
			SeriesDesc ser = ((SeriesElem) it.next()).getDescriptor();
			c.setString("subSourceId", ser.getSubSource().getUniqueId());
			c.setString("group", ser.getGroupId());
			c.setString("field", ser.getId());
			c.setString("userTag", ser.getUserTag());
			config.addChild(c);
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restoreState(Config config) throws ConfigException {
		// Keeps the current name when the saved config has no "type" attribute.
		setName(config.getString("type", getName()));

		Iterator it = config.getChildren_iterator();
		DefaultGUINode node;
		while (it.hasNext()) {
			Config cfg = (Config) it.next();
			// turn cfg into a SeriesElem
			// extract node attributes
			String name = cfg.getString("field");
			String userTag = cfg.getString("userTag");
			String ssId = cfg.getString("subSourceId");
			String group = cfg.getString("group");

			// Looked up for each saved child and left in m_descriptor for generateNewChildNode to
			// use.
			this.m_descriptor = m_suppSeries.getSeriesDescriptor(name, group, ssId, userTag);
			node = generateNewChildNode();
			addChild(node);
		}
		expandAll();
	}

}
