/*
 * Manages a user-editable tree of nested JSplitPanes whose leaves are slots, each showing at most
 * one component obtained through the manager's selector. Every tree change goes through X_put,
 * which puts a node into its parent split or into this panel as the root: splitting wraps a slot
 * in a new split, and removing a slot moves its sibling up. Components arrive through
 * Slot.setComponent and leave through the selector's removeComponent whenever a slot is emptied or
 * its component replaced. saveState and restoreState walk the same tree recursively, left part
 * before right, and each Split converts its divider between pixels and a fraction.
 */
package com.talnoro.multiwaysplitpane;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigException;

import com.talnoro.utils.genericGUI.PopupAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.UIManager;

/**
 * A sheet divided into slots by nested split panes. Each slot shows one component or nothing;
 * its menu asks the manager's {@link ComponentSelector} to create, edit or remove the component,
 * splits the slot in two or removes it.
 * <p>
 * saveState writes a node named "MultiWaySplitPane" holding the layout as one element: a "Split"
 * (orientation "horizontal" or "vertical", dividerLocation as a fraction of the space, then its
 * two parts, left or top first) or a "Slot" (source name and type of its component, and the
 * "ObjectState" child when the source saved one). restoreState builds that layout again and asks
 * the sources, found by name in the manager, for their components.
 */
public class MultiWaySplitPane extends JPanel
{
    /**
     * Element and attribute names of the saved layout; X_restore accepts only what X_save writes
     * with them.
     */
    private static final String CONFIG_NAME = "MultiWaySplitPane";
    private static final String CONFIG_SPLIT = "Split";
    private static final String CONFIG_SLOT = "Slot";
    private static final String CONFIG_OBJECT_STATE = "ObjectState";
    private static final String CONFIG_ORIENTATION = "orientation";
    private static final String CONFIG_DIVIDER = "dividerLocation";
    private static final String CONFIG_SOURCE = "source";
    private static final String CONFIG_TYPE = "type";
    private static final String HORIZONTAL = "horizontal";
    private static final String VERTICAL = "vertical";

    /**
     * Gives every slot its selector and gives X_restore the sources, looked up by name.
     */
    private final ObjectFactoryMgr m_mgr;
    private final int m_orientation;
    private final boolean m_continuousLayout;
    /**
     * The top slot or split.
     */
    private Component m_root = null;

    /**
     * orientation is the JSplitPane orientation offered first when a slot is split;
     * continuousLayout is passed to every split.
     */
    public MultiWaySplitPane(ObjectFactoryMgr mgr, int orientation, boolean continuousLayout)
    {
        super(new BorderLayout());
        m_mgr = mgr;
        m_orientation = orientation;
        m_continuousLayout = continuousLayout;
        // A new pane starts as one empty slot, so m_root is never null after construction.
        X_setRoot(new Slot());
    }

    /**
     * Names cfg "MultiWaySplitPane" and adds the layout to it. A slot still waiting for its
     * component is saved empty.
     */
    public void saveState(Config cfg)
    {
        cfg.setName(CONFIG_NAME);
        // The root's element becomes cfg's only child, and restoreState reads back the first
        // child.
        cfg.addChild(X_save(m_root, cfg));
    }

    /**
     * Meant for a new pane: replaces the layout by the one in cfg without returning components
     * already shown. Slots whose source is not in the manager stay empty; those sources are
     * reported once the rest is restored.
     */
    public void restoreState(Config cfg) throws ConfigException
    {
        // Without a child there is no root to build, and the pane is left unchanged.
        List<Config> children = cfg.getChildren();
        if (children.isEmpty())
        {
            throw new ConfigException("The " + CONFIG_NAME + " element holds no layout");
        }
        // Sources not found are collected rather than thrown at once, so the rest of the layout
        // still loads.
        List<String> missing = new ArrayList<String>();
        // The old root is taken out of the panel; its components are not handed back to their
        // sources.
        X_setRoot(X_restore(children.get(0), missing));
        revalidate();
        repaint();
        // Thrown only after the new layout is installed and repainted, so a caller that catches it
        // still has a working pane.
        if (!missing.isEmpty())
        {
            throw new ConfigException("Component sources not found: " + missing);
        }
    }

