/*
 * Builds a JTree over an MBeanModel and gives it a renderer that turns each kind of tree node into
 * a short label. Domain nodes show their domain name, MBean ObjectNames show only the part after
 * the domain, and attributes show their name, description and type. Any other value is shown
 * through String.valueOf.
 */
package com.talnoro.ghviewer.plugins.jmx.gui;

import com.talnoro.ghviewer.plugins.jmx.gui.basictree.DomainNode;
import com.talnoro.ghviewer.plugins.jmx.gui.basictree.MBeanTreeModel;
import com.talnoro.ghviewer.plugins.jmx.gui.model.MBeanModel;

import java.awt.Component;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class MBeanTreeFactory {

  public static JTree createBasicTree(MBeanModel model) {
    
    // The tree reads its nodes through MBeanTreeModel, which adapts the MBeanModel to the tree.
    JTree mbeanTree = new JTree(new MBeanTreeModel(model));        
    mbeanTree.setCellRenderer(new JMXObjectRenderer());
    
    return mbeanTree;
  }
  
  private static class JMXObjectRenderer extends DefaultTreeCellRenderer {
    /**
     * Greedy ".*" means group 1 is whatever follows the last colon. For "java.lang:type=Memory"
     * the label becomes "type=Memory".
     */
    private static Pattern s_removeDomain = Pattern.compile(".*:(.*)"); //$NON-NLS-1$
    
    /**
     * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
     */
    @Override
    public Component getTreeCellRendererComponent(JTree jtree,
                                                  Object value,
                                                  boolean selected,
                                                  boolean expanded,
                                                  boolean leaf,
                                                  int row,
                                                  boolean hasFocus) {
      
      String text;
      
      if (value instanceof DomainNode) {
        text = ((DomainNode)value).getDomainName();
      } else if (value instanceof ObjectName) {
        Matcher m = s_removeDomain.matcher(value.toString());
        
        // If the name contains no colon, the full string is shown.
        if (m.find()) {
          text = m.group(1);
        } else {
          text = value.toString();
        }
      } else if (value instanceof MBeanAttributeInfo) {
        MBeanAttributeInfo info = (MBeanAttributeInfo)value;
        // Gives, for example, "Count - Number of items (int)"; String.valueOf and
        // StringBuilder.append write "null" for any missing part instead of throwing.
        text = new StringBuilder(String.valueOf(info.getName()))
                        .append(" - ") //$NON-NLS-1$
                        .append(info.getDescription())
                        .append(" (") //$NON-NLS-1$
                        .append(info.getType())
                        .append(")").toString(); //$NON-NLS-1$
      } else {
        text = String.valueOf(value);
      }
      
      // The computed label text is passed on as the value, so the default renderer displays it,
      // with its usual selection and focus handling.
      return super.getTreeCellRendererComponent(jtree, text, selected, expanded, leaf, row, hasFocus);
    }
    
  }
}