    /**
     * Hands every component shown back through the selector and empties its slot; the layout
     * stays.
     */
    public void returnObjects()
    {
        // Slots are collected first, in left-to-right order, and then emptied; the tree itself
        // does not change.
        for (Slot slot : X_slots(m_root, new ArrayList<Slot>()))
        {
            // Empty and waiting slots are skipped, so the selector is called only for shown
            // components.
            if (slot.m_component != null)
            {
                slot.X_returnComponent();
            }
        }
    }

    private Config X_save(Component node, Config parent)
    {
        if (node instanceof Split)
        {
            Split sp = (Split)node;
            // Each element is created from its parent's config and added to it by the caller.
            Config cfg = parent.createNew(CONFIG_SPLIT);
            // Any orientation other than HORIZONTAL_SPLIT is written as vertical.
            cfg.setString(CONFIG_ORIENTATION, sp.getOrientation() == JSplitPane.HORIZONTAL_SPLIT ? HORIZONTAL : VERTICAL);
            // A divider at 300 of 600 usable pixels is saved as "0.5".
            cfg.setString(CONFIG_DIVIDER, String.valueOf(sp.getProportion()));
            // Left or top part first, the order X_restore reads the two children back.
            cfg.addChild(X_save(sp.getLeftComponent(), cfg));
            cfg.addChild(X_save(sp.getRightComponent(), cfg));
            return cfg;
        }
        // Anything that is not a Split is a Slot; the tree holds nothing else.
        Slot slot = (Slot)node;
        Config cfg = parent.createNew(CONFIG_SLOT);
        // An empty or waiting slot has no component, so only the bare element is written.
        if (slot.m_component != null)
        {
            cfg.setString(CONFIG_SOURCE, slot.m_source.getName());
            cfg.setString(CONFIG_TYPE, slot.m_type);
            // Created before it is known whether the source writes anything; it is attached only
            // when saveObjectState returns true.
            Config state = cfg.createNew(CONFIG_OBJECT_STATE);
            if (slot.m_source.saveObjectState(slot.m_type, slot.m_component, state))
            {
                cfg.addChild(state);
            }
        }
        return cfg;
    }

    private Component X_restore(Config node, List<String> missing) throws ConfigException
    {
        if (CONFIG_SPLIT.equals(node.getName()))
        {
            // Only the two values X_save writes are accepted; anything else, a missing attribute
            // included, stops the restore.
            String orient = node.getString(CONFIG_ORIENTATION);
            int orientation;
            if (HORIZONTAL.equals(orient))
            {
                orientation = JSplitPane.HORIZONTAL_SPLIT;
            }
            else if (VERTICAL.equals(orient))
            {
                orientation = JSplitPane.VERTICAL_SPLIT;
            }
            else
            {
                throw new ConfigException("Unknown split orientation: " + orient);
            }
            double proportion;
            try
            {
                // A missing or malformed divider value is reported as a ConfigException.
                proportion = Double.parseDouble(node.getString(CONFIG_DIVIDER, ""));
            }
            catch (NumberFormatException e)
            {
                throw new ConfigException("Bad divider location: " + node.getString(CONFIG_DIVIDER), e);
            }
            List<Config> parts = node.getChildren();
            // Exactly two children; the first becomes the left or top part.
            if (parts.size() != 2)
            {
                throw new ConfigException("A split needs two parts, found " + parts.size());
            }
            // The fraction is not applied here; the Split applies it at its first layout with a
            // real size.
            return new Split(orientation, proportion, X_restore(parts.get(0), missing), X_restore(parts.get(1), missing));
        }
        if (CONFIG_SLOT.equals(node.getName()))
        {
            Slot slot = new Slot();
            String name = node.getString(CONFIG_SOURCE);
            // A slot saved without a source was empty and stays empty.
            if (name != null)
            {
                ComponentSource src = (ComponentSource)m_mgr.getComponentSources().get(name);
                if (src == null)
                {
                    missing.add(name);
                }
                else
                {
                    String type = node.getString(CONFIG_TYPE);
                    // The ObjectState child, absent when the source saved none, goes to
                    // createObject; a null component leaves the slot empty, since setComponent
                    // ignores it.
                    slot.setComponent(src.createObject(type, node.getChild(CONFIG_OBJECT_STATE)), type, src);
                }
            }
            return slot;
        }
        // Any other element name stops the restore.
        throw new ConfigException("Unknown " + CONFIG_NAME + " element: " + node.getName());
    }

    private List<Slot> X_slots(Component node, List<Slot> into)
    {
        if (node instanceof Split)
        {
            // Left before right, so slots come out in on-screen order, left to right or top to
            // bottom.
            X_slots(((Split)node).getLeftComponent(), into);
            X_slots(((Split)node).getRightComponent(), into);
        }
        else
        {
            into.add((Slot)node);
        }
        return into;
    }

    private void X_setRoot(Component root)
    {
        // Null only during construction, when there is no old root to take out.
        if (m_root != null)
        {
            remove(m_root);
        }
        m_root = root;
        add(root, BorderLayout.CENTER);
    }

    /**
     * Puts comp where a part of parent was: the left or top part of a split, or the top of this
     * pane.
     */
    private void X_put(Container parent, boolean first, Component comp)
    {
        if (parent instanceof Split)
        {
            if (first)
            {
                ((Split)parent).setLeftComponent(comp);
            }
            else
            {
                ((Split)parent).setRightComponent(comp);
            }
            // a new part resets the split to preferred sizes unless its divider is set again
            ((Split)parent).setDividerLocation(((Split)parent).getDividerLocation());
        }
        else
        {
            // The parent is this pane, so comp becomes the new root.
            X_setRoot(comp);
        }
        // Refreshes the whole pane, since a split part or the root was replaced.
        revalidate();
        repaint();
    }

    private static boolean X_isFirst(Container parent, Component part)
    {
        // The root's parent is this pane, not a Split, so the root never counts as first and X_put
        // then ignores first.
        return parent instanceof Split && ((Split)parent).getLeftComponent() == part;
    }

    private void X_split(Slot slot, int orientation)
    {
        Container parent = slot.getParent();
        // Taken before the new Split is built, because building it moves the slot out of parent
        // and the answer would be lost.
        boolean first = X_isFirst(parent, slot);
        // The slot becomes the first part of the new split, beside a new empty slot, with the
        // divider at half the space.
        X_put(parent, first, new Split(orientation, 0.5, slot, new Slot()));
    }

    /**
     * The other part of the split takes the place of the split.
     */
    private void X_removeSlot(Slot slot)
    {
        // A shown component goes back to its source before the slot leaves the tree.
        if (slot.m_component != null)
        {
            slot.X_returnComponent();
        }
        // Always a Split here, because the menu disables slot removal for the root slot, the only
        // slot without a split parent.
        Split sp = (Split)slot.getParent();
        Component other = (sp.getLeftComponent() == slot) ? sp.getRightComponent() : sp.getLeftComponent();
        Container parent = sp.getParent();
        // X_isFirst is evaluated before X_put moves other out of sp; if sp was the root, other
        // becomes the new root.
        X_put(parent, X_isFirst(parent, sp), other);
    }

    /**
     * A split that keeps its divider as a fraction of the space. The fraction is applied at the
     * first layout with a real size, and read back from the divider only once the user has moved
     * it, so a pane never shown saves what it was given.
     */
    private class Split extends JSplitPane
    {
        /**
         * Share of the usable space (size minus divider) given to the left or top part.
         */
        private double m_proportion;
        /**
         * The divider location last applied or read; -1 until the first layout.
         */
        private int m_location = -1;

        Split(int orientation, double proportion, Component first, Component second)
        {
            // The pane's continuousLayout setting applies to every split it builds.
            super(orientation, m_continuousLayout, first, second);
            m_proportion = proportion;
        }

        public void doLayout()
        {
            int space = X_space();
            // Applied once, at the first layout with positive space: width 610 with a 10-pixel
            // divider gives 600, and 0.25 puts the divider at 150. Later resizes keep the pixel
            // location.
            if (m_location < 0 && space > 0)
            {
                m_location = (int)Math.round(m_proportion * space);
                setDividerLocation(m_location);
            }
            super.doLayout();
        }

        double getProportion()
        {
            int space = X_space();
            // Read back only when the fraction was applied and the divider has moved since: moved
            // from 150 to 240 in 600 gives 0.4. A split never laid out keeps the fraction it was
            // built with.
            if (m_location >= 0 && getDividerLocation() != m_location && space > 0)
            {
                m_location = getDividerLocation();
                m_proportion = m_location / (double)space;
            }
            return m_proportion;
        }

        private int X_space()
        {
            int size = (getOrientation() == HORIZONTAL_SPLIT) ? getWidth() : getHeight();
            // Size along the split axis minus the divider; zero or less before the split is shown.
            return size - getDividerSize();
        }
    }

    /**
     * One slot: a header with the component's title and the slot menu, above the component, a
     * create button when empty, or a note while the component is on its way.
     */
    private class Slot extends JPanel implements CreatableObject
    {
        /**
         * Null when empty; m_type and m_source are set and cleared together with it.
         */
        private Component m_component = null;
        private String m_type = null;
        private ComponentSource m_source = null;
        /**
         * True from setDelayed(true) until the next setComponent; meanwhile the menu disables
         * create, edit, remove and slot removal.
         */
        private boolean m_delayed = false;

        private final JLabel m_title = new JLabel();
        private final JPanel m_body = new JPanel(new BorderLayout());

        Slot()
        {
            super(new BorderLayout());
            // A zero minimum lets the enclosing split move its divider all the way over this slot.
            setMinimumSize(new Dimension(0, 0));
            setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow")));

            final JButton menu = new JButton("\u25BE");
            menu.setMargin(new Insets(0, 4, 0, 4));
            menu.setFocusable(false);
            menu.setToolTipText("Slot menu");
            menu.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The menu is rebuilt on every click, so its enabled items match the slot's
                    // current state.
                    X_menu().show(menu, 0, menu.getHeight());
                }
            });

            JPanel header = new JPanel(new BorderLayout());
            header.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 1));
            header.add(m_title, BorderLayout.CENTER);
            header.add(menu, BorderLayout.EAST);
            // One listener serves both header and body, so a popup click on either opens the same
            // menu.
            PopupAdapter popup = new PopupAdapter()
            {
                protected void popupPressed(MouseEvent e)
                {
                    X_menu().show(e.getComponent(), e.getX(), e.getY());
                }
            };
            header.addMouseListener(popup);
            m_body.addMouseListener(popup);

            add(header, BorderLayout.NORTH);
            add(m_body, BorderLayout.CENTER);
            // Fills the body for the initial empty state.
            X_update();
        }

        public void setDelayed(boolean delayed)
        {
            m_delayed = delayed;
            X_update();
        }

        /**
         * A new component takes the place of the one shown, which goes back through the
         * selector. A null comp, a failed creation, leaves the slot as it was.
         */
        public void setComponent(Component comp, String type, ComponentSource src)
        {
            // Any delivery ends the wait, including a failed one.
            m_delayed = false;
            if (comp != null)
            {
                if (m_component != null)
                {
                    // The replaced component goes back through the selector, with its own source,
                    // before the new one is stored.
                    m_mgr.getComponentSelector().removeComponent(m_source, m_component);
                }
                m_component = comp;
                m_type = type;
                m_source = src;
            }
            // Rebuilds the body to show the new component, or the old state again when comp is
            // null.
            X_update();
        }

        public ComponentSource getComponentCreator()
        {
            return m_source;
        }

        private void X_returnComponent()
        {
            Component comp = m_component;
            ComponentSource src = m_source;
            // Fields are cleared before the selector is called, so the slot already counts as
            // empty during removeComponent.
            m_component = null;
            m_type = null;
            m_source = null;
            m_mgr.getComponentSelector().removeComponent(src, comp);
            X_update();
        }

        private void X_update()
        {
            // The body is rebuilt from scratch on every change; removeAll also takes out the
            // previous component.
            m_body.removeAll();
            // Waiting comes first: a component still held while a new one is on its way stays
            // hidden until it arrives.
            if (m_delayed)
            {
                m_title.setText("Creating component...");
                m_body.add(new JLabel("Creating component...", JLabel.CENTER), BorderLayout.CENTER);
            }
            else if (m_component != null)
            {
                m_title.setText(m_source.getName() + " - " + m_type);
                m_body.add(m_component, BorderLayout.CENTER);
            }
            else
            {
                m_title.setText("Empty slot");
                JButton create = new JButton("Create Component...");
                create.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        m_mgr.getComponentSelector().createComponent(Slot.this);
                    }
                });
                JPanel centre = new JPanel(new GridBagLayout());
                centre.add(create);
                m_body.add(centre, BorderLayout.CENTER);
            }
            m_body.revalidate();
            m_body.repaint();
        }

        /**
         * Nothing that changes the component is offered while one is on its way.
         */
        private JPopupMenu X_menu()
        {
            boolean full = m_component != null;
            JPopupMenu menu = new JPopupMenu();

            JMenuItem create = menu.add(new AbstractAction("Create Component...")
            {
                public void actionPerformed(ActionEvent e)
                {
                    m_mgr.getComponentSelector().createComponent(Slot.this);
                }
            });
            // Create only when empty, edit and remove only when full, and none of them while
            // waiting.
            create.setEnabled(!full && !m_delayed);

            JMenuItem edit = menu.add(new AbstractAction("Edit Component...")
            {
                public void actionPerformed(ActionEvent e)
                {
                    m_mgr.getComponentSelector().editComponent(Slot.this);
                }
            });
            edit.setEnabled(full && !m_delayed);

            JMenuItem remove = menu.add(new AbstractAction("Remove Component")
            {
                public void actionPerformed(ActionEvent e)
                {
                    X_returnComponent();
                }
            });
            remove.setEnabled(full && !m_delayed);

            menu.addSeparator();
            // The preferred orientation is listed first, the other one second.
            int other = (m_orientation == JSplitPane.HORIZONTAL_SPLIT) ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT;
            menu.add(X_splitAction(m_orientation));
            menu.add(X_splitAction(other));

            JMenuItem removeSlot = menu.add(new AbstractAction("Remove Slot")
            {
                public void actionPerformed(ActionEvent e)
                {
                    X_removeSlot(Slot.this);
                }
            });
            // The root slot can not be removed, as it has no split whose other part could take its
            // place.
            removeSlot.setEnabled(m_root != this && !m_delayed);
            return menu;
        }

        private AbstractAction X_splitAction(final int orientation)
        {
            String text = (orientation == JSplitPane.HORIZONTAL_SPLIT) ? "Split Left/Right" : "Split Top/Bottom";
            return new AbstractAction(text)
            {
                public void actionPerformed(ActionEvent e)
                {
                    X_split(Slot.this, orientation);
                }
            };
        }
    }
}
